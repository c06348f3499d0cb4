/*
 * Parses a timer fault event's station number and message; a missing station defaults to 1 and a
 * missing message to the library's empty default.
 */
package com.mivirel.orbitsmarthome.model.event;

import org.json.JSONObject;

public class SprinklerTimerFaultEvent extends TimerSocketEvent {
    private int mStation;
    private String mMessage;

    public SprinklerTimerFaultEvent(JSONObject event) {
        super(event);
        mStation = event.optInt("station", 1);
        mMessage = event.optString("message");
    }

    public int getStation() {
        return mStation;
    }

    public String getMessage() {
        return mMessage;
    }
}
