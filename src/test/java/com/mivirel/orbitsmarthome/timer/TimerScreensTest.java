/*
 * Covers the timer tab: the program slot list, the saved-programs list, and smart watering. Each
 * test checks both the screen and what ApiServer stored for the timer. The set-up and UI helpers
 * come from ConnectedTimers. swipe, defined here, fakes a drag with raw MotionEvents so that a
 * row's hidden actions can be reached.
 */
package com.mivirel.orbitsmarthome.timer;

import static com.mivirel.orbitsmarthome.remote.ConnectedTimers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.stubs.api.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class TimerScreensTest {

    @Test
    public void slotsTakeAPickedProgramAndSwitchOff() {
        HomeActivity home = home("slots@example.com", "Lawn", "Roses", "Beds");
        // The asserts below show that Evening starts in slot A and Morning in no slot.
        Program morning = program("Morning", -1, 1, 5);
        Program evening = program("Evening", 0, 2, 5);
        TimerDevicesFragment slots = host(home, TimerDevicesFragment.newInstance(), "timer");
        RecyclerView slotList = slots.getView().findViewById(R.id.timer_devices_slots_recycler);
        // With these two programs, the warning names zones 1 and 3 as unused.
        assertEquals(home.getString(R.string.timer_devices_unused_zones, "1, 3"),
                ((TextView) slots.getView().findViewById(R.id.timer_devices_warning_text)).getText().toString());

        // Morning replaces Evening in slot A, then slot A is switched off
        click(slotList.getChildAt(0));
        // Replacing a slot takes two dialogs: first the Replace button, then the program picked by
        // name.
        AppTests.clickDialogButton(R.string.replace);
        clickInDialog("Morning");
        // The check uses ==, so the model must hold the very Morning object created above in slot
        // A, not a copy.
        AppTests.waitUntil("Morning in slot A", () -> timer().getActiveProgram(0) == morning);
        assertFalse(evening.isActiveA());
        // On the server, the first program now carries "program" = "a" and is enabled. The second
        // has lost its "program" key, which means Evening left the slot.
        List<JSONObject> stored = ApiServer.shared().programsOf(timer().getId());
        assertEquals("a", stored.get(0).optString("program"));
        assertTrue(stored.get(0).optBoolean("enabled"));
        assertFalse(stored.get(1).has("program"));
        // There are four rows: slot A with Morning, two empty slots, and the row for other
        // programs.
        assertEquals("[Morning, , , " + home.getString(R.string.timer_devices_other_programs) + "]",
                texts(slotList, R.id.holder_timer_devices_name).toString());

        click(slotList.getChildAt(0).findViewById(R.id.holder_timer_devices_switch));
        AppTests.waitUntil("slot A off", () -> !morning.isEnabled());
        assertFalse(ApiServer.shared().programsOf(timer().getId()).get(0).optBoolean("enabled"));
        // The row is fetched again from the list, not kept from before the click, so the switch
        // checked is the one currently bound.
        assertFalse(((Switch) slotList.getChildAt(0).findViewById(R.id.holder_timer_devices_switch)).isChecked());
    }

    @Test
    public void savedProgramsSwipeToDuplicateAndDelete() {
        HomeActivity home = home("saved@example.com", "Lawn", "Roses");
        program("Morning", -1, 1, 5);
        program("Evening", 0, 2, 5);
        TimerDevicesFragment slots = host(home, TimerDevicesFragment.newInstance(), "timer");
        // Child 3 is the row for other programs, which opens the saved-programs screen.
        click(((RecyclerView) slots.getView().findViewById(R.id.timer_devices_slots_recycler)).getChildAt(3));
        SavedProgramsFragment saved = shown(home, "saved programs");
        RecyclerView list = saved.getView().findViewById(R.id.saved_programs_recycler);
        // Evening is listed before Morning.
        assertEquals("[Evening, Morning]", texts(list, R.id.timer_program_saved_title).toString());

        // Swiping child 1, Morning, reveals its duplicate action; saving the copy closes the
        // "program" screen.
        swipe(list.getChildAt(1));
        click(list.getChildAt(1).findViewById(R.id.timer_program_saved_duplicate));
        menu(shown(home, "program"), R.id.program_toolbar, R.id.action_program_save);
        AppTests.waitUntil("the copy saved", () -> shown(home, "program") == null);
        List<JSONObject> stored = ApiServer.shared().programsOf(timer().getId());
        // The copy is added as the third stored program. It keeps the name Morning, is not
        // enabled, and has no slot.
        assertEquals(3, stored.size());
        assertEquals("Morning", stored.get(2).optString("name"));
        assertFalse(stored.get(2).optBoolean("enabled"));
        assertFalse(stored.get(2).has("program"));
        assertEquals(3, texts(list, R.id.timer_program_saved_title).size());

        // Child 0 is Evening, and deleting it needs a confirm in a dialog.
        swipe(list.getChildAt(0));
        click(list.getChildAt(0).findViewById(R.id.timer_program_saved_delete));
        AppTests.clickDialogButton(R.string.delete);
        AppTests.waitUntil("Evening deleted", () -> ApiServer.shared().programsOf(timer().getId()).size() == 2);
        // The list ends with the original Morning and its copy, which share the same title.
        AppTests.waitUntil("the list follows", () -> texts(list, R.id.timer_program_saved_title).toString().equals("[Morning, Morning]"));
    }

    @Test
    public void smartWateringSetsStartTimeAndZonesAndSavesTheTimer() {
        HomeActivity home = home("smart@example.com", "Lawn", "Roses");
        TimerDevicesFragment slots = host(home, TimerDevicesFragment.newInstance(), "timer");
        click(slots.getView().findViewById(R.id.timer_devices_smart_cell));
        RecyclerView rows = home.findViewById(R.id.optimize_smart_watering_recycler);
        click(rows.findViewById(R.id.smart_watering_suggested_start_time));
        // The picked 5:15 must reach the server as "05:15".
        pickTime(5, 15);
        // The switch in child 2 makes zone 2 smart. On the server that is index 1 of the zones
        // array, while index 0 stays off.
        click(rows.getChildAt(2).findViewById(R.id.smart_watering_zone_switch));
        assertTrue(timer().getZone(2).isSmart());

        // The view is kept so the test can detect a redraw: a different instance after saving
        // shows the tabs were rebuilt.
        View homePage = home.findViewById(R.id.no_programs_message);
        // Going back from the smart-watering screen is what triggers the save checked below.
        home.onBackPressed();
        // saved, then the programs reloaded and the tabs redrawn
        AppTests.waitUntil("the timer saved", () -> "05:15".equals(serverTimer().optString("suggested_start_time"))
                && home.findViewById(R.id.no_programs_message) != homePage);
        assertTrue(serverTimer().optJSONArray("zones").optJSONObject(1).optBoolean("smart_watering_enabled"));
        assertFalse(serverTimer().optJSONArray("zones").optJSONObject(0).optBoolean("smart_watering_enabled"));
        assertEquals("auto", serverTimer().optString("water_sense_mode"));
    }

    /** Drags the row's surface to the left, uncovering its actions. */
    static void swipe(View row) {
        // The touch goes down 10px in from the right edge, halfway down the row.
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() - 10, y, 0));
        // Ten moves, 10ms apart and 40px each, drag the touch 400px to the left over 100ms.
        for (int i = 1; i <= 10; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, row.getWidth() - 10 - i * 40, y, 0));
        }
        // The release at width - 410 matches the last move, so the gesture ends 400px from where
        // it started.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, row.getWidth() - 410, y, 0));
        // Advancing the looper clock by 500ms gives the row time to settle before its actions are
        // clicked.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
