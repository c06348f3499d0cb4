/*
 * Holds permission names as string constants so other code can refer to them by field.
 */
package com.mivirel.orbitsmarthome;

public final class Manifest {
    public static final class permission {
        public static final String RECEIVE_BOOT_COMPLETED = "com.android.vending.RECEIVE_BOOT_COMPLETED";
        public static final String WAKE_LOCK = "com.android.vending.WAKE_LOCK";
    }
}
