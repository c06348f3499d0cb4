/*
 * Exercises each screen under Home's Settings tab. Every test starts from a fresh install, signs
 * users up, cold-starts the splash screen, then checks both the views on screen and what ApiServer
 * recorded. The static helpers fall into three groups: some build the starting state (home, timer,
 * switchTo), some move through the UI (settingsTab, shown, row, pickTime, typeCode, back), and
 * some read server state (restrictions, preference). Most helpers poll with AppTests.waitUntil
 * because Model answers through callbacks. ApiServer.shared() and the Model singleton carry state
 * between steps of a test, and settle() gives late replies time to land after each test.
 */
package com.mivirel.orbitsmarthome.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.home.HomeActivityTest;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.LiteProgram;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.model.WateringHistory;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;
import com.mivirel.orbitsmarthome.onboarding.pairing.PostalCodeFragment;
import com.mivirel.orbitsmarthome.onboarding.pairing.TimerStationCountFragment;
import com.mivirel.orbitsmarthome.settings.devices.DevicesEditFragment;
import com.mivirel.orbitsmarthome.settings.devices.GrantAccessFragment;
import com.mivirel.orbitsmarthome.settings.history.WateringHistoryFragment;
import com.mivirel.orbitsmarthome.settings.history.ZoneWateringHistoryFragment;
import com.mivirel.orbitsmarthome.settings.notifications.LiteNotificationsFragment;
import com.mivirel.orbitsmarthome.settings.notifications.NotificationsFragment;
import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;
import com.mivirel.stubs.api.ApiServer;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/** The Settings tab's screens, from the launcher against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * A user with a two-zone lite timer and its lite program, started from the launcher into Home.
     * The users named after it sign up first and are given access to that timer with a code.
     */
    static HomeActivity home(String email, String... sharedWith) {
        // Starts from freshInstall, before any user exists, so every following step builds on an
        // empty start.
        AppTests.freshInstall();
        // Each sharer signs up with no timer passed and is logged out again. The main user
        // therefore signs up last and stays logged in for the program step.
        for (String other : sharedWith) {
            AppTests.signUp(other);
            Model.getInstance().logout(app());
            AppTests.coldStart();
        }
        AppTests.signUp(email, timer("Front yard"));
        boolean[] done = new boolean[1];
        // The lite program is created through Model for the main user just signed up. Its result
        // comes back through the callback, so done[0] is polled.
        Model.getInstance().createProgram(new LiteProgram(), (success, error) -> done[0] = success);
        AppTests.waitUntil("lite program created", () -> done[0]);
        // For each sharer, the owner generates a code for the active timer, the sharer logs in and
        // redeems it, and the owner logs back in. The loop always ends with the owner logged in,
        // which the cold start below relies on.
        for (String other : sharedWith) {
            String[] code = new String[1];
            // The code is read from the callback's JSON under authorization_code. code[0] stays
            // null until the callback runs, and that is what the wait checks.
            Model.getInstance().generateDeviceAuthorizationCode(Model.getInstance().getActiveTimerId(), (success, json) -> code[0] = json.optString("authorization_code"));
            AppTests.waitUntil("a code", () -> code[0] != null);
            switchTo(other);
            boolean[] redeemed = new boolean[1];
            // The code is redeemed while the sharer is the logged-in user, so the access goes to
            // that user.
            Model.getInstance().sendAuthorizationCode(null, code[0], (success, error) -> redeemed[0] = success);
            AppTests.waitUntil("code redeemed", () -> redeemed[0]);
            switchTo(email);
        }
        // A cold start and a fresh splash screen reload Home with the session of the owner's last
        // login.
        AppTests.coldStart();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return AppTests.homeReloaded(splash).get();
    }

    /**
     * Two stations carry two zones, numbered 1 and 2. Later tests rely on exactly two zone rows
     * and on zone 1 being named Lawn.
     */
    static LiteTimer timer(String name) {
        LiteTimer timer = new LiteTimer();
        timer.setName(name);
        timer.setAddress(new TimerAddress());
        timer.setStationCount(2);
        timer.addZone(new Zone(1, "Lawn"));
        timer.addZone(new Zone(2, "Beds"));
        return timer;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs out and logs the other user in through Model, as on a phone shared by two users. */
    static void switchTo(String email) {
        // Logout runs before coldStart, so the restarted app holds no session when the login is
        // sent.
        Model.getInstance().logout(app());
        AppTests.coldStart();
        boolean[] done = new boolean[1];
        // Every account logged in here uses the same fixed password.
        Model.getInstance().login(new WeakReference<>(app()), email, "password1", (success, error) -> done[0] = success);
        AppTests.waitUntil("log in " + email, () -> done[0]);
    }

    /** Taps the Settings tab (index 4) of Home's tab bar. */
    static void settingsTab(HomeActivity home) {
        View bar = home.findViewById(R.id.home_tab_bar);
        // Same tap as in openAccount: 90% of the bar's width, one pixel above its bottom, with
        // down at time 0 and up at time 10. The wait then checks for the devices entry, which
        // appears once the tab is shown.
        float x = bar.getWidth() * 0.9f, y = bar.getHeight() - 1;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        AppTests.waitUntil("the settings tab", () -> home.findViewById(R.id.settings_devices) != null);
    }

    /** The settings screen shown over the tabs, once it is of the given class and visible. */
    static <T extends Fragment> T shown(HomeActivity home, Class<T> type) {
        // Polls until the fragment under the settings tag has the requested class, is resumed and
        // has a view. A screen still under the tag from an earlier step fails isInstance, so the
        // wait also covers one screen replacing another. The fragment is then looked up again and
        // cast for the caller.
        AppTests.waitUntil(type.getSimpleName(), () -> {
            Fragment f = home.getSupportFragmentManager().findFragmentByTag(HomeActivity.SETTINGS_FRAGMENT_TAG);
            return type.isInstance(f) && f.isResumed() && f.getView() != null;
        });
        return type.cast(home.getSupportFragmentManager().findFragmentByTag(HomeActivity.SETTINGS_FRAGMENT_TAG));
    }

    static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Picks a photo from the library in the open photo picker. */
    static void pickPhoto(HomeActivity home, String pickerTag) {
        // The picker is a DialogFragment found under the tag the caller passes. Its ListView is
        // found by searching the dialog's view tree, and tapping item 0 makes Home start an
        // activity for a result.
        AppTests.waitUntil("the photo picker", () -> home.getSupportFragmentManager().findFragmentByTag(pickerTag) != null);
        DialogFragment picker = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(pickerTag);
        ListView items = find(picker.getDialog().getWindow().getDecorView());
        items.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(home).getNextStartedActivityForResult();
        // A 40 by 30 image is compressed to PNG and registered as the content stream behind the
        // URI, so the app reads real image bytes when it opens that URI.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff2266aa);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/8");
        Shadows.shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // The result is delivered for the same intent Home started. The main looper is then idled
        // so Home handles the result before the caller's next step.
        Shadows.shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth first in child order and returns the first ListView found, or null when the
     * tree has none. The loop condition also stops at views that are not ViewGroups, because they
     * have no children.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The water restrictions list row at this adapter position, laid out. */
    static View row(HomeActivity home, int position) {
        // Scrolls first, since RecyclerView only holds view holders for rows it has laid out. The
        // holder is looked up again after the wait because it may only be created during the wait.
        RecyclerView list = home.findViewById(R.id.water_restrictions_recycler);
        list.scrollToPosition(position);
        AppTests.waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void toggle(HomeActivity home, int position) {
        // Clicks the row's switch directly and idles the main looper, so the fragment's handling
        // and any toast it raises are done before the caller asserts.
        row(home, position).findViewById(R.id.view_holder_toggle_switch).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a time of the window row and sets it in the time picker. */
    static void pickTime(HomeActivity home, int timeView, int hour) {
        // Defaults to adapter position 6, the first time window row. Completing that window adds a
        // row at 7, as the restrictions test shows.
        pickTime(home, 6, timeView, hour);
    }

    static void pickTime(HomeActivity home, int position, int timeView, int hour) {
        row(home, position).findViewById(timeView).performClick();
        ShadowLooper.idleMainLooper();
        // The tap opens a TimePickerDialog, taken as the latest dialog shown. Only the hour is
        // passed and the minutes are always 0, so hour 10 is saved as 10:00.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static boolean dialogShows(int textRes) {
        // Idles first so a dialog that was just requested is actually shown before it is
        // inspected.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, app().getString(textRes), View.FIND_VIEWS_WITH_TEXT);
        // True only when the latest dialog is showing and some view in it has text containing the
        // string. findViewsWithText matches by containment, ignoring case.
        return dialog.isShowing() && !found.isEmpty();
    }

    static JSONObject restrictions(String id) {
        // Returns null when the device has no restricted_frequency object. The tests use this to
        // tell that restrictions were removed or never saved.
        return ApiServer.shared().device(id).optJSONObject("restricted_frequency");
    }

    static void back(HomeActivity home) {
        home.onBackPressed();
        // An empty back stack means the settings screen has closed and the tabs show again.
        AppTests.waitUntil("back on the tabs", () -> home.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    /** Lets the app's replies still on their way land before the next test drops the Model. */
    @After
    public void settle() throws InterruptedException {
        // Forty rounds of idling with 25 ms sleeps give about one second for background replies to
        // post to the main thread and be handled.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    @Test
    public void settingsMenuOpensEachEntryAndTheHiddenOptionsStillWork() {
        HomeActivity home = home("menu@example.com");
        settingsTab(home);
        // These three entries are hidden for this user. The steps below still open their screens
        // by calling onShowSettings directly.
        assertEquals(View.GONE, home.findViewById(R.id.settings_notifications).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.settings_watering_history).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.settings_pair).getVisibility());

        AppTests.click(home, R.id.settings_devices);
        // The devices screen opens for the active timer, the only one this user has.
        assertEquals(Model.getInstance().getActiveTimerId(), shown(home, DevicesEditFragment.class).getTimerId());
        back(home);
        AppTests.click(home, R.id.settings_watering_restrictions);
        shown(home, WaterRestrictionsFragment.class);
        back(home);
        AppTests.click(home, R.id.lite_settings_notifications);
        shown(home, LiteNotificationsFragment.class);
        back(home);
        AppTests.click(home, R.id.settings_account);
        shown(home, AccountFragment.class);
        back(home);

        // The hidden entries are reached with a null timer id, as no particular timer is targeted.
        home.onShowSettings(SettingsFragment.NOTIFICATIONS, null, 0);
        shown(home, NotificationsFragment.class);
        back(home);
        home.onShowSettings(SettingsFragment.WATERING_HISTORY, null, 0);
        shown(home, WateringHistoryFragment.class);
        back(home);
        home.onShowSettings(SettingsFragment.PAIR_WIFI, null, 0);
        // Pairing asks for confirmation first. OK then starts OnboardingActivity with the pair
        // timer extra set to true.
        assertTrue(dialogShows(R.string.settings_pair_dialog_message));
        AppTests.clickDialogButton(R.string.okay);
        Intent pairing = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), pairing.getComponent().getClassName());
        assertTrue(pairing.getBooleanExtra("pair timer", false));
    }

    @Test
    public void deviceEditSavesNamePhotoAddressAndStationCount() throws InterruptedException {
        HomeActivity home = home("edit@example.com");
        ApiServer server = ApiServer.shared();
        String id = Model.getInstance().getActiveTimerId();
        // Granted before the picker opens, so reading the picked photo's URI is allowed.
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settingsTab(home);
        AppTests.click(home, R.id.settings_devices);
        shown(home, DevicesEditFragment.class);
        assertEquals("Front yard", text(home, R.id.settings_devices_name));

        AppTests.click(home, R.id.device_image_container);
        pickPhoto(home, "devicephotopicker");
        // The upload is confirmed only by image_url appearing on the server's copy of the device.
        AppTests.waitUntil("the photo stored", () -> server.device(id).has("image_url"));

        AppTests.type(home, R.id.settings_devices_name, "Back lawn");
        // Leaving for the address screen is what saves the typed name. The wait is therefore on
        // Model's timer, and the server's name is checked afterwards.
        AppTests.click(home, R.id.settings_devices_address);
        shown(home, PostalCodeFragment.class);
        AppTests.waitUntil("the name saved on leaving", () -> "Back lawn".equals(Model.getInstance().getTimerById(id).getName()));
        assertEquals("Back lawn", server.device(id).optString("name"));
        // the program rebuilt after the name save is done before the address starts another
        server.awaitQuiet(300);
        // Confirming the postal code returns to the edit screen and sends the address.
        AppTests.type(home, R.id.postal_code_text_field, "84604");
        AppTests.click(home, R.id.confirm_view);
        shown(home, DevicesEditFragment.class);
        AppTests.waitUntil("the address saved", () -> "84604".equals(server.device(id).optJSONObject("address").optString("postal_code")));
        // The name typed earlier must still show after the address is saved.
        assertEquals("Back lawn", text(home, R.id.settings_devices_name));

        // Waits until the server holds exactly one program for this timer and it matches the
        // program Home reports, so oldProgram is taken from the current one.
        AppTests.waitUntil("the program rebuilt after the address", () -> server.programsOf(id).size() == 1 && HomeActivityTest.program() != null
                && server.programsOf(id).get(0).optString("id").equals(HomeActivityTest.program().getProgramId()));
        String oldProgram = server.programsOf(id).get(0).optString("id");
        AppTests.click(home, R.id.settings_devices_stations);
        shown(home, TimerStationCountFragment.class);
        // One increase takes the station count from 2 to 3. Back saves it, and the lite program is
        // replaced: the server still holds one program, but with a new id.
        AppTests.click(home, R.id.head_number_increase_cell_view);
        home.onBackPressed();
        shown(home, DevicesEditFragment.class);
        AppTests.waitUntil("a new lite program", () -> server.programsOf(id).size() == 1
                && !oldProgram.equals(server.programsOf(id).get(0).optString("id")));
        assertEquals(3, server.device(id).optInt("num_stations"));
        assertEquals("Back lawn", server.device(id).optString("name"));
    }

    @Test
    public void deviceEditRevokesAUserThenDeletingTheLastTimerLeadsToOnboarding() {
        HomeActivity home = home("owner@example.com", "guest@example.com");
        ApiServer server = ApiServer.shared();
        String id = Model.getInstance().getActiveTimerId();
        // Both owner and guest count as users of the timer, yet the edit screen lists a single
        // row, and that row is the guest's.
        AppTests.waitUntil("the users with access", () -> Model.getInstance().getUsersForTimer(id).size() == 2);
        settingsTab(home);
        AppTests.click(home, R.id.settings_devices);
        shown(home, DevicesEditFragment.class);
        ViewGroup users = home.findViewById(R.id.owner_info_editing_container);
        assertEquals(1, users.getChildCount());
        assertEquals("guest@example.com", ((TextView) users.findViewById(R.id.settings_devices_owner_email)).getText().toString());

        // Revoking removes the timer from the guest's devices on the server, while the owner keeps
        // it.
        users.findViewById(R.id.settings_devices_delete_access_button).performClick();
        AppTests.clickDialogButton(R.string.device_remove_access);
        AppTests.waitUntil("the row removed", () -> users.getChildCount() == 0);
        assertEquals(1, server.devicesOf("owner@example.com").size());
        assertEquals(0, server.devicesOf("guest@example.com").size());

        // Removing the owner's only timer deletes the device on the server, finishes Home and
        // opens onboarding.
        AppTests.click(home, R.id.settings_devices_remove_text);
        AppTests.clickDialogButton(R.string.device_deauthorize);
        OnboardingActivity onboarding = AppTests.next(home, OnboardingActivity.class);
        assertTrue(home.isFinishing());
        assertNull(server.device(id));
        assertNotNull(onboarding);
    }

    @Test
    public void waterRestrictionsAreSavedOnBack() {
        HomeActivity home = home("restrict@example.com");
        String id = Model.getInstance().getActiveTimerId();
        settingsTab(home);
        AppTests.click(home, R.id.settings_watering_restrictions);
        shown(home, WaterRestrictionsFragment.class);
        // Row 0's switch turns restrictions on. Row 2 holds seven weekday buttons, all selected at
        // first. Tapping the first and seventh leaves indices 1 to 5, saved as [1,2,3,4,5].
        row(home, 0).findViewById(R.id.water_restrictions_enable_switch).performClick();
        ViewGroup days = row(home, 2).findViewById(R.id.weekday_container);
        days.getChildAt(0).performClick();
        days.getChildAt(6).performClick();
        // The first window runs from 10 to 14 and is saved as 10:00 to 14:00.
        pickTime(home, R.id.water_restrictions_time_start, 10);
        pickTime(home, R.id.water_restrictions_time_end, 14);
        // a complete window adds a row for the next one
        pickTime(home, 7, R.id.water_restrictions_time_start, 18);
        pickTime(home, 7, R.id.water_restrictions_time_end, 20);
        // Back saves everything: type days, the five days, and both windows in the order they were
        // set.
        back(home);
        AppTests.waitUntil("the restrictions saved", () -> restrictions(id) != null);
        assertEquals("days", restrictions(id).optString("type"));
        assertEquals("[1,2,3,4,5]", restrictions(id).optJSONArray("days").toString());
        assertEquals("[{\"start_time\":\"10:00\",\"stop_time\":\"14:00\"},{\"start_time\":\"18:00\",\"stop_time\":\"20:00\"}]",
                restrictions(id).optJSONArray("restricted_times").toString());

        AppTests.click(home, R.id.settings_watering_restrictions);
        shown(home, WaterRestrictionsFragment.class);
        // Toggling row 4 switches the mode to odd days, and the two windows are kept.
        toggle(home, 4);
        back(home);
        AppTests.waitUntil("odd days saved", () -> "odd".equals(restrictions(id).optString("type")));
        assertEquals(2, restrictions(id).optJSONArray("restricted_times").length());

        AppTests.click(home, R.id.settings_watering_restrictions);
        shown(home, WaterRestrictionsFragment.class);
        // Turning the main switch off and leaving removes restricted_frequency from the device.
        row(home, 0).findViewById(R.id.water_restrictions_enable_switch).performClick();
        back(home);
        AppTests.waitUntil("the restrictions removed", () -> restrictions(id) == null);
    }

    @Test
    public void restrictionsKeepOneModeOnAndAnIncompleteWindowIsRefused() {
        HomeActivity home = home("refuse@example.com");
        String id = Model.getInstance().getActiveTimerId();
        settingsTab(home);
        AppTests.click(home, R.id.settings_watering_restrictions);
        WaterRestrictionsFragment screen = shown(home, WaterRestrictionsFragment.class);
        // Three taps leave the switch in the same state as one tap, so restrictions end up on.
        for (int i = 0; i < 3; i++) {
            row(home, 0).findViewById(R.id.water_restrictions_enable_switch).performClick();
        }
        ((ViewGroup) row(home, 2).findViewById(R.id.weekday_container)).getChildAt(0).performClick();
        assertFalse(screen.getRestrictedProgram().getWeekdays()[0]);
        // Turning on even days in row 3 turns weekdays off, since only one mode is on at a time.
        toggle(home, 3);
        assertTrue(screen.getRestrictedProgram().isEvenEnabled());
        assertFalse(screen.getRestrictedProgram().isWeekdaysEnabled());
        // Toggling weekdays back on shows the one-enabled toast and makes weekdays the mode that
        // is on, turning even days off.
        toggle(home, 2);
        assertEquals(app().getString(R.string.water_restrictions_one_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.getRestrictedProgram().isWeekdaysEnabled());
        assertFalse(screen.getRestrictedProgram().isEvenEnabled());

        // Only a start time is set, so the first window is incomplete and Back asks for
        // confirmation.
        pickTime(home, R.id.water_restrictions_time_start, 22);
        home.onBackPressed();
        assertTrue(dialogShows(R.string.water_restrictions_are_you_sure));
        // Cancel keeps the same fragment on screen and saves nothing.
        AppTests.clickDialogButton(R.string.cancel);
        assertSame(screen, shown(home, WaterRestrictionsFragment.class));
        assertNull(restrictions(id));
        home.onBackPressed();
        // OK saves the restrictions with the incomplete window dropped, so restricted_times is
        // empty.
        AppTests.clickDialogButton(R.string.okay);
        AppTests.waitUntil("saved without the incomplete window", () -> restrictions(id) != null);
        assertEquals(0, restrictions(id).optJSONArray("restricted_times").length());
    }

    @Test
    public void liteNotificationsSwitchShowsThePreferenceAndSetsTheMonthlyReminder() {
        HomeActivity home = home("remind@example.com");
        ApiServer server = ApiServer.shared();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        settingsTab(home);
        AppTests.click(home, R.id.lite_settings_notifications);
        shown(home, LiteNotificationsFragment.class);
        Switch reminder = home.findViewById(R.id.lite_notifications_switch);
        assertFalse(reminder.isChecked());
        // Turning the switch on stores the preference both on the server and in Model's user, and
        // schedules an alarm.
        reminder.performClick();
        AppTests.waitUntil("the preference on", () -> preference(server, "remind@example.com", "notify_lite_monthly_reminder")
                && Boolean.TRUE.equals(Model.getInstance().getUser().getPreference("notify_lite_monthly_reminder")));
        assertNotNull(Shadows.shadowOf(alarms).getNextScheduledAlarm());

        back(home);
        AppTests.click(home, R.id.lite_settings_notifications);
        shown(home, LiteNotificationsFragment.class);
        Switch shownAgain = home.findViewById(R.id.lite_notifications_switch);
        assertTrue(shownAgain.isChecked());
        // Turning the switch off shows a notice dialog, clears the server preference and leaves no
        // alarm scheduled.
        shownAgain.performClick();
        assertTrue(dialogShows(R.string.notifications_lite_disabled));
        AppTests.waitUntil("the preference off", () -> !preference(server, "remind@example.com", "notify_lite_monthly_reminder"));
        assertNull(Shadows.shadowOf(alarms).getNextScheduledAlarm());
    }

    static boolean preference(ApiServer server, String email, String key) {
        // optBoolean returns false when the key is missing, so a preference that was never set
        // reads as off.
        return server.user(email).optJSONObject("preferences").optBoolean(key);
    }

    @Test
    public void notificationsListSavesPushPreferencesAndShowsTheEventLog() throws Exception {
        HomeActivity home = home("events@example.com");
        ApiServer server = ApiServer.shared();
        // The api key stored at login must appear in the socket's app_connection message. The push
        // is sent only after that message arrives, so it reaches a connected app.
        String key = app().getSharedPreferences("api prefs", 0).getString("api key", null);
        AppTests.waitUntil("the socket", () -> server.socketMessagesReceived().stream()
                .anyMatch(m -> m.contains("app_connection") && m.contains(key)));
        // A low_battery event for the active timer is pushed to the user's id and must end up as
        // the only entry in Model's event list.
        server.push(server.user("events@example.com").optString("id"),
                new JSONObject().put("event", "low_battery").put("device_id", Model.getInstance().getActiveTimerId()));
        AppTests.waitUntil("the event logged", () -> Model.getInstance().getEvents().size() == 1);

        home.onShowSettings(SettingsFragment.NOTIFICATIONS, null, 0);
        shown(home, NotificationsFragment.class);
        Switch push = home.findViewById(R.id.notifications_push_switch);
        assertFalse(push.isChecked());
        push.performClick();
        AppTests.waitUntil("push notifications on", () -> preference(server, "events@example.com", "push_notifications"));
        // Only push_notifications was switched on, so rain delay stays off.
        assertFalse(preference(server, "events@example.com", "notify_rain_delay"));

        RecyclerView log = home.findViewById(R.id.notifications_recycler);
        AppTests.waitUntil("the event row", () -> log.getChildCount() == 1);
        View row = log.getChildAt(0);
        assertEquals(app().getString(R.string.notification_low_battery), ((TextView) row.findViewById(R.id.notification_type)).getText().toString());
        assertEquals("Front yard", ((TextView) row.findViewById(R.id.notification_timer_name)).getText().toString());
        // Tapping the event row opens a dialog that names the event type.
        row.performClick();
        assertTrue(dialogShows(R.string.notification_low_battery));
    }

    @Test
    public void aRefusedPreferenceSaveLeavesTheUserUnchanged() {
        HomeActivity home = home("prefs@example.com");
        home.onShowSettings(SettingsFragment.NOTIFICATIONS, null, 0);
        shown(home, NotificationsFragment.class);
        // ApiServer is reset after the screen opened, so the next save is refused. The test waits
        // for the refusal toast and then checks that Model's user holds no rain delay value.
        ApiServer.shared().reset();
        home.findViewById(R.id.notifications_rain_delay_switch).performClick();
        AppTests.waitUntil("the refusal shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("orbit_api_key"));
        assertNull(Model.getInstance().getUser().getPreference("notify_rain_delay"));
    }

    @Test
    public void wateringHistoryShowsEachZonesLastWateringThenTheZonesEvents() {
        HomeActivity home = home("history@example.com");
        BaseTimer timer = Model.getInstance().getActiveTimer();
        AppTests.waitUntil("the history loaded", () -> timer.getWateringHistory() != null);
        WateringHistory history = timer.getWateringHistory();
        // Every zone 1 event starts no later than the last watering time, so that time is the
        // newest start.
        DateTime last = history.getLastWateringTime(1);
        for (WateringHistory.Event event : history.getWateringEvents(1)) {
            assertFalse(event.getIrrigationsWithStation(1).get(0).getStartTime().isAfter(last));
        }

        home.onShowSettings(SettingsFragment.WATERING_HISTORY, null, 0);
        shown(home, WateringHistoryFragment.class);
        RecyclerView zones = home.findViewById(R.id.history_recycler);
        AppTests.waitUntil("the zone rows", () -> zones.getChildCount() == 2);
        View lawn = zones.getChildAt(0);
        // Zone 1 heads the list, with its number and name formatted together into one label.
        assertEquals(app().getString(R.string.water_history_zone_name, 1, "Lawn"),
                ((TextView) lawn.findViewById(R.id.history_zone_name)).getText().toString());
        assertTrue(((TextView) lawn.findViewById(R.id.history_zone_last_watered_date)).getText().toString()
                .contains(last.toString("MMM d", Locale.getDefault())));

        lawn.performClick();
        shown(home, ZoneWateringHistoryFragment.class);
        RecyclerView events = home.findViewById(R.id.zone_history_recycler);
        // The zone screen has one row per zone 1 event. The first row carries the last watering
        // date, so the list runs from newest to oldest.
        assertEquals(history.getWateringEvents(1).size(), events.getAdapter().getItemCount());
        AppTests.waitUntil("the event rows", () -> events.getChildCount() > 0);
        WateringHistory.Irrigation irrigation = history.getWateringEvents(1).get(0).getIrrigationsWithStation(1).get(0);
        View newest = events.getChildAt(0);
        assertEquals(last.toString("MMMM d, yyyy", Locale.getDefault()),
                ((TextView) newest.findViewById(R.id.view_holder_zone_history_watered_at)).getText().toString());
        ViewGroup lines = newest.findViewById(R.id.view_holder_zone_history_precipitation);
        // The first line of the newest row joins the run time in minutes with the start time in
        // h:mm:ssa form, for example 9:05:00AM.
        assertEquals(app().getString(R.string.water_zone_history_duration,
                app().getString(R.string.water_zone_history_min, irrigation.getRunTime()),
                irrigation.getStartTime().toString("h:mm:ssa", Locale.getDefault())),
                ((TextView) lines.getChildAt(0)).getText().toString());
    }

    @Test
    public void anAccessCodeIsGeneratedCopiedAndRedeemedByASecondUser() {
        AppTests.freshInstall();
        // The second user already has its own timer before home() sets up the first user.
        AppTests.signUp("second@example.com", timer("Side yard"));
        Model.getInstance().logout(app());
        HomeActivity home = home("first@example.com");
        ApiServer server = ApiServer.shared();
        String shared = Model.getInstance().getActiveTimerId();
        home.onShowSettings(SettingsFragment.GRANT_ACCESS, shared, 0);
        shown(home, GrantAccessFragment.class);
        AppTests.click(home, R.id.generate_access_code_button_text);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        AppTests.waitUntil("the code copied", clipboard::hasPrimaryClip);
        String code = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The code is six upper-case letters or digits, and its sixth character must show in the
        // last box.
        assertTrue(code, code.matches("[A-Z0-9]{6}"));
        assertEquals(code.substring(5), text(home, R.id.code_char_six));

        switchTo("second@example.com");
        AppTests.coldStart();
        HomeActivity second = AppTests.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), HomeActivity.class);
        // Before redeeming, the second user's Model does not know the shared timer.
        assertNull(Model.getInstance().getTimerById(shared));
        second.onShowSettings(SettingsFragment.GRANT_ACCESS, null, 0);
        shown(second, GrantAccessFragment.class);
        // With a code typed, the same button redeems it. The screen closes and the shared timer
        // appears under its name, giving the second user two devices.
        typeCode(second, code);
        AppTests.click(second, R.id.generate_access_code_button_text);
        AppTests.waitUntil("back from the code screen", () -> second.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("Front yard", Model.getInstance().getTimerById(shared).getName());
        assertEquals(2, server.devicesOf("second@example.com").size());
    }

    @Test
    public void redeemRefusesAMalformedCodeAndAnUnknownOne() {
        HomeActivity home = home("redeem@example.com");
        home.onShowSettings(SettingsFragment.GRANT_ACCESS, null, 0);
        GrantAccessFragment screen = shown(home, GrantAccessFragment.class);
        // The hyphen makes the code malformed. The invalid-code toast is checked right after the
        // click, with no wait.
        typeCode(home, "AB-12C");
        AppTests.click(home, R.id.generate_access_code_button_text);
        assertEquals(app().getString(R.string.device_authorization_invalid_code), ShadowToast.getTextOfLatestToast());
        // This code is well-formed but unknown, so the refusal arrives after a wait. The screen
        // stays, and the user still has one device.
        typeCode(home, "ZZ99ZZ");
        AppTests.click(home, R.id.generate_access_code_button_text);
        AppTests.waitUntil("the refusal", () -> app().getString(R.string.device_authorization_access_error).equals(ShadowToast.getTextOfLatestToast()));
        assertSame(screen, shown(home, GrantAccessFragment.class));
        assertEquals(1, ApiServer.shared().devicesOf("redeem@example.com").size());
    }

    /**
     * Types one character into each of the six boxes. A code shorter than six characters throws
     * StringIndexOutOfBoundsException.
     */
    static void typeCode(HomeActivity home, String code) {
        int[] boxes = {R.id.code_char_one, R.id.code_char_two, R.id.code_char_three, R.id.code_char_four, R.id.code_char_five, R.id.code_char_six};
        for (int i = 0; i < boxes.length; i++) {
            AppTests.type(home, boxes[i], code.substring(i, i + 1));
        }
    }
}
