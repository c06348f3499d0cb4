/*
 * Static helpers shared by the Robolectric tests: resetting process state, polling the main looper
 * until something happens, and driving activities and dialogs. freshInstall drains leftover work
 * from earlier tests and then calls coldStart, which clears Model's static state by reflection.
 * waitUntil underlies most of the other helpers: it runs queued main-thread work between checks
 * while the app's network threads keep running. signUp, next and homeReloaded build on it to wait
 * for server replies and activity starts. click, type and clickDialogButton act on views and then
 * run the main looper so the posted effects happen before the caller asserts.
 */
package com.mivirel.orbitsmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.home.HomeActivityTest;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.stubs.api.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the API stand-in, process starts, waiting for the app and clicks. */
public final class AppTests {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AppTests() {
    }

    /** A new install: the API stand-in runs and Model starts as in a new process with no files. */
    public static ApiServer freshInstall() {
        // Sends Robolectric's log output to standard out, where it shows in the test run.
        ShadowLog.stream = System.out;
        ApiServer server = ApiServer.shared();
        try {
            // Work an earlier test left running ends against that test's model, not this one's.
            for (int i = 0; i < 3; i++) {
                // Each of the three rounds waits up to 300 ms for the server to go quiet, then
                // runs what is queued on the main looper. Callbacks posted by finished requests
                // can start more requests, which the next round lets finish.
                server.awaitQuiet(300);
                ShadowLooper.idleMainLooper();
            }
        } catch (InterruptedException e) {
            // An interrupt becomes an assertion failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
        coldStart();
        return server;
    }

    /** A new process on the same files: Model's process state is dropped, stored data stays. */
    public static void coldStart() {
        // The static fields are named by string, so renaming them in Model or BluetoothModel
        // breaks this only at run time.
        ReflectionHelpers.setStaticField(Model.class, "mModel", null);
        ReflectionHelpers.setStaticField(BluetoothModel.class, "mModel", null);
        ReflectionHelpers.setStaticField(Model.class, "APP_ID", null);
        ReflectionHelpers.setStaticField(Model.class, "APP_ID_CHANGED", false);
        // Called after APP_ID and APP_ID_CHANGED are cleared, so the app id is obtained again from
        // stored data, as in a starting process.
        Model.getAppId();
    }

    /** Runs the main looper until the condition holds, while the app's network threads work. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds of wall-clock time, since the network threads run in real
        // time, not on the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            // The looper is idled before each check, so the condition sees callbacks that arrived
            // during the last sleep. After the deadline passes, the condition still gets one more
            // check before fail throws.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The short sleep gives background threads time to make progress between looper
                // runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Home started from the splash, once its reload on resume has rebuilt the lite program. */
    public static ActivityController<HomeActivity> homeReloaded(Activity splash) {
        // peek does not consume the started intent, so it is still there for
        // getNextStartedActivity below.
        waitUntil("Home started", () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        // The program id from before Home starts. The second wait treats a different id as the
        // sign that Home's resume reload has replaced the program.
        String loaded = HomeActivityTest.program().getProgramId();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                Shadows.shadowOf(splash).getNextStartedActivity()).setup();
        waitUntil("programs reloaded on resume", () -> HomeActivityTest.program() != null && !loaded.equals(HomeActivityTest.program().getProgramId()));
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Waits for the activity to start another one, checks its class and starts it. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // A one-element array lets the lambda keep the intent, because getNextStartedActivity
        // removes it from the queue when it returns it.
        final Intent[] started = new Intent[1];
        waitUntil("an activity started from " + from.getClass().getSimpleName(),
                () -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        // The class name is compared before the activity is built, so a wrong screen fails with
        // both names shown.
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The failure message names the view's resource entry instead of a bare id number.
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Signs a new user up through Model (stored as logged in) and creates the timers given; returns the user id. */
    public static String signUp(String email, com.mivirel.orbitsmarthome.model.BaseTimer... timers) {
        // Slot 0 tracks the user creation and slot i + 1 tracks timers[i]. Each timer is created
        // only after the previous one finished, so they are made one at a time.
        boolean[] done = new boolean[timers.length + 1];
        Model.getInstance().createUser(new java.lang.ref.WeakReference<>(org.robolectric.RuntimeEnvironment.getApplication()),
                email, "password1", "Ann", "Lee", (success, error) -> done[0] = success);
        waitUntil("user " + email + " created", () -> done[0]);
        for (int i = 0; i < timers.length; i++) {
            int n = i + 1;
            Model.getInstance().createTimer(timers[i], (success, error) -> done[n] = success);
            waitUntil("timer created", () -> done[n]);
        }
        // The returned id is read from the server's own record of the user, not from the app.
        return ApiServer.shared().user(email).optString("id");
    }

    public static void type(Activity activity, int id, String text) {
        ((android.widget.TextView) activity.findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the button with this text in the dialog shown last. */
    public static void clickDialogButton(int textRes) {
        // Runs pending work first, so a dialog whose showing is still queued counts as the latest.
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        String text = dialog.getContext().getString(textRes);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Matches views whose text equals the button label. The dialog's title or message can
        // match as well, so only Buttons are clicked.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof android.widget.Button) {
                view.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no matching view is a Button.
        fail("no button \"" + text + "\" in the dialog");
    }
}
