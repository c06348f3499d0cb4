package com.mivirel.orbitsmarthome.remote;

import static com.mivirel.orbitsmarthome.remote.ConnectedTimers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.TimerStatus;
import com.mivirel.stubs.api.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteWateringTest {

    @Before
    public void slowStations() {
        // One-minute stations keep the run on zone 2 long enough to be checked, instead of ending
        // it first.
        ApiServer.shared().setStationMillis(60000);
    }

    @After
    public void usualStations() {
        ApiServer.shared().setStationMillis(1000);
    }

    @Test
    public void lineUpPlaysOnTheTimerAndStops() {
        HomeActivity home = home("remote@example.com", "Lawn", "Roses", "Beds");
        ApiServer server = ApiServer.shared();
        home.showRemoteFragment();
        // The remote is shown under the tag "remote", and `shown` returns null once it has closed.
        RemoteFragment remote = shown(home, "remote");

        // zone 2 for 5 minutes, then zone 1 for the default 10
        click(home.findViewById(2));
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.time_slider_seek_bar)).setProgress(4);
        // Slider progress 4 shows up as 5 minutes in the command checked below.
        AppTests.clickDialogButton(R.string.done);
        // Zone 1 keeps the slider's starting value, which becomes the 10 minutes in the command.
        click(home.findViewById(1));
        AppTests.clickDialogButton(R.string.done);
        RecyclerView lineup = remote.getView().findViewById(R.id.remote_lineup_recycler);
        // The line-up lists zones in the order they were added.
        assertEquals("[Roses, Lawn]", texts(lineup, R.id.view_remote_zone_name).toString());

        View bar = remote.getView().findViewById(R.id.remote_tab_bar);
        // Taps the bottom centre of the tab bar, 2 px above its edge, which plays the line-up here
        // and stops the run on the second tap.
        tap(bar, bar.getWidth() / 2f, bar.getHeight() - 2);
        AppTests.waitUntil("the run started on the timer", () -> serverTimer().optJSONObject("status").has("watering_status"));
        JSONObject command = sent(server, "change_mode").get(0);
        // The command lists the stations in line-up order, with minutes as `run_time`.
        assertEquals("[{\"station\":2,\"run_time\":5},{\"station\":1,\"run_time\":10}]", command.optJSONArray("stations").toString());
        // the timer's answer closes the remote; the model follows the run
        AppTests.waitUntil("the remote closed", () -> shown(home, "remote") == null
                && timer().getTimerStatus().getCurrentStation() == 2);
        assertEquals(TimerStatus.RUN_MODE_MANUAL, timer().getTimerStatus().getRunMode());

        // Reopening the remote while the run is active still shows the same line-up.
        home.showRemoteFragment();
        remote = shown(home, "remote");
        lineup = remote.getView().findViewById(R.id.remote_lineup_recycler);
        assertEquals("[Roses, Lawn]", texts(lineup, R.id.view_remote_zone_name).toString());
        bar = remote.getView().findViewById(R.id.remote_tab_bar);
        tap(bar, bar.getWidth() / 2f, bar.getHeight() - 2);
        AppTests.waitUntil("the timer stopped", () -> !serverTimer().optJSONObject("status").has("watering_status")
                && timer().getTimerStatus().getRunMode() == TimerStatus.RUN_MODE_AUTO);
        // The stop is sent as a second `change_mode` with an empty station list.
        assertEquals(0, sent(server, "change_mode").get(1).optJSONArray("stations").length());
        assertTrue(texts(lineup, R.id.view_remote_zone_name).isEmpty());
        assertNull(timer().getCurrentProgram());
    }

    @Test
    public void programPickerRunsASlotOrAll() {
        HomeActivity home = home("picker@example.com", "Lawn", "Roses", "Beds");
        // "Morning" is slot 0 with zone 1 for 3 minutes, and "Evening" is slot 1 with zone 3 for 4
        // minutes, then zone 2 for 2.
        program("Morning", 0, 1, 3);
        Program evening = program("Evening", 1, 3, 4, 2, 2);
        home.showRemoteFragment();
        menu(shown(home, "remote"), R.id.remote_toolbar, R.id.action_remote_programs);
        clickInDialog("Evening");
        AppTests.waitUntil("program B running", () -> "b".equals(serverTimer().optJSONObject("status")
                .optJSONObject("watering_status").optString("program")) && timer().getCurrentProgram() == evening);
        // The timer reports zone 2 as running while the test waits.
        assertEquals(2, timer().getTimerStatus().getCurrentStation());
        AppTests.waitUntil("the remote closed", () -> shown(home, "remote") == null);

        home.showRemoteFragment();
        menu(shown(home, "remote"), R.id.remote_toolbar, R.id.action_remote_programs);
        clickInDialog(home.getString(R.string.remote_all));
        AppTests.waitUntil("all programs running", () -> "a".equals(serverTimer().optJSONObject("status")
                .optJSONObject("watering_status").optString("program")));
        List<JSONObject> modes = sent(ApiServer.shared(), "change_mode");
        // The picker sends "b" for the slot it chose and "all" for All.
        assertEquals("b", modes.get(0).optString("program"));
        assertEquals("all", modes.get(1).optString("program"));
        Model.getInstance().stopWatering();
        AppTests.waitUntil("the timer stopped", () -> !serverTimer().optJSONObject("status").has("watering_status"));
    }
}
