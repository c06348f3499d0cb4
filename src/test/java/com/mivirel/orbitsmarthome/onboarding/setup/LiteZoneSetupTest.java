/*
 * Robolectric tests of the lite-timer zone onboarding: naming zones, choosing their soil, plant
 * and head type, setting water restrictions, the program built from them, and the move to Home.
 * userWithTimer signs up through LiteTimerSetupTest, creates a lite timer through the Model, waits
 * for its callback and returns the active timer id; HomeActivityTest also builds on it. clickRow,
 * back and done drive fragments that LiteOnboardingZoneSetupActivity shows under string tags, and
 * each of them idles the main looper so posted fragment work finishes before the next step. The
 * tests check both the screens and the device and program JSON held by the ApiServer from
 * AppTests.freshInstall.
 */
package com.mivirel.orbitsmarthome.onboarding.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.stubs.api.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LiteZoneSetupTest {
    /**
     * Fragment tags given to LiteTimerSetupTest.view; each must match the tag the activity uses
     * exactly, or the lookup finds nothing.
     */
    private static final String SUMMARY = "zone summary key";
    private static final String ATTRIBUTES = "lite attribut";
    private static final String RESTRICTIONS = "water restrictio";
    private static final String MESSAGE = "stupid message from orbit";

    /** A signed-up user whose lite timer of the given station count was made on the server and is active. */
    public static String userWithTimer(String email, int stations) {
        // Sign-up comes first, so the timer below is created for the newly signed-in user.
        LiteTimerSetupTest.signUp(email);
        boolean[] done = new boolean[1];
        LiteTimer timer = new LiteTimer();
        timer.setName("Front yard");
        // The timer has an empty address object and a name.
        timer.setAddress(new TimerAddress());
        timer.setStationCount(stations);
        Model.getInstance().createTimer(timer, (success, error) -> done[0] = success);
        AppTests.waitUntil("timer created", () -> done[0]);
        return Model.getInstance().getActiveTimerId();
    }

    static void clickRow(LiteOnboardingZoneSetupActivity a, String tag, int recyclerId, int position) {
        RecyclerView list = (RecyclerView) LiteTimerSetupTest.view(a, tag, recyclerId);
        // Scrolling and idling lay out the row first. findViewHolderForAdapterPosition returns
        // null for a row that is not laid out, and the click would then fail.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling lets the screen opened by the click be added before the caller looks it up.
        ShadowLooper.idleMainLooper();
    }

    /** Leaves an attribute's screen, which saves the zone, once the app's reply has landed. */
    static void back(LiteOnboardingZoneSetupActivity a, ApiServer server) throws InterruptedException {
        a.onBackPressed();
        // The short sleep gives the save started by back time to reach the server before
        // awaitQuiet waits on it.
        Thread.sleep(100);
        server.awaitQuiet(300);
    }

    /** Taps Done on the smart attributes; true when that closed them. */
    static boolean done(LiteOnboardingZoneSetupActivity a) {
        Toolbar bar = (Toolbar) LiteTimerSetupTest.view(a, ATTRIBUTES, R.id.smart_attr_toolbar);
        // Done is run as a toolbar menu action. If the fragment is still there afterwards, Done
        // was refused.
        bar.getMenu().performIdentifierAction(R.id.action_done, 0);
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentByTag(ATTRIBUTES) == null;
    }

    @Test
    public void zonesRestrictionsAndProgramThenHomeOnPrograms() throws Exception {
        ApiServer server = AppTests.freshInstall();
        // Storage permission is granted up front because the photo pick for station 1 reads a
        // file.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String id = userWithTimer("j8@example.com", 3);
        LiteOnboardingZoneSetupActivity setup = Robolectric.buildActivity(LiteOnboardingZoneSetupActivity.class).setup().get();
        RecyclerView summary = (RecyclerView) LiteTimerSetupTest.view(setup, SUMMARY, R.id.zone_summary_recycler);
        // The summary list has one row per station plus two more rows. Positions 1 to 3 show
        // stations 1 to 3, as the clicks below and the "Bed 2" check at position 2 rely on.
        assertEquals(3 + 2, summary.getAdapter().getItemCount());

        // Indexed by station - 1: station 1 gets clay and spray, station 2 sand and rotor, station
        // 3 loam and drip.
        int[] soils = {R.id.soil_cell_view_clay, R.id.soil_cell_view_sand, R.id.soil_cell_view_loam};
        int[] heads = {R.id.head_type_cell_view_spray, R.id.head_type_cell_view_rotor, R.id.head_type_cell_view_drip};
        for (int station = 1; station <= 3; station++) {
            clickRow(setup, SUMMARY, R.id.zone_summary_recycler, station);
            ((TextView) LiteTimerSetupTest.view(setup, "create zone fragm", R.id.onboarding_zone_name)).setText("Bed " + station);
            // Only station 1 gets a photo, which is why only the first server zone is checked for
            // image_url.
            if (station == 1) {
                LiteTimerSetupTest.click(setup, "create zone fragm", R.id.onboarding_zone_testing_cell);
                LiteTimerSetupTest.pickPhoto(setup, "picker");
            }
            LiteTimerSetupTest.click(setup, "create zone fragm", R.id.zone_name_next);
            // Attribute rows 1, 2 and 3 open the soil, plant and head-type screens in that order.
            // back returns to the attribute list each time, which saves the zone.
            clickRow(setup, ATTRIBUTES, R.id.smart_attr_recycler, 1);
            LiteTimerSetupTest.click(setup, "soil", soils[station - 1]);
            back(setup, server);
            clickRow(setup, ATTRIBUTES, R.id.smart_attr_recycler, 2);
            LiteTimerSetupTest.click(setup, "plant", R.id.plant_type_cell_view_shrubs_perennials);
            back(setup, server);
            // With soil and plant set but no head type, Done must leave the attributes open.
            assertFalse("Done needs soil, plant and head type", done(setup));
            clickRow(setup, ATTRIBUTES, R.id.smart_attr_recycler, 3);
            LiteTimerSetupTest.click(setup, "head_type", heads[station - 1]);
            back(setup, server);
            assertTrue(done(setup));
        }
        View cell = LiteTimerSetupTest.view(setup, SUMMARY, R.id.zone_summary_recycler);
        assertEquals("Bed 2", ((TextView) ((RecyclerView) cell).findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.onboarding_zone_smart_name)).getText().toString());
        LiteTimerSetupTest.click(setup, SUMMARY, R.id.next_button);
        // Reaching the restrictions screen comes after the zones are saved, so the server already
        // holds all three here. Index 2 of the server array is station 3.
        RecyclerView rules = (RecyclerView) LiteTimerSetupTest.view(setup, RESTRICTIONS, R.id.water_restrictions_recycler);
        JSONArray zones = server.device(id).getJSONArray("zones");
        assertEquals(3, zones.length());
        assertEquals("Bed 3", zones.getJSONObject(2).getString("name"));
        assertEquals("drip", zones.getJSONObject(2).getString("sprinkler_type"));
        assertTrue(zones.getJSONObject(0).has("image_url"));

        // restrictions on, odd days only
        ((Switch) rules.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.water_restrictions_enable_switch)).setChecked(true);
        // Each switch change is followed by idling, so the list updates before the next row is
        // read.
        ShadowLooper.idleMainLooper();
        ((Switch) rules.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.view_holder_toggle_switch)).setChecked(true);
        ShadowLooper.idleMainLooper();
        LiteTimerSetupTest.click(setup, RESTRICTIONS, R.id.water_restrictions_check);
        LiteTimerSetupTest.view(setup, MESSAGE, R.id.programs_button);
        // Exactly one program must reach the server. Its frequency follows the odd-days
        // restriction, and it has three run times, one per zone.
        AppTests.waitUntil("lite program", () -> server.programsOf(id).size() == 1);
        JSONObject program = server.programsOf(id).get(0);
        assertEquals("odd", program.getJSONObject("frequency").getString("type"));
        assertEquals(3, program.getJSONArray("run_times").length());

        // the monthly reminder
        Switch reminder = (Switch) LiteTimerSetupTest.view(setup, MESSAGE, R.id.notification_switch);
        // The shadow alarm manager shows whether the reminder switch scheduled an alarm (on) and
        // cancelled it again (off).
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        reminder.setChecked(true);
        assertNotNull(alarms.getNextScheduledAlarm());
        reminder.setChecked(false);
        assertNull(alarms.getNextScheduledAlarm());

        LiteTimerSetupTest.click(setup, MESSAGE, R.id.programs_button);
        // next returns the HomeActivity that the programs button started. Pager item 1 is the
        // Programs tab.
        HomeActivity home = AppTests.next(setup, HomeActivity.class);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.home_pager)).getCurrentItem());
        // The program loads asynchronously, so the wait lasts until its layout exists; then its
        // text must be the odd-days message.
        AppTests.waitUntil("the program on the Programs tab", () -> home.findViewById(R.id.even_odd_interval_layout) != null);
        assertEquals(home.getString(R.string.program_lite_odd_days_enabled),
                ((TextView) home.findViewById(R.id.even_odd_interval_layout)).getText().toString());
    }

    @Test
    public void leavingBeforeTheZonesAreSavedOpensNoNextStep() throws InterruptedException {
        ApiServer server = AppTests.freshInstall();
        String id = userWithTimer("j8-leave@example.com", 3);
        // One local zone gives the next button something to save. The wait below expects exactly
        // one zone on the server.
        Model.getInstance().getActiveTimer().addZone(new Zone(1, "Bed 1"));
        ActivityController<LiteOnboardingZoneSetupActivity> setup = Robolectric.buildActivity(LiteOnboardingZoneSetupActivity.class).setup();
        LiteTimerSetupTest.view(setup.get(), SUMMARY, R.id.next_button).performClick();
        // The activity is torn down right after next, before the save reply comes back.
        setup.pause().stop().destroy();
        AppTests.waitUntil("the zones saved", () -> server.device(id).optJSONArray("zones").length() == 1);
        server.awaitQuiet(300);
        // The quiet wait, the sleep and the idle give any late reply and any fragment work it
        // posts time to run. The restrictions fragment must still be absent afterwards.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(setup.get().getSupportFragmentManager().findFragmentByTag(RESTRICTIONS));
    }
}
