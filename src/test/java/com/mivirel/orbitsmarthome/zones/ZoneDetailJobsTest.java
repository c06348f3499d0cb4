/*
 * Robolectric tests of ZoneDetailActivity and the screens it opens: the header's name and photo,
 * the attribute rows, head count with a zone test and stop, catch cups, advanced values, and a
 * program row's duration. Most tests open the first zone from the Zones tab through ZonesJobsTest,
 * while the last one builds the activity from an intent for a timer it sets up itself. shown finds
 * a fragment by tag after idling, attributes opens and expands the attribute list, and saveAndWait
 * backs out of every screen and then out of the activity, waiting until the server's JSON shows
 * the save. serverZone reads the server's current zones on each call. Views.first finds a widget
 * inside a dialog's decor view.
 */
package com.mivirel.orbitsmarthome.zones;

import static com.mivirel.orbitsmarthome.zones.ZonesJobsTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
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
import com.mivirel.orbitsmarthome.zones.detail.ZoneDetailActivity;
import com.mivirel.orbitsmarthome.zones.detail.smart.cup.CupView;
import com.mivirel.stubs.api.ApiServer;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The zone detail screen and the screens it opens, from the Zones tab against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZoneDetailJobsTest {

    private static ZoneDetailActivity detailOfLawn(String email) {
        HomeActivity home = ZonesJobsTest.zonesTab(email);
        // Row 0 of the zones list is the zone the tests then edit as station 1.
        ZonesJobsTest.cell(home.findViewById(R.id.zones_recycler), 0, R.id.view_holder_zone_cell).performClick();
        return AppTests.next(home, ZoneDetailActivity.class);
    }

    private static Fragment shown(ZoneDetailActivity detail, String tag) {
        // Idling first commits any pending fragment transaction. The assertion message is the tag,
        // so a failure names the missing screen.
        ShadowLooper.idleMainLooper();
        Fragment fragment = detail.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, fragment != null && fragment.getView() != null);
        return fragment;
    }

    private static void back(Activity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the attribute screen with its optional rows shown. */
    private static RecyclerView attributes(ZoneDetailActivity detail) {
        // The header button opens the attribute list with 5 rows. Clicking the optional-settings
        // layout on row 4 expands it; the tests then see 10 rows.
        row(detail.findViewById(R.id.zone_detail_recycler), 0).findViewById(R.id.zone_detail_button).performClick();
        RecyclerView list = shown(detail, "smart attributes").getView().findViewById(R.id.smart_attr_recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        row(list, 4).findViewById(R.id.optional_settings_layout).performClick();
        return list;
    }

    private static Toolbar toolbar(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static JSONObject serverZone(String deviceId, int station) {
        // Matches on the "station" field, not on the array position, and re-reads the server zones
        // each time. Returns null when no zone has that station.
        for (int i = 0; i < ZonesJobsTest.serverZones(deviceId).length(); i++) {
            JSONObject zone = ZonesJobsTest.serverZones(deviceId).optJSONObject(i);
            if (zone.optInt("station") == station) {
                return zone;
            }
        }
        return null;
    }

    private static void saveAndWait(ZoneDetailActivity detail, String what, BooleanSupplier saved) {
        // A back press with fragments on the back stack only pops one of them, so all entries are
        // popped first. The final back press then leaves the activity, which starts the save that
        // the wait checks for.
        while (detail.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            back(detail);
        }
        back(detail);
        AppTests.waitUntil(what, saved);
    }

    @Test
    public void headerRenamesTheZoneAndTakesAPhotoThatBackSaves() throws IOException {
        ZoneDetailActivity detail = detailOfLawn("header@example.com");
        String deviceId = Model.getInstance().getActiveTimerId();
        // The old image URL is kept so the wait can require that the server's URL changed.
        String oldImage = serverZone(deviceId, 1).optString("image_url");
        RecyclerView list = detail.findViewById(R.id.zone_detail_recycler);
        View header = row(list, 0);
        assertEquals("Lawn", ((TextView) header.findViewById(R.id.zone_detail_zone_name)).getText().toString());
        // The next-watering line must show a time, not the unscheduled text.
        assertNotEquals(detail.getString(R.string.zone_not_scheduled),
                ((TextView) header.findViewById(R.id.zone_next_watering_time)).getText().toString());

        header.findViewById(R.id.zone_detail_zone_name).performClick();
        ShadowLooper.idleMainLooper();
        // The first EditText found depth-first in the rename dialog takes the new name.
        Views.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Front lawn");
        AppTests.clickDialogButton(R.string.done);
        assertEquals("Front lawn", ((TextView) row(list, 0).findViewById(R.id.zone_detail_zone_name)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        row(list, 0).findViewById(R.id.zone_detail_cell).performClick();
        ShadowLooper.idleMainLooper();
        ListView choices = Views.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The option second from the end is clicked. It starts an activity for result, which the
        // test answers below.
        choices.performItemClick(null, choices.getCount() - 2, 0);
        Intent chooser = shadowOf(detail).getNextStartedActivityForResult().intent;
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A 60x60 blue PNG is written to the cache directory, and its file URI is returned as the
        // result of the started intent.
        Bitmap image = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowLooper.idleMainLooper();
        // The picked image must already be on the Model's zone before anything is saved.
        assertTrue(Model.getInstance().getActiveTimer().getZone(1).getImage() != null);

        // The save counts as done only when both the name and the image URL have changed on the
        // server.
        saveAndWait(detail, "the name and photo saved", () -> "Front lawn".equals(serverZone(deviceId, 1).optString("name"))
                && !oldImage.equals(serverZone(deviceId, 1).optString("image_url")));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void attributeRowsEditTheZoneAndHeadCountTestsAndStopsIt() {
        ZoneDetailActivity detail = detailOfLawn("attributes@example.com");
        String deviceId = Model.getInstance().getActiveTimerId();
        RecyclerView list = attributes(detail);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(detail.getString(R.string.zone_advanced_details),
                ((TextView) row(list, 9).findViewById(R.id.holder_smart_attr_title)).getText().toString());
        // Indexed by row. Rows 1, 2, 3, 5 and 6 open the named screens, and each is closed with
        // back. Row 4, the optional-settings row, is skipped, and index 0 is never used because
        // the loop starts at 1.
        String[] screens = {null, "soil", "plant", "head_type", null, "sun", "slope"};
        for (int i = 1; i < screens.length; i++) {
            if (screens[i] != null) {
                row(list, i).performClick();
                if (i == 1) {
                    // Only the soil screen gets a choice, clay, which the Model must then hold.
                    shown(detail, "soil").getView().findViewById(R.id.soil_cell_view_clay).performClick();
                }
                shown(detail, screens[i]);
                back(detail);
            }
        }
        assertEquals("clay", Model.getInstance().getActiveTimer().getZone(1).getSoilType());

        row(list, 7).performClick();
        Fragment heads = shown(detail, "head_number");
        // Two taps on increase give a count of 2, so the count starts at 0 for this zone.
        heads.getView().findViewById(R.id.head_number_increase_cell_view).performClick();
        heads.getView().findViewById(R.id.head_number_increase_cell_view).performClick();
        assertEquals(detail.getString(R.string.zone_head_number_count, 2),
                ((TextView) heads.getView().findViewById(R.id.head_number_count)).getText().toString());
        assertTrue(toolbar(heads, R.id.head_number_toolbar).getMenu().performIdentifierAction(R.id.action_zone_test, 0));
        ShadowLooper.idleMainLooper();
        // Confirming the test dialog must send a change_mode socket message for this device that
        // runs station 1 with run_time 5.
        AppTests.clickDialogButton(R.string.time_slider_start);
        AppTests.waitUntil("the zone test sent", () -> ApiServer.shared().socketMessagesReceived().stream()
                .anyMatch(m -> m.contains("\"change_mode\"") && m.contains(deviceId) && m.contains("{\"station\":1,\"run_time\":5}")));
        // The fragment is fetched again by tag, so the menu checks apply to the instance shown
        // now.
        heads = shown(detail, "head_number");
        assertTrue(toolbar(heads, R.id.head_number_toolbar).getMenu().findItem(R.id.action_zone_stop).isVisible());
        assertTrue(toolbar(heads, R.id.head_number_toolbar).getMenu().performIdentifierAction(R.id.action_zone_stop, 0));
        // Stop is sent as a change_mode message with an empty stations list.
        AppTests.waitUntil("the stop sent", () -> ApiServer.shared().socketMessagesReceived().stream()
                .anyMatch(m -> m.contains("\"change_mode\"") && m.contains(deviceId) && m.contains("\"stations\":[]")));

        saveAndWait(detail, "the attributes saved", () -> "clay".equals(serverZone(deviceId, 1).optString("soil_type"))
                && serverZone(deviceId, 1).optInt("num_sprinklers") == 2);
    }

    @Test
    public void catchCupsAreAddedPickedAndDeletedOnTheZone() {
        ZoneDetailActivity detail = detailOfLawn("cups@example.com");
        String deviceId = Model.getInstance().getActiveTimerId();
        RecyclerView list = attributes(detail);
        row(list, 8).performClick();
        Fragment cupsScreen = shown(detail, "cup");
        RecyclerView cups = cupsScreen.getView().findViewById(R.id.cup_recycler);
        // The list shows one row more than there are cups, so it starts with 0 cups. Each tap
        // lands on the last row, and after three taps there are 3 cups and 4 rows.
        assertEquals(1, cups.getAdapter().getItemCount());
        row(cups, 0).performClick();
        row(cups, 1).performClick();
        row(cups, 2).performClick();
        assertEquals(4, cups.getAdapter().getItemCount());

        // Row 0 is now the first cup. Its volume is set to 120 and confirmed with the circle view,
        // so the Model holds {120, 0, 0}.
        row(cups, 0).performClick();
        Fragment edit = shown(detail, "cup_edit");
        ((CupView) edit.getView().findViewById(R.id.cup_edit_cup_view)).setWaterVolume(120);
        edit.getView().findViewById(R.id.circle_view).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new int[]{120, 0, 0}, Model.getInstance().getActiveTimer().getZone(1).getCatchCupVolumes());
        assertEquals(detail.getString(R.string.smart_watering_catch_cups_volume, 120),
                ((TextView) row(cups, 0).findViewById(R.id.cup_view_holder_volume)).getText().toString());

        Toolbar bar = toolbar(cupsScreen, R.id.cup_toolbar);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_edit, 0));
        // In edit mode the second cup is deleted. The third cup moves to row 1, and after Done 3
        // rows remain: 2 cups plus the extra row.
        row(cups, 1).findViewById(R.id.cup_overview_holder_delete_cell_view).performClick();
        // the last cup moved up to row 1 is named for that row
        assertEquals(String.format(Model.TRANSITION_CUP_VIEW, 1), row(cups, 1).findViewById(R.id.cup_overview_holder_cup_view).getTransitionName());
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_done, 0));
        assertEquals(3, cups.getAdapter().getItemCount());

        // The server must end up holding the two remaining volumes, 120 and 0.
        saveAndWait(detail, "the cups saved", () -> "[120,0]".equals(String.valueOf(serverZone(deviceId, 1).optJSONArray("catch_cup_volumes"))));
    }

    @Test
    public void advancedValuesAreSavedAndReset() {
        ZoneDetailActivity detail = detailOfLawn("advanced@example.com");
        // The landscape id is the device id joined to station 1 with a hyphen.
        String landscapeId = Model.getInstance().getActiveTimerId() + "-1";
        RecyclerView attributeList = attributes(detail);
        row(attributeList, 9).performClick();
        Fragment advanced = shown(detail, "advanced");
        RecyclerView values = advanced.getView().findViewById(R.id.advanced_details_recycler);
        Toolbar bar = toolbar(advanced, R.id.advanced_details_toolbar);
        assertEquals("1.00", ((TextView) row(values, 2).findViewById(R.id.holder_advanced_value)).getText().toString());

        // Edit enables the value fields, and Done saves the 2.5 typed into the application-rate
        // row.
        bar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        ShadowLooper.idleMainLooper();
        TextView rate = row(values, 2).findViewById(R.id.holder_advanced_value);
        assertTrue(rate.isEnabled());
        rate.setText("2.5");
        bar.getMenu().performIdentifierAction(R.id.action_done, 0);
        AppTests.waitUntil("the application rate saved", () -> ApiServer.shared().landscape(landscapeId).optDouble("application_rate") == 2.5);

        // The reset on row 1 is confirmed in a dialog. The server's application rate returns to
        // 1.0, and the list shows 1.00 again.
        View reset = row(values, 1).findViewById(R.id.holder_advanced_reset);
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        AppTests.clickDialogButton(R.string.zone_advanced_reset);
        AppTests.waitUntil("the values reset", () -> ApiServer.shared().landscape(landscapeId).optDouble("application_rate") == 1.0);
        AppTests.waitUntil("the list reloaded", () -> "1.00".equals(((TextView) row(values, 2).findViewById(R.id.holder_advanced_value)).getText().toString()));
    }

    @Test
    public void programRowOfAConnectedTimerTakesANewDurationToTheServer() {
        AppTests.freshInstall();
        // A plain timer with a MAC address and four stations, but only zone 1 defined, signed up
        // with that user.
        Timer timer = new Timer();
        timer.setName("Back yard");
        timer.setAddress(new TimerAddress());
        timer.setMacAddress("a1b2c3d4e5f6");
        timer.setStationCount(4);
        timer.addZone(new Zone(1, "Lawn"));
        AppTests.signUp("rows@example.com", timer);
        Program program = new Program();
        program.setName("Morning");
        program.setEnabled(true);
        program.setActiveA(true);
        program.addStartTime(new DateTime().withTime(6, 0, 0, 0));
        // The program runs zone 1 for 10 and starts at 6:00. It is created through the Model, and
        // the callback's flag is awaited.
        program.addRunTime(new ZoneDurationItem(Model.getInstance().getActiveTimer().getZone(1), 10));
        boolean[] done = new boolean[1];
        Model.getInstance().createProgram(program, (success, error) -> done[0] = success);
        AppTests.waitUntil("program created", () -> done[0]);
        String deviceId = Model.getInstance().getActiveTimerId();

        // The "zone station" extra opens zone 1 directly, without going through Home.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoneDetailActivity.class).putExtra("zone station", 1);
        ZoneDetailActivity detail = Robolectric.buildActivity(ZoneDetailActivity.class, intent).setup().get();
        RecyclerView list = detail.findViewById(R.id.zone_detail_recycler);
        // The list has 4 rows, and the program row is at position 2.
        assertEquals(4, list.getAdapter().getItemCount());
        View programRow = row(list, 2);
        assertEquals("Morning", ((TextView) programRow.findViewById(R.id.view_zone_detail_program_name)).getText().toString());
        assertEquals(detail.getString(R.string.zone_detail_duration, 10, 1),
                ((TextView) programRow.findViewById(R.id.view_zone_detail_program_duration)).getText().toString());

        programRow.performClick();
        ShadowLooper.idleMainLooper();
        // Seek-bar progress 14 is sent as run_time 15, one more than the progress. The row then
        // shows 15 as well.
        Views.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class).setProgress(14);
        AppTests.clickDialogButton(R.string.done);
        AppTests.waitUntil("the new duration on the server", () -> ApiServer.shared().programsOf(deviceId).get(0)
                .optJSONArray("run_times").optJSONObject(0).optInt("run_time") == 15);
        AppTests.waitUntil("the row updated", () -> detail.getString(R.string.zone_detail_duration, 15, 1)
                .equals(((TextView) row(list, 2).findViewById(R.id.view_zone_detail_program_duration)).getText().toString()));
    }

    static final class Views {
        /**
         * A depth-first, pre-order search: it returns the root when it matches, otherwise the
         * first match among the children in child order, or null if there is none.
         */
        static <T extends View> T first(View root, Class<T> type) {
            if (type.isInstance(root)) {
                return type.cast(root);
            }
            if (root instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) root;
                for (int i = 0; i < group.getChildCount(); i++) {
                    T found = first(group.getChildAt(i), type);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
