/*
 * Robolectric tests of the Home activity: moving across its five tab pages, refreshing after a
 * pause, and releasing what it registers. The static helper home saves a three-zone lite timer
 * through the Model, cold-starts the app through the splash screen and returns the controller of
 * the Home that follows, so other tests can start from a loaded Home. tap sends a touch at one
 * tab-bar column, watching checks by reflection that Home sits in all four of the Model
 * singleton's watcher lists, and homeReceivers counts broadcast receivers declared inside
 * HomeActivity. Each test calls AppTests.freshInstall before home, and the first test uses the
 * server it returns to check socket traffic and to change the device.
 */
package com.mivirel.orbitsmarthome.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.calendar.CalendarFragment;
import com.mivirel.orbitsmarthome.model.BaseProgram;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.networking.Networker;
import com.mivirel.orbitsmarthome.onboarding.setup.LiteZoneSetupTest;
import com.mivirel.orbitsmarthome.settings.SettingsFragment;
import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;
import com.mivirel.orbitsmarthome.timer.LiteProgramFragment;
import com.mivirel.orbitsmarthome.zones.ZonesFragment;
import com.mivirel.stubs.api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * A user whose three-zone lite timer, with the restrictions given (or none), has the program
     * the server built; the app is started and Home is shown once its refresh on resume is done.
     */
    public static ActivityController<HomeActivity> home(String email, Program restrictions) {
        // userWithTimer signs up, creates a timer with three stations and makes it active, so the
        // cast to LiteTimer below holds for the timer it just created.
        LiteZoneSetupTest.userWithTimer(email, 3);
        LiteTimer timer = (LiteTimer) Model.getInstance().getActiveTimer();
        // Indexed by station - 1, so station 1 gets spray, station 2 rotor and station 3 drip.
        String[] heads = {"spray", "rotor", "drip"};
        for (int station = 1; station <= 3; station++) {
            Zone zone = new Zone(station, "Bed " + station);
            zone.setSoilType("loam");
            zone.setLandscapeType("shrubs_perennials");
            zone.setSprinklerType(heads[station - 1]);
            timer.addZone(zone);
        }
        timer.setWaterRestrictions(restrictions);
        // A one-element array lets the callback lambda set a flag that the test thread then polls.
        // If the update fails, the flag stays false and the wait below never sees success.
        boolean[] done = new boolean[1];
        Model.getInstance().updateTimer(timer, (success, error) -> done[0] = success);
        AppTests.waitUntil("zones saved", () -> done[0]);

        // Home is reached through the splash screen rather than built directly, so it loads the
        // zones and restrictions just saved. homeReloaded takes that splash and returns the Home
        // controller.
        AppTests.coldStart();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return AppTests.homeReloaded(splash);
    }

    /**
     * Returns the active timer's first program, or null when the timer has none; get(0) is reached
     * only for a non-empty list.
     */
    public static BaseProgram program() {
        List<BaseProgram> programs = Model.getInstance().getActiveTimer().getPrograms();
        return programs.isEmpty() ? null : programs.get(0);
    }

    /** A tap on the tab bar's column of the button. */
    public static void tap(HomeActivity home, int button) {
        HomeTabBar bar = home.findViewById(R.id.home_tab_bar);
        // The bar is split into five equal columns and the touch lands in the middle of column
        // button (0 to 4). Because of the 0.5f the product is a float before the division, so
        // nothing is truncated. For example, a width of 500 and button 3 give 3.5 * 500 / 5 = 350.
        float x = (button + 0.5f) * bar.getWidth() / 5;
        // One pixel above the bottom edge, so the touch is still inside the bar.
        float y = bar.getHeight() - 1;
        long now = SystemClock.uptimeMillis();
        // Both events share the same down time, and the up event comes 50 ms later, which makes
        // them one tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the page change and fragment work that the tap posted, so the assertions see the
        // new page.
        ShadowLooper.idleMainLooper();
    }

    private static boolean watching(HomeActivity home) {
        Model model = Model.getInstance();
        // The four private lists are read by field name. The result is true only when Home is in
        // every one of them.
        for (String list : new String[]{"mUnableToConnectWatchers", "mWateringWatchers", "mProgramWatchers", "mActiveDeviceWatchers"}) {
            if (!((List<?>) ReflectionHelpers.getField(model, list)).contains(home)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void tabsSwitchAndResumeRefreshes() throws Exception {
        ApiServer server = AppTests.freshInstall();
        ActivityController<HomeActivity> controller = home("j2@example.com", null);
        HomeActivity home = controller.get();
        ViewPager pager = home.findViewById(R.id.home_pager);
        // Home opens on page 2, which the tabs array below maps to HomeFragment.
        assertEquals(2, pager.getCurrentItem());
        Class<?>[] tabs = {CalendarFragment.class, LiteProgramFragment.class, HomeFragment.class, ZonesFragment.class, SettingsFragment.class};
        // This order visits every page once, jumps in both directions and ends on page 2 again.
        // Button index, pager item and tabs index are the same number.
        for (int button : new int[]{4, 0, 3, 1, 2}) {
            tap(home, button);
            assertEquals(button, pager.getCurrentItem());
            assertTrue(tabs[button].isInstance(((HomeTabPagerAdapter) pager.getAdapter()).getCurrentFragment()));
        }
        // The API key is read by reflection. The wait below passes once a socket message the
        // server received contains it.
        String key = ReflectionHelpers.getField(Model.getInstance(), "mApiKey");
        assertTrue(watching(home));
        AppTests.waitUntil("socket connected", () -> server.socketMessagesReceived().toString().contains(key));

        // another phone of the user sets even days; Home shows them when it comes back
        controller.pause();
        // assertFalse only needs Home to be missing from at least one of the four lists after the
        // pause.
        assertFalse(watching(home));
        // The timer is built from the server's JSON for the active device, not from the app's
        // Model, so the change reaches Home only through its refresh.
        LiteTimer other = new LiteTimer(server.device(Model.getInstance().getActiveTimerId()));
        Program even = new Program();
        even.setEvenEnabled(true);
        other.setWaterRestrictions(even);
        boolean[] sent = new boolean[1];
        new Thread(() -> Networker.updateLiteTimer(key, other, (success, json, error) -> sent[0] = success)).start();
        AppTests.waitUntil("change sent", () -> sent[0]);
        controller.resume();
        // The expected line is the interval message formatted with the even-days wording.
        String expected = home.getString(R.string.lite_welcome_message_interval, home.getString(R.string.lite_welcome_message_interval_even));
        AppTests.waitUntil("even days on Home", () -> {
            TextView text = home.findViewById(R.id.lite_home_message_interval_text);
            // The text view can be absent until the reloaded home page is laid out, hence the null
            // check.
            return text != null && expected.equals(text.getText().toString());
        });
        // After resume, Home must be back in all four lists.
        assertTrue(watching(home));
    }

    @Test
    public void theNetworkReceiverOfANoConnectionNoticeIsReleasedWithHome() {
        AppTests.freshInstall();
        ActivityController<HomeActivity> controller = home("offline@example.com", null);
        // The no-connection notice must register exactly one receiver declared inside
        // HomeActivity.
        controller.get().unableToConnect();
        assertEquals(1, homeReceivers());
        // The count can drop to 0 only if the receiver is unregistered somewhere along the full
        // pause, stop and destroy sequence.
        controller.pause().stop().destroy();
        assertEquals(0, homeReceivers());
    }

    private static long homeReceivers() {
        // Counts registered receivers whose class is declared directly inside HomeActivity, as
        // inner or anonymous classes; receivers from other classes are ignored.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .map(ShadowApplication.Wrapper::getBroadcastReceiver)
                .filter(receiver -> receiver.getClass().getEnclosingClass() == HomeActivity.class).count();
    }
}
