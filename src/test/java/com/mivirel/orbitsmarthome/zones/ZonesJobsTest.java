/*
 * Drives the Zones tab under Robolectric against the ApiServer stub. zonesTab prepares an account
 * and opens the tab. row and cell lay the grid out so that view holders exist, and serverZones and
 * stations read what the server stored. One test walks the grid, setup mode's add and remove taps
 * and the zone detail screen; the other checks how a smart zone in a custom program sets the tab
 * badge and the cell warning.
 */
package com.mivirel.orbitsmarthome.zones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.koushikdutta.ion.Ion;
import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.home.HomeActivityTest;
import com.mivirel.orbitsmarthome.home.HomeTabBar;
import com.mivirel.orbitsmarthome.model.LiteProgram;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.remote.ConnectedTimers;
import com.mivirel.orbitsmarthome.shared.views.CellView;
import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;
import com.mivirel.orbitsmarthome.zones.detail.ZoneDetailActivity;
import com.mivirel.stubs.api.ApiServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZonesJobsTest {

    /** A user with a lite timer of 4 stations, zones 1 (with a photo) and 2, and its lite program; the app started on the Zones tab. */
    static HomeActivity zonesTab(String email) {
        AppTests.freshInstall();
        // Ion decodes its cached files through a file descriptor that JDK 17 keeps closed to Robolectric
        // (no --add-opens java.base/java.io); uncached, with a photo over Ion's 1 MB snapshot size, each load
        // reads the server's reply.
        Ion.getDefault(RuntimeEnvironment.getApplication()).configure().getResponseCache().setCaching(false);
        LiteTimer timer = new LiteTimer();
        timer.setName("Front yard");
        timer.setAddress(new TimerAddress());
        timer.setStationCount(4);
        Zone lawn = new Zone(1, "Lawn");
        Bitmap photo = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        lawn.setImage(photo);
        timer.addZone(lawn);
        timer.addZone(new Zone(2, "Beds"));
        AppTests.signUp(email, timer);
        // A one-element array lets the callback lambda set a flag that the polling lambda can
        // read; a failed creation leaves it false, so the wait cannot pass.
        boolean[] done = new boolean[1];
        Model.getInstance().createProgram(new LiteProgram(), (success, error) -> done[0] = success);
        AppTests.waitUntil("lite program created", () -> done[0]);
        // The app is started again through the splash screen only after the account, timer and
        // program all exist.
        AppTests.coldStart();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        HomeActivity home = AppTests.homeReloaded(splash).get();
        home.onButtonClicked(HomeTabBar.BUTTON_ZONES);
        // The tab's views appear asynchronously, so the test waits for the grid instead of looking
        // it up at once.
        AppTests.waitUntil("the zones tab", () -> home.findViewById(R.id.zones_recycler) != null);
        return home;
    }

    /** The row at this position of a list, laid out on a phone-sized screen. */
    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, and
        // itemView would then throw; measuring and laying out at 1080 × 4000 before each lookup
        // binds every row of these short grids and picks up adapter changes.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View cell(RecyclerView grid, int position, int id) {
        return row(grid, position).findViewById(id);
    }

    static JSONArray serverZones(String deviceId) {
        return ApiServer.shared().device(deviceId).optJSONArray("zones");
    }

    static String stations(String deviceId) {
        StringBuilder s = new StringBuilder();
        JSONArray zones = serverZones(deviceId);
        for (int i = 0; i < zones.length(); i++) {
            // Station numbers are joined without separators, so stations 1, 2 and 3 give "123";
            // this holds while every station is a single digit, as on a four-station timer.
            s.append(zones.optJSONObject(i).optInt("station"));
        }
        return s.toString();
    }

    @Test
    public void zonesTabShowsTheGridAndSetupModeAddsAndRemovesZones() {
        HomeActivity home = zonesTab("grid@example.com");
        String deviceId = Model.getInstance().getActiveTimerId();
        RecyclerView grid = home.findViewById(R.id.zones_recycler);
        // Two zones give three grid items; in setup mode the four stations give five.
        assertEquals(3, grid.getAdapter().getItemCount());
        CellView lawn = (CellView) cell(grid, 0, R.id.view_holder_zone_cell);
        assertEquals("1", lawn.getContentText());
        assertEquals("Lawn", lawn.getLabelText());
        assertEquals("Beds", ((CellView) cell(grid, 1, R.id.view_holder_zone_cell)).getLabelText());
        // The photo comes back from the server asynchronously, so the test polls for it.
        AppTests.waitUntil("the zone photo from the server", lawn::hasContentImageBackground);
        assertEquals(View.INVISIBLE, cell(grid, 0, R.id.view_holder_zone_setup_warning).getVisibility());
        Zone smartLite = Model.getInstance().getActiveTimer().getZone(1);
        smartLite.setSmart(true);
        // A smart zone with only the lite program is not over-watering; the second test needs a
        // custom program for that.
        assertFalse(smartLite.isOverWatering());

        Toolbar toolbar = home.findViewById(R.id.zones_toolbar);
        // performIdentifierAction returns true only when the menu item is handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_zones_setup, 0));
        assertEquals(5, grid.getAdapter().getItemCount());
        // The program id is kept so that the wait below can tell when the program has been
        // rebuilt.
        String program = HomeActivityTest.program().getProgramId();
        // In setup mode position 2 is station 3, which is not yet a zone, so this tap adds it.
        cell(grid, 2, R.id.view_holder_zone_setup_cell).performClick();
        // the app's reply, which ends in a rebuilt program, lands before the next tap
        AppTests.waitUntil("zone 3 saved", () -> stations(deviceId).equals("123") && HomeActivityTest.program() != null
                && !program.equals(HomeActivityTest.program().getProgramId()));
        // Position 1 is station 2, an existing zone, so this tap removes it and the server keeps 1
        // and 3.
        cell(grid, 1, R.id.view_holder_zone_setup_cell).performClick();
        AppTests.waitUntil("zone 2 removed on the server", () -> stations(deviceId).equals("13"));
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_zones_done, 0));
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("3", ((CellView) cell(grid, 1, R.id.view_holder_zone_cell)).getContentText());

        cell(grid, 1, R.id.view_holder_zone_cell).performClick();
        ZoneDetailActivity detail = AppTests.next(home, ZoneDetailActivity.class);
        // The detail screen gets the tapped station through the "zone station" extra; 0 would mean
        // the extra is missing.
        assertEquals(3, detail.getIntent().getIntExtra("zone station", 0));
    }

    @Test
    public void smartZoneInAnEnabledCustomProgramWarnsOnItsCellAndTheZonesTab() {
        HomeActivity home = ConnectedTimers.home("over@example.com", "Lawn", "Beds");
        HomeTabBar tabBar = home.findViewById(R.id.home_tab_bar);
        ConnectedTimers.timer().getZone(1).setSmart(true);
        ConnectedTimers.program("Beds only", 0, 2, 10);
        // The tab bar's private badge flags are read by reflection; entry 3 stays false while the
        // only custom program is the one named for Beds.
        assertFalse(((boolean[]) ReflectionHelpers.getField(tabBar, "mBadgeArray"))[3]);

        ConnectedTimers.program("Lawn too", 1, 1, 10, 2, 5);
        assertTrue(ConnectedTimers.timer().getZone(1).isOverWatering());
        // Zone 2 is in the same program but is not smart, so only zone 1 over-waters.
        assertFalse(ConnectedTimers.timer().getZone(2).isOverWatering());
        assertTrue(((boolean[]) ReflectionHelpers.getField(tabBar, "mBadgeArray"))[3]);
        // A new HomeActivity builds its Zones tab after both programs exist.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        again.onButtonClicked(HomeTabBar.BUTTON_ZONES);
        AppTests.waitUntil("the zones tab", () -> again.findViewById(R.id.zones_recycler) != null);
        RecyclerView grid = again.findViewById(R.id.zones_recycler);
        assertEquals(View.VISIBLE, cell(grid, 0, R.id.view_holder_zone_setup_warning).getVisibility());
        assertEquals(View.INVISIBLE, cell(grid, 1, R.id.view_holder_zone_setup_warning).getVisibility());
    }
}
