package com.mivirel.orbitsmarthome.remote;

import static org.junit.Assert.assertNotNull;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.stubs.api.ApiServer;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** A user whose active timer is a connected timer, as pairing leaves it, and steps on its screens. */
public final class ConnectedTimers {

    private ConnectedTimers() {
    }

    /**
     * Signs up and registers an online connected timer with these zones (POST /devices) as pairing
     * does, then starts Home directly: the splash loads lite timers only.
     */
    public static HomeActivity home(String email, String... zoneNames) {
        ApiServer server = AppTests.freshInstall();
        // One flag per async step. Each callback sets its own element, and an array is used
        // because a lambda cannot assign a local variable.
        boolean[] done = new boolean[2];
        Model.getInstance().createUser(new WeakReference<>(RuntimeEnvironment.getApplication()), email, "password1", "Ann", "Lee",
                (success, error) -> done[0] = success);
        // The timer is only created once sign-up has finished, so it is stored under the new
        // account.
        AppTests.waitUntil("user created", () -> done[0]);
        Timer timer = new Timer();
        timer.setName("Back yard");
        timer.setAddress(new TimerAddress());
        timer.getAddress().setPostalCode("84101");
        // "a0b1" followed by eight hex digits of the email's hash gives a 12-digit MAC that
        // differs for each test's email.
        timer.setMacAddress(String.format("a0b1%08x", email.hashCode()));
        for (int i = 0; i < zoneNames.length; i++) {
            // Zones are numbered from 1 in argument order, so `zoneNames[0]` is zone 1.
            timer.addZone(new Zone(i + 1, zoneNames[i]));
        }
        Model.getInstance().createTimer(timer, (success, error) -> done[1] = success);
        AppTests.waitUntil("timer created", () -> done[1]);
        server.deviceOnline(timer.getMacAddress(), true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home is returned only after its socket has sent `app_connection`, so callers can rely on
        // the event socket being open.
        AppTests.waitUntil("the event socket", () -> !sent(server, "app_connection").isEmpty());
        return home;
    }

    public static Timer timer() {
        // The cast expects the active timer to be a full `Timer`.
        return (Timer) Model.getInstance().getActiveTimer();
    }

    public static JSONObject serverTimer() {
        return ApiServer.shared().device(timer().getId());
    }

    /** Stores a Monday 6:00 program through the app's model, in slot 0-2 or none (-1). */
    public static Program program(String name, int slot, int... stationMinutes) {
        Program program = new Program();
        program.setName(name);
        program.setWeekdaysEnabled(true);
        program.getWeekdays()[1] = true;
        program.addStartTime(DateTime.now().withTime(6, 0, 0, 0));
        // `stationMinutes` is read in pairs (station, minutes). For example, `program("Evening",
        // 1, 3, 4, 2, 2)` gives zone 3 for 4 minutes, then zone 2 for 2. An odd count throws at `i
        // + 1`.
        for (int i = 0; i < stationMinutes.length; i += 2) {
            program.addRunTime(new ZoneDurationItem(timer().getZone(stationMinutes[i]), stationMinutes[i + 1]));
        }
        // Only a slotted program is enabled, so a program stored with slot -1 stays disabled.
        if (slot >= 0) {
            program.setActive(slot, true);
            program.setEnabled(true);
        }
        // The new program is found by its position. The list is counted before the call, the
        // helper waits for it to grow, and then it takes the entry at the old size, which assumes
        // the model appends it at the end.
        int before = timer().getPrograms().size();
        Model.getInstance().createProgram(program, null);
        AppTests.waitUntil("program stored", () -> timer().getPrograms().size() > before);
        return (Program) timer().getPrograms().get(before);
    }

    /** The same account on another phone: a REST call straight to the API stand-in. */
    public static JSONObject otherPhone(String method, String path, JSONObject body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty(ApiServer.BASE_PROPERTY) + path).openConnection();
            http.setRequestMethod(method);
            http.setRequestProperty("Content-Type", "application/json");
            // Sending this app's stored key makes the call act for the same account.
            http.setRequestProperty("orbit-api-key", apiKey());
            if (body != null) {
                http.setDoOutput(true);
                http.getOutputStream().write(body.toString().getBytes("UTF-8"));
            }
            // The `\A` delimiter makes `next()` return the whole response body at once. An HTTP
            // error status makes `getInputStream` throw.
            return new JSONObject(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            // Network and JSON failures are rethrown as assertion errors, so they fail the test
            // instead of being declared by every caller.
            throw new AssertionError(e);
        }
    }

