/*
 * Builds, edits, discards, saves and deletes watering programs in the program editor, which is
 * opened from the timer's slot list on the home screen, and checks what the stub server stores.
 * The statically imported helpers set up a signed-in user with named zones, host fragments, tap
 * views, and read or answer dialogs. The editor is found by its "program" tag, and closing is
 * awaited by that tag disappearing. The tall screen setting is there so the editor's rows and days
 * can be reached as laid-out children.
 */
package com.mivirel.orbitsmarthome.program;

import static com.mivirel.orbitsmarthome.remote.ConnectedTimers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.timer.TimerDevicesFragment;
import com.mivirel.stubs.api.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * A tall screen lets the recycler lay out rows up to index 4 at once, so getChildAt can reach them
 * without scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ProgramEditorTest {

    @Test
    public void slotAGetsANewProgramBuiltInTheEditor() {
        HomeActivity home = home("editor@example.com", "Lawn", "Roses", "Beds");
        RecyclerView slots = host(home, TimerDevicesFragment.newInstance(), "timer").getView().findViewById(R.id.timer_devices_slots_recycler);
        // The first slot is empty, so clicking it opens a new program in the editor with no choice
        // dialog, unlike edit below.
        click(slots.getChildAt(0));
        ProgramFragment editor = shown(home, "program");
        RecyclerView rows = editor.getView().findViewById(R.id.program_recycler);
        // Saving an untouched program must be refused with the message saying everything is
        // incomplete.
        menu(editor, R.id.program_toolbar, R.id.action_program_save);
        assertEquals(home.getString(R.string.program_incomplete_all), dialogText(R.id.orbit_dialog_message));
        AppTests.clickDialogButton(R.string.okay);

        click(rows.findViewById(R.id.program_name_edit));
        typeInDialog("Front beds");
        click(rows.getChildAt(1));
        pickTime(6, 30);
        // zones come from the remote's line-up, handed over on back
        click(rows.getChildAt(3));
        // Station 3 and station 1 are picked in the remote, each confirmed with Done; the stored
        // run_times list them in station order anyway.
        click(home.findViewById(3));
        AppTests.clickDialogButton(R.string.done);
        click(home.findViewById(1));
        AppTests.clickDialogButton(R.string.done);
        home.onBackPressed();
        AppTests.waitUntil("the remote closed", () -> shown(home, "remote") == null);
        click(rows.getChildAt(4));
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.time_slider_seek_bar)).setProgress(14);
        AppTests.clickDialogButton(R.string.done);
        assertEquals("15 min", ((TextView) rows.getChildAt(4).findViewById(R.id.view_remote_zone_duration)).getText().toString());
        ViewGroup days = rows.findViewById(R.id.program_weekdays_cells);
        // Tapping day cells 1 and 4 must store frequency days [1,4].
        tap(days.getChildAt(1));
        tap(days.getChildAt(4));
        menu(editor, R.id.program_toolbar, R.id.action_program_save);
        AppTests.waitUntil("the editor closed", () -> shown(home, "program") == null);

        JSONObject stored = ApiServer.shared().programsOf(timer().getId()).get(0);
        assertEquals("Front beds", stored.optString("name"));
        // The first slot must store the program letter "a".
        assertEquals("a", stored.optString("program"));
        assertEquals("[\"06:30\"]", stored.optJSONArray("start_times").toString());
        assertEquals("[{\"station\":1,\"run_time\":10},{\"station\":3,\"run_time\":15}]", stored.optJSONArray("run_times").toString());
        assertEquals("[1,4]", stored.optJSONObject("frequency").optJSONArray("days").toString());
        assertTrue(stored.optBoolean("enabled"));
        // The slot list must pick up the saved name once the editor has closed.
        AppTests.waitUntil("the slot named", () -> texts(slots, R.id.holder_timer_devices_name).get(0).equals("Front beds"));
    }

    @Test
    public void editingDiscardsOrSavesThenDeletes() {
        HomeActivity home = home("edit@example.com", "Lawn", "Roses");
        program("Evening", 0, 1, 5);
        RecyclerView slots = host(home, TimerDevicesFragment.newInstance(), "timer").getView().findViewById(R.id.timer_devices_slots_recycler);
        ProgramFragment editor = edit(home, slots);
        click(editor.getView().findViewById(R.id.program_name_edit));
        typeInDialog("Late");
        ArrayList<View> close = new ArrayList<>();
        editor.getView().findViewById(R.id.program_toolbar).addTouchables(close);
        // The toolbar's close control is the ImageButton among its touchables; closing with a
        // changed name asks whether to discard.
        click(close.stream().filter(v -> v instanceof ImageButton).findFirst().get());
        AppTests.clickDialogButton(R.string.programs_discard);
        AppTests.waitUntil("the editor closed", () -> shown(home, "program") == null);
        // After discarding, the stored program still has its old name.
        assertEquals("Evening", timer().getActiveProgram(0).getName());

        editor = edit(home, slots);
        RecyclerView rows = editor.getView().findViewById(R.id.program_recycler);
        click(rows.findViewById(R.id.program_interval));
        View stepper = rows.findViewById(R.id.program_stepper);
        // A tap at three quarters of the stepper's width must give an interval of 2.
        tap(stepper, stepper.getWidth() * 0.75f, stepper.getHeight() / 2f);
        // the budget line starts 15dp into the slider
        View budget = rows.findViewById(R.id.program_watering_budget);
        // A tap at 16dp lands just past the start of the budget line and must store a budget of
        // 10.
        tap(budget, 16 * budget.getResources().getDisplayMetrics().density, budget.getHeight() / 2f);
        menu(editor, R.id.program_toolbar, R.id.action_program_save);
        AppTests.waitUntil("the editor closed", () -> shown(home, "program") == null);
        JSONObject stored = ApiServer.shared().programsOf(timer().getId()).get(0);
        assertEquals("interval", stored.optJSONObject("frequency").optString("type"));
        assertEquals(2, stored.optJSONObject("frequency").optInt("interval"));
        assertEquals(10, stored.optInt("budget"));

        menu(edit(home, slots), R.id.program_toolbar, R.id.action_program_delete);
        AppTests.clickDialogButton(R.string.delete);
        AppTests.waitUntil("the editor closed", () -> shown(home, "program") == null);
        // Deleting must clear the program both on the server and from slot 0 of the timer.
        assertTrue(ApiServer.shared().programsOf(timer().getId()).isEmpty());
        assertNull(timer().getActiveProgram(0));
    }

    @Test
    public void validationNamesWhatIsMissingAndOneFrequencyStaysOn() {
        HomeActivity home = home("rules@example.com", "Lawn");
        // Opens a blank editor directly, without going through a slot.
        home.showProgramFragment(false, null, -1);
        ProgramFragment editor = shown(home, "program");
        RecyclerView rows = editor.getView().findViewById(R.id.program_recycler);
        // nothing changed yet: closing asks nothing
        assertTrue(editor.isProgramValidated());

        click(rows.findViewById(R.id.program_name_edit));
        typeInDialog("Night");
        // With only a name, saving must still be refused, with the message for what is still
        // missing.
        assertMissing(editor, R.string.program_complete_name);
        // even days replace weekdays; turning the last frequency off falls back to weekdays
        click(rows.findViewById(R.id.program_even));
        assertFalse(((Switch) rows.findViewById(R.id.program_weekdays)).isChecked());
        assertMissing(editor, R.string.program_complete_name_type);
        click(rows.findViewById(R.id.program_even));
        assertTrue(((Switch) rows.findViewById(R.id.program_weekdays)).isChecked());
        assertFalse(((Switch) rows.findViewById(R.id.program_even)).isChecked());

        click(rows.getChildAt(1));
        pickTime(21, 0);
        tap(((ViewGroup) rows.findViewById(R.id.program_weekdays_cells)).getChildAt(6));
        // With name, time and a day set, a missing zone is what keeps saving refused, so nothing
        // reaches the server.
        assertMissing(editor, R.string.program_incomplete_zone);
        assertTrue(ApiServer.shared().programsOf(timer().getId()).isEmpty());
        // Once something has changed, the editor no longer reports itself as validated.
        assertFalse(editor.isProgramValidated());
    }

    /**
     * Presses save, expects the dialog text for the given string resource, and dismisses it with
     * Okay so the editor stays open.
     */
    private static void assertMissing(ProgramFragment editor, int message) {
        menu(editor, R.id.program_toolbar, R.id.action_program_save);
        assertEquals(editor.getString(message), dialogText(R.id.orbit_dialog_message));
        AppTests.clickDialogButton(R.string.okay);
    }

    /**
     * Clicking a filled slot asks what to do; choosing Edit must show the editor for that program.
     */
    private static ProgramFragment edit(HomeActivity home, RecyclerView slots) {
        click(slots.getChildAt(0));
        AppTests.clickDialogButton(R.string.edit);
        return shown(home, "program");
    }
}
