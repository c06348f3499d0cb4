/*
 * Signals that watering finished on a device. The event is either built locally with a timestamped
 * JSON body or parsed from an incoming event, which needs no fields beyond the base ones.
 */
package com.mivirel.orbitsmarthome.model.event;

import org.json.JSONException;
import org.json.JSONObject;

public class WateringCompleteEvent extends TimerSocketEvent {

    public WateringCompleteEvent(String deviceId) {
        super(WATERING_COMPLETE_EVENT, deviceId);

        JSONObject json = new JSONObject();
        try {
            json.put("device_id", deviceId);
            json.put("timestamp", generateTimestamp());
            json.put("event", "watering_complete");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setJSON(json);
    }

    public WateringCompleteEvent(JSONObject json) {
        super(json);
    }
}
