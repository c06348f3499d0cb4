/*
 * Sets up the process-wide application object. On creation it keeps a static reference to itself
 * for code that has no Context, starts Crashlytics through Fabric, and tags crash reports with the
 * installation id, OS level and device details.
 */
package com.mivirel.orbitsmarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.mivirel.orbitsmarthome.model.Model;

import io.fabric.sdk.android.Fabric;

public class OrbitApplication extends MultiDexApplication {

    /**
     * Holds the application object, which lives as long as the process, so the static Context lint
     * warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        Fabric.with(this, new Crashlytics());
        Crashlytics.setString("InstallationID", Model.getAppId());
        Crashlytics.setInt("OS", Build.VERSION.SDK_INT);
        Crashlytics.setString("device", Build.DEVICE);
        Crashlytics.setString("model", Build.MODEL);
        Crashlytics.setString("manufacturer", Build.MANUFACTURER);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return mContext;
    }
}
