/*
 * Reads the ac_connected flag of an incoming timer event; a missing or non-boolean value yields
 * false.
 */
package com.mivirel.orbitsmarthome.model.event;

import org.json.JSONObject;

public class ACStatusEvent extends TimerSocketEvent {
    private boolean mIsConnectedAC;

    public ACStatusEvent(JSONObject event) {
        super(event);
        mIsConnectedAC = event.optBoolean("ac_connected");
    }

    public boolean getConnectedAC() {
        return mIsConnectedAC;
    }
}
