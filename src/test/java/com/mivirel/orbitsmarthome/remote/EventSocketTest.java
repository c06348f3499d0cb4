package com.mivirel.orbitsmarthome.remote;

import static com.mivirel.orbitsmarthome.remote.ConnectedTimers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.TimerStatus;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi;
import com.mivirel.orbitsmarthome.timer.TimerDevicesFragment;
import com.mivirel.stubs.api.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class EventSocketTest {

    @Before
    public void slowStations() {
        // With one-minute stations, a run stays on each zone until the test skips it, instead of
        // finishing while the test is still checking.
        ApiServer.shared().setStationMillis(60000);
    }

    @After
    public void usualStations() {
        ApiServer.shared().setStationMillis(1000);
    }

    @Test
    public void commandsGoOutAndTimerEventsUpdateModelAndScreen() {
        HomeActivity home = home("socket@example.com", "Lawn", "Roses");
        ApiServer server = ApiServer.shared();
        // The first `app_connection` message identifies the app by app id and carries the user's
        // API key.
        JSONObject hello = sent(server, "app_connection").get(0);
        assertEquals(Model.getAppId(), hello.optString("orbit_app_id"));
        assertEquals(apiKey(), hello.optString("orbit_api_key"));
        // Pings have no device or key, yet `sent` still counts them.
        assertFalse(sent(server, "ping").isEmpty());
        TimerDevicesFragment slots = host(home, TimerDevicesFragment.newInstance(), "timer");
        TextView status = slots.getView().findViewById(R.id.timer_devices_status);
        String id = timer().getId();
        boolean[] completed = new boolean[1];
        // The watcher latches `completed` once any event reports the run as done, and later events
        // cannot clear it.
        Model.getInstance().addWateringEventWatcher((device, done) -> completed[0] |= done);

        Model.getInstance().sendTimerModeChanged(id, "off");
        // The wait needs both the model's run mode and the status text on the hosted timer screen,
        // so a model update alone does not pass.
        AppTests.waitUntil("mode off", () -> timer().getTimerStatus().getRunMode() == TimerStatus.RUN_MODE_OFF
                && status.getText().toString().equals(home.getString(R.string.device_status_off)));
        assertEquals("off", serverTimer().optJSONObject("status").optString("run_mode"));

        Model.getInstance().sendRainDelay(24);
        AppTests.waitUntil("rain delay", () -> timer().getTimerStatus().getRainDelay() == 24);
        assertEquals(24, serverTimer().optJSONObject("status").optInt("rain_delay"));

        // Zone 1 runs for 5 minutes, then zone 2 for 7, and with one-minute stations both stay
        // running until they are skipped.
        Model.getInstance().startManualZones(Arrays.asList(new ZoneDurationItem(timer().getZone(1), 5),
                new ZoneDurationItem(timer().getZone(2), 7)));
        AppTests.waitUntil("zone 1 running", () -> timer().getTimerStatus().getCurrentStation() == 1
                && status.getText().toString().equals(home.getString(R.string.device_status_manual)));
        // Skipping moves the run to the next queued zone, and the status then reports zone 2's
        // full 7 minutes.
        Model.getInstance().skipCurrentZone();
        AppTests.waitUntil("zone 2 running", () -> timer().getTimerStatus().getCurrentStation() == 2);
        assertEquals(7, timer().getTimerStatus().getRunTime());
        // Skipping the last zone ends the run.
        Model.getInstance().skipCurrentZone();
        // the run ends: the mode goes back and the timers are reloaded, the connected one kept
        AppTests.waitUntil("run complete", () -> completed[0]);
        assertEquals(TimerStatus.RUN_MODE_OFF, timer().getTimerStatus().getRunMode());
        assertNull(timer().getCurrentProgram());
        // The timer reload after the run must leave the same timer active.
        assertEquals(id, Model.getInstance().getActiveTimerId());

        server.deviceOnline(timer().getMacAddress(), false);
        AppTests.waitUntil("offline", () -> !timer().isConnected());
        server.deviceOnline(timer().getMacAddress(), true);
        AppTests.waitUntil("online", () -> timer().isConnected());
    }

    @Test
    public void programChangesFromAnotherPhoneReachTheModelAndTheOpenEditor() throws Exception {
        HomeActivity home = home("changes@example.com", "Lawn", "Roses");
        // "Evening" goes into slot 0 with zone 1 for 5 minutes.
        Program evening = program("Evening", 0, 1, 5);
        TimerDevicesFragment slots = host(home, TimerDevicesFragment.newInstance(), "timer");
        RecyclerView slotList = slots.getView().findViewById(R.id.timer_devices_slots_recycler);

        // A rename made through REST by another client must reach the program object and also the
        // first row of the open slot list.
        otherPhone("PUT", "/sprinkler_timer_programs/" + evening.getProgramId(), new JSONObject()
                .put("sprinkler_timer_program", new JSONObject().put("name", "Dusk")));
        AppTests.waitUntil("the rename", () -> "Dusk".equals(evening.getName())
                && "Dusk".equals(texts(slotList, R.id.holder_timer_devices_name).get(0)));

        // Tapping the slot row offers Edit, which opens the program editor under the tag
        // "program".
        click(slotList.getChildAt(0));
        AppTests.clickDialogButton(R.string.edit);
        // a change to another program does not silence the editor
        JSONObject other = otherPhone("POST", "/sprinkler_timer_programs", new JSONObject()
                .put("sprinkler_timer_program", new JSONObject().put("device_id", timer().getId()).put("name", "Other")));
        AppTests.waitUntil("the other program", () -> timer().getProgram(other.optString("id")) != null);
        otherPhone("PUT", "/sprinkler_timer_programs/" + evening.getProgramId(), new JSONObject()
                .put("sprinkler_timer_program", new JSONObject().put("budget", 80)));
        // A budget change to the program being edited brings up the update prompt.
        AppTests.waitUntil("the update prompt", () -> ShadowDialog.getLatestDialog() != null
                && home.getString(R.string.program_update_dialog_title).equals(dialogText(R.id.orbit_dialog_title)));
        // Choosing Exit on the prompt closes the editor fragment.
        AppTests.clickDialogButton(R.string.program_exit);
        AppTests.waitUntil("the editor closed", () -> shown(home, "program") == null);

        // Deleting the program on the server must empty slot 0 and remove the program from the
        // timer.
        otherPhone("DELETE", "/sprinkler_timer_programs/" + evening.getProgramId(), null);
        AppTests.waitUntil("slot A emptied", () -> timer().getActiveProgram(0) == null);
        assertNull(timer().getProgram(evening.getProgramId()));
    }

    @Test
    public void bluetoothWateringFramesBecomeEvents() throws Exception {
        home("ble@example.com", "Lawn", "Roses");
        String id = timer().getId();
        OrbitPbApi.OrbitPbApi_Message running = BluetoothModel.newMessageBuilder().setWateringStatus(
                OrbitPbApi.OrbitPbApi_WateringStatus.newBuilder()
                        .setStatus(OrbitPbApi.OrbitPbApi_WateringStatus.Status.wateringInProgress)
                        .setCurrentStationId(1).setCurrentTimeRemainingSec(90)).build();
        JSONObject progress = new JSONObject(BluetoothModel.convertPbMessageToEventJSON(id, running));
        assertEquals("watering_in_progress_notification", progress.optString("event"));
        // The frame's station id 1 comes out as `current_station` 2, so frame ids are one lower
        // than the event's station numbers.
        assertEquals(2, progress.optInt("current_station"));
        // The remaining seconds in the frame become `run_time` unchanged.
        assertEquals(90, progress.optInt("run_time"));

        // Gives the timer a current program, so the completion event has something to clear.
        timer().setManualProgram(-1, Arrays.asList(new ZoneDurationItem(new Zone(2, "Roses"), 5)));
        OrbitPbApi.OrbitPbApi_Message complete = BluetoothModel.newMessageBuilder().setWateringStatus(
                OrbitPbApi.OrbitPbApi_WateringStatus.newBuilder()
                        .setStatus(OrbitPbApi.OrbitPbApi_WateringStatus.Status.wateringComplete)).build();
        String event = BluetoothModel.convertPbMessageToEventJSON(id, complete);
        assertEquals("watering_complete", new JSONObject(event).optString("event"));
        // The event is handled directly, so the assertion that follows needs no wait.
        Model.getInstance().handleSocketEvent(event);
        assertNull(timer().getCurrentProgram());
    }
}
