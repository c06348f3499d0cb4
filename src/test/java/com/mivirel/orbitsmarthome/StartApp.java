/*
 * Starts SplashScreenActivity and keeps building each activity that the current one launches, for
 * at most 20 hops, until one starts nothing. It then draws the last activity's window into a
 * bitmap and writes it as a PNG. Native graphics mode is what makes the drawing produce real
 * pixels.
 */
package com.mivirel.orbitsmarthome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;

import com.mivirel.stubs.api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the cloud API stand-in, then the launcher activity the way
 * Android does, follows the activities it starts, and saves a screenshot of the screen reached to
 * target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Prints the ApiServer's base URL so a run shows where the app's requests go.
        System.out.println("API stand-in at " + ApiServer.shared().baseUrl());
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The cap of 20 stops a chain of activities that keep starting each other.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            // This takes the started intent off the queue, so a null here means the current
            // activity is the one reached.
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // asSubclass throws if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/start.png");
        // Creates target/screens if it is missing, before the file is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + activity.getClass().getSimpleName() + "; screenshot saved to " + file.getAbsolutePath());
    }
}
