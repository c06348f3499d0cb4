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
            // This uses the in-progress event string, so a parsed copy is typed
            // WATERING_IN_PROGRESS_EVENT.
            json.put("event", "watering_in_progress_notification");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setJSON(json);
    }

    public WateringCompleteEvent(JSONObject json) {
        super(json);
    }
}
