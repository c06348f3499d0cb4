/*
 * Represents a change of a timer's run mode (off, manual or auto), with an optional manual program
 * and per-station run times. Outbound events are built from arguments by setupEvent, which fills
 * the fields and writes the JSON body. Inbound events are parsed from JSON, and their stations are
 * resolved against the active timer's zones. Either way, getProtocolBufferMessage turns the fields
 * into a Bluetooth TimerMode message with program flags and zero-based station ids.
 */
package com.mivirel.orbitsmarthome.model.event;

import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimerModeChangedEvent extends TimerSocketEvent {
    private String mRunMode;
    /**
     * -1 means no manual program was given or recognized; 0 to 3 stand for a, b, c and all.
     */
    private int mManualProgram = -1;
    private List<ZoneDurationItem> mManualRunTimes;

    public TimerModeChangedEvent(String deviceId, String runMode, String manualProgram,
            List<ZoneDurationItem> runTimes) {
        super(SPRINKLER_TIMER_MODE_CHANGED_EVENT, deviceId);
        // The timestamp string is generated once here and written into the JSON body; the base
        // timestamp comes from a separate clock read in the base constructor.
        setupEvent(deviceId, runMode, manualProgram, runTimes, generateTimestamp());
    }

    public TimerModeChangedEvent(String deviceId, String runMode, String manualProgram,
            List<ZoneDurationItem> runTimes, String timestamp) {
        super(SPRINKLER_TIMER_MODE_CHANGED_EVENT, deviceId);
        setupEvent(deviceId, runMode, manualProgram, runTimes, timestamp);
        // Replaces the base constructor's current time so that getTimestamp matches the given
        // timestamp string.
        setTimestamp(new DateTime(timestamp));
    }

    public TimerModeChangedEvent(JSONObject json) {
        super(json);
        // A missing mode defaults to off; a missing program leaves -1, and missing stations give
        // an empty list.
        mRunMode = json.optString("mode","off");
        parseManualProgram(json.optString("program", null));
        parseRunTimes(json.optJSONArray("stations"));
    }

    private void setupEvent(String deviceId, String runMode, String manualProgram,
            List<ZoneDurationItem> runTimes, String timestamp) {
        mRunMode = runMode;
        // The caller's list is copied so later changes to it don't alter this event.
        mManualRunTimes = (runTimes == null) ? new ArrayList<ZoneDurationItem>() : new ArrayList<>(runTimes);
        parseManualProgram(manualProgram);
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", deviceId);
            json.put("timestamp", generateTimestamp(new DateTime(timestamp)));
            json.put("mode", runMode);
            json.put("event", "change_mode");
            // Optional keys are written only when given. The program letter is stored as passed,
            // unlike mManualProgram, which holds its parsed index.
            if (manualProgram != null) json.put("program", manualProgram);
            if (runTimes != null) {
                JSONArray stationsArray = new JSONArray();
                for (ZoneDurationItem i : runTimes) {
                    JSONObject stationObj = new JSONObject();
                    stationObj.put("station", i.zone.getStation());
                    stationObj.put("run_time", i.duration);
                    stationsArray.put(stationObj);
                }
                json.put("stations", stationsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setJSON(json);
    }

    /**
     * Unrecognized letters leave mManualProgram unchanged, which is -1 unless it was set before.
     */
    private void parseManualProgram(String programJSON) {
        if (programJSON != null) {
            switch (programJSON) {
                case "a":
                    mManualProgram = 0;
                    break;
                case "b":
                    mManualProgram = 1;
                    break;
                case "c":
                    mManualProgram = 2;
                    break;
                case "all":
                    mManualProgram = 3;
                    break;
            }
        }
    }

    private void parseRunTimes(JSONArray jsonRunTimes) {
        mManualRunTimes = new ArrayList<>();
        if (jsonRunTimes != null) {
            Timer currentTimer = null;
            // The active timer may be unavailable; fall back to bare zones
            try {
                // A RuntimeException here, including a failed cast to Timer, leaves currentTimer
                // null.
                currentTimer = (Timer) Model.getInstance().getActiveTimer();
            } catch (RuntimeException e) {
            }
            for (int i = 0; i < jsonRunTimes.length(); i++) {
                JSONObject runTime = jsonRunTimes.optJSONObject(i);
                int station = runTime.optInt("station", 1);
                int duration = runTime.optInt("run_time", 0);
                // Stations of zero or below are dropped; a missing station key counts as 1.
                if (station > 0) {
                    Zone zone;
                    // Copying the timer's zone keeps its details; the fallback zone has only the
                    // station number and an empty name.
                    if (currentTimer != null && currentTimer.getZone(station) != null) {
                        zone = new Zone(currentTimer.getZone(station));
                    } else {
                        zone = new Zone(station, "");
                    }
                    mManualRunTimes.add(new ZoneDurationItem(zone,  duration));
                }

            }
        }
    }

    public String getRunMode() {
        return mRunMode;
    }

    /**
     * Returns the manual program the user chose.
     * @return
     * 0 for a, 1 for b, 2 for c, -1 for default auto mode and 3 for all.
     */
    public int getManualProgram() {
        return mManualProgram;
    }

    public List<ZoneDurationItem> getRunTimes() {
        return new ArrayList<>(mManualRunTimes);
    }

    @Override
    public byte[] getProtocolBufferMessage() {
        OrbitPbApi.OrbitPbApi_TimerMode.Builder timerMode = OrbitPbApi.OrbitPbApi_TimerMode.newBuilder();

        // A mode other than off, manual or auto leaves the mode unset on the builder.
        switch (mRunMode) {

            case "off":
                timerMode.setMode(OrbitPbApi.OrbitPbApi_TimerMode.Mode.offMode);
                break;

            case "manual":
                timerMode.setMode(OrbitPbApi.OrbitPbApi_TimerMode.Mode.manualMode);
                break;

            case "auto":
                timerMode.setMode(OrbitPbApi.OrbitPbApi_TimerMode.Mode.autoMode);
                break;
        }

        OrbitPbApi.OrbitPbApi_ManualModeParams.Builder manualModeParams =
            OrbitPbApi.OrbitPbApi_ManualModeParams.newBuilder();

        // Program A = 1;
        // Program B = 2;
        // Program C = 4;

        switch (mManualProgram) {
        // Flags are a bit mask, so all (3) sets every bit: 1 | 2 | 4 = 7; no program sends 0.
        case 0: manualModeParams.setActiveProgramFlags(1); break;
        case 1: manualModeParams.setActiveProgramFlags(2); break;
        case 2: manualModeParams.setActiveProgramFlags(4); break;
        case 3: manualModeParams.setActiveProgramFlags(7); break;
        case -1: manualModeParams.setActiveProgramFlags(0); break;
        }

        for (ZoneDurationItem i : mManualRunTimes) {
            OrbitPbApi.OrbitPbApi_StationInfo.Builder station = OrbitPbApi.OrbitPbApi_StationInfo.newBuilder();
            // Durations are minutes converted to seconds, and stations are shifted to zero-based
            // ids: station 3 with 5 minutes becomes id 2 and 300 seconds.
            station.setRunTimeSec(i.duration * 60);
            station.setStationId(i.zone.getStation() - 1);
            manualModeParams.addStationInfo(station.build());
        }

        // Manual parameters are attached whatever the mode, so off and auto messages carry them
        // too.
        timerMode.setManualModeParams(manualModeParams.build());
        OrbitPbApi.OrbitPbApi_Message.Builder puBuilder = BluetoothModel.newMessageBuilder();
        puBuilder.setTimerMode(timerMode.build());

        return puBuilder.build().toByteArray();
    }
}
