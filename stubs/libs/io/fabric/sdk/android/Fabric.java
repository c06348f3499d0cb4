// Stand-in for Fabric (analytics start-up): logs the kits only.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    /**
     * Only logs each kit's class name; the library's with starts the kits.
     */
    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d(TAG, "kit started: " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
