/*
 * Stateless float helpers the custom views use to bound and blend values; the private constructor
 * stops instantiation.
 */
package com.mivirel.orbitsmarthome.shared;

/**
 * Small math helpers for the custom views.
 */
public class OrbitMath {

    private OrbitMath() {
    }

    /**
     * Keeps value within [min, max]; when min is above max, min wins.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Linear interpolation: alpha 0 gives from, alpha 1 gives to.
     */
    public static float lerp(float alpha, float from, float to) {
        // Alpha is not clamped, so alpha 2 with from 0 and to 10 gives 20.
        return from + (to - from) * alpha;
    }
}
