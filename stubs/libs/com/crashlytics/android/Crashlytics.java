// Stand-in for Crashlytics (crash reporting): logs only.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        // Real Crashlytics reports this as a non-fatal; here it is only a logcat warning.
        Log.w(TAG, "logged exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setInt(String key, int value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "user email = " + email);
    }
}