    public static String apiKey() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("api prefs", 0).getString("api key", "");
    }

    /** Socket messages of this app (or of no one, as pings) with the given event, as the stand-in got them. */
    public static List<JSONObject> sent(ApiServer server, String event) {
        List<JSONObject> found = new ArrayList<>();
        String id = Model.getInstance().getActiveTimerId();
        for (String text : server.socketMessagesReceived()) {
            try {
                JSONObject json = new JSONObject(text);
                if (event.equals(json.optString("event")) && json.optString("device_id", id).equals(id)
                        && json.optString("orbit_api_key", apiKey()).equals(apiKey())) {
                    found.add(json);
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return found;
    }

    /** Hosts a fragment over Home's tabs, as Home's own overlays are. */
    public static <T extends Fragment> T host(HomeActivity home, T fragment, String tag) {
        // `commitNow` adds the fragment synchronously, so its view exists when idling the looper
        // runs the work it posted.
        home.getSupportFragmentManager().beginTransaction().add(R.id.home_frame_layout, fragment, tag).commitNow();
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(HomeActivity home, String tag) {
        // Idling first lets pending fragment transactions finish, so a fragment that was just
        // removed shows up as null. The unchecked cast fails at the caller if the tag holds
        // another type.
        ShadowLooper.idleMainLooper();
        return (T) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static void click(View view) {
        // A missing view fails here as an assertion instead of as a `NullPointerException` inside
        // `performClick`.
        assertNotNull(view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger tap at (x, y) of the view, for views that act on touches. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Sends a down event and then an up event 50 ms later at the same point, in view
        // coordinates, which is enough to count as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    public static void tap(View view) {
        // Taps the centre of the view, which needs the view to have been laid out with a non-zero
        // size.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    public static void menu(Fragment fragment, int toolbarId, int itemId) {
        ((Toolbar) fragment.getView().findViewById(toolbarId)).getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    public static String dialogText(int id) {
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Types into the text box of the dialog shown last and presses Done. */
    public static void typeInDialog(String text) {
        ShadowLooper.idleMainLooper();
        // Every `EditText` among the dialog's focusable views gets the text, not just the first
        // one.
        for (View box : ShadowDialog.getLatestDialog().getWindow().getDecorView().getFocusables(View.FOCUS_DOWN)) {
            if (box instanceof EditText) {
                ((EditText) box).setText(text);
            }
        }
        AppTests.clickDialogButton(R.string.done);
    }

    public static void pickTime(int hour, int minute) {
        // Expects the latest dialog to be a `TimePickerDialog` and fails with a cast error
        // otherwise.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Clicks the clickable view holding this text in the dialog shown last. */
    public static void clickInDialog(String text) {
        ShadowLooper.idleMainLooper();
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Starts at the first view that shows the text and walks up the parent chain to the
        // nearest view with a click listener. A text match is often a label inside a clickable
        // row. If no view matches, `get(0)` throws, and if no ancestor is clickable, nothing is
        // clicked.
        for (View v = found.get(0); v != null; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                click(v);
                return;
            }
        }
    }

    /** The shown texts of the list's rows, in order. */
    public static List<String> texts(RecyclerView list, int textId) {
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        // Only rows currently attached to the `RecyclerView` are read, and rows whose text view is
        // missing or not visible are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}
