/*
 * Describes a station that is currently watering: the program letter, the station, the run time
 * and when watering of that station began. The outbound constructor stores these values and writes
 * them to a JSON body. The inbound constructor reads them back and moves the start time onto the
 * client's clock using the base class's server offset.
 */
package com.mivirel.orbitsmarthome.model.event;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple class just going through the motions of I am watering event.
 */
public class WateringProgressEvent extends TimerSocketEvent {
    private String mProgramLetter;
    private int mStation;
    private int mRunTime;
    private DateTime mStartedWatering;

    public WateringProgressEvent(String deviceId, String programLetter, int station,
             int runTime, DateTime startedWatering) {
        super(WATERING_IN_PROGRESS_EVENT, deviceId);
        mProgramLetter = programLetter;
        mStation = station;
        mRunTime = runTime;
        mStartedWatering = startedWatering;

        JSONObject json = new JSONObject();
        try {
            json.put("device_id", deviceId);
            json.put("timestamp", generateTimestamp());
            json.put("event", "watering_in_progress_notification");
            json.put("program", mProgramLetter);
            json.put("current_station", mStation);
            json.put("run_time", mRunTime);
            // startedWatering must be non-null, since its string form is written.
            json.put("started_watering_station_at", mStartedWatering.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setJSON(json);
    }

    public WateringProgressEvent(JSONObject json) {
        super(json);
        mProgramLetter = json.optString("program", null);
        // Missing values default to station 1, run time -1 and a null program letter; without a
        // start time, mStartedWatering stays null.
        mStation = json.optInt("current_station", 1);
        mRunTime = json.optInt("run_time", -1);
        String str = json.optString("started_watering_station_at", null);
        // Example: a start of 10:00:00 with the sender 5000 ms ahead becomes 09:59:55 on the
        // client's clock.
        if (str != null) {
            // Shift the parsed start time by the offset between server and client clocks
            mStartedWatering = new DateTime(str).minusMillis((int) getServerTimeOffset());
        }
    }

    public String getProgramLetter() {
        return mProgramLetter;
    }

    public int getStation() {
        return mStation;
    }

    public int getRunTime() {
        return mRunTime;
    }

    public DateTime getStartedWateringTime() {
        return mStartedWatering;
    }
}
