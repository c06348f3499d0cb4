/*
 * Drives the Devices settings screen from start to end under Robolectric, with a tall screen
 * qualifier. The single test first adds a second timer through Model. It then checks, in order:
 * the order of the device list, the floating action menu with its dim layer, the pairing intent,
 * the selection-mode toggle, and the map with one marker per timer. Last, it checks that both a
 * map info window and a list row open the edit screen for the right timer. Every step works on the
 * one HomeActivity and relies on the fragment that the step before it left under the "settings"
 * tag.
 */
package com.mivirel.orbitsmarthome.settings.devices;

import static com.mivirel.orbitsmarthome.remote.ConnectedTimers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DeviceListAndMapTest {

    @Test
    public void listMenusAndMapLeadToTheTimers() {
        // The home screen already holds one timer, which the list below shows as Back yard, so the
        // timer created here becomes the second one.
        HomeActivity home = home("devices@example.com", "Lawn");
        Timer front = new Timer();
        front.setName("Front yard");
        front.setAddress(new TimerAddress());
        front.getAddress().setPostalCode("84043");
        front.setMacAddress("d0e1f2a3b4c5");
        // A one-element array lets the callback lambda write the result, because a lambda can only
        // capture effectively final locals.
        boolean[] done = new boolean[1];
        Model.getInstance().createTimer(front, (success, error) -> done[0] = success);
        AppTests.waitUntil("second timer", () -> done[0]);
        // The asserts further down compare marker tags, latitude and edit-screen ids with front,
        // so the timer is read back from the model at index 1, after the one that already existed.
        front = Model.getInstance().getAllTimers().get(1);

        home.showSettingsFragment(DevicesFragment.newInstance());
        DevicesFragment devices = shown(home, "settings");
        RecyclerView rows = devices.getView().findViewById(R.id.devices_recycler);
        // Only the first two rows are checked, so any rows after them do not affect this assert.
        assertEquals("[Name: Back yard, Name: Front yard]", texts(rows, R.id.device_name).subList(0, 2).toString());

        // the floating menu opens over a dimmed list; tapping the dim closes it
        FloatingActionsMenu fab = devices.getView().findViewById(R.id.devices_fab);
        fab.expand();
        View dim = devices.getView().findViewById(R.id.fab_background_layout);
        assertEquals(View.VISIBLE, dim.getVisibility());
        click(dim);
        assertEquals(View.GONE, dim.getVisibility());
        // Adding a device must launch OnboardingActivity with the boolean extra "new timer" set to
        // true; Robolectric records the launch instead of running it.
        click(devices.getView().findViewById(R.id.add_device_normal));
        Intent pairing = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), pairing.getComponent().getClassName());
        assertTrue(pairing.getBooleanExtra("new timer", false));

        // Selection mode hides the floating menu, and a second toggle brings it back, so the two
        // asserts rely on this exact order.
        menu(devices, R.id.settings_devices_toolbar, R.id.item_toggle_selection_mode);
        assertEquals(View.GONE, fab.getVisibility());
        menu(devices, R.id.settings_devices_toolbar, R.id.item_toggle_selection_mode);
        assertEquals(View.VISIBLE, fab.getVisibility());
        Toolbar toolbar = devices.getView().findViewById(R.id.settings_devices_toolbar);
        assertEquals(home.getString(R.string.menu_map_all), toolbar.getMenu().findItem(R.id.item_map_all).getTitle().toString());

        // The map replaces the list under the same "settings" tag, which is why shown() is cast to
        // DevicesMapFragment.
        menu(devices, R.id.settings_devices_toolbar, R.id.item_map_all);
        MapView mapView = ((DevicesMapFragment) shown(home, "settings")).getView().findViewById(R.id.devices_map);
        GoogleMap[] googleMap = new GoogleMap[1];
        // googleMap[0] is read on the very next line without any wait, so this callback must
        // already have run by then; otherwise the next line throws NullPointerException.
        mapView.getMapAsync(m -> googleMap[0] = m);
        List<Marker> markers = googleMap[0].getMarkers();
        assertEquals(2, markers.size());
        // The test expects markers in the same order as getAllTimers, so index 1 is front, and its
        // tag holds the timer id.
        Marker marker = markers.get(1);
        assertEquals(front.getId(), marker.getTag());
        assertEquals(front.getLat(), marker.getPosition().latitude, 1e-9);
        marker.showInfoWindow();
        // The info window is taken to be the last child that was added to the MapView.
        View window = mapView.getChildAt(mapView.getChildCount() - 1);
        assertEquals("Front yard", ((TextView) window.findViewById(R.id.info_window_device_name)).getText().toString());
        click(window);
        assertEquals(front.getId(), ((DevicesEditFragment) shown(home, "settings")).getTimerId());

        // The two back presses pop the edit screen and then the map, which leaves the device list
        // shown again.
        home.onBackPressed();
        home.onBackPressed();
        click(((DevicesFragment) shown(home, "settings")).getView().findViewById(R.id.device_row_selectable_container));
        // The first selectable row belongs to timer(), the timer the home screen started with, not
        // to front.
        assertEquals(timer().getId(), ((DevicesEditFragment) shown(home, "settings")).getTimerId());
    }
}
