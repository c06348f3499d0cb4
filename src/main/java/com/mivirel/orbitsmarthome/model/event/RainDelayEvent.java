/*
 * Carries a rain delay in hours and encodes it as a Bluetooth protocol buffer command. It is
 * either built locally for a device, with a matching JSON body, or parsed from an incoming event.
 */
package com.mivirel.orbitsmarthome.model.event;

import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class RainDelayEvent extends TimerSocketEvent {
    private int mRainDelay; // Rain delay in hours

    public RainDelayEvent(String deviceId, int rainDelayHours) {
        super(RAIN_DELAY_EVENT, deviceId);
        mRainDelay = rainDelayHours;

        JSONObject json = new JSONObject();
        try {
            json.put("delay", rainDelayHours);
            json.put("timestamp", generateTimestamp());
            json.put("event", "rain_delay");
            json.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setJSON(json);
    }

    public RainDelayEvent(JSONObject json) {
        super(json);
        // A missing delay key defaults to 12 hours.
        mRainDelay = json.optInt("delay", 12);
    }

    public int getRainDelay() {
        return mRainDelay;
    }

    @Override
    public byte[] getProtocolBufferMessage() {

        OrbitPbApi.OrbitPbApi_SetRainDelay.Builder rainDelay =
                OrbitPbApi.OrbitPbApi_SetRainDelay.newBuilder();

        // The message field is in minutes, so a 12-hour delay is sent as 720.
        rainDelay.setRainDelayTimeMins(mRainDelay * 60);

        // The payload is set on an outer message builder obtained from BluetoothModel, and that
        // message is what gets serialized.
        OrbitPbApi.OrbitPbApi_Message.Builder puBuilder = BluetoothModel.newMessageBuilder();
        puBuilder.setSetRainDelay(rainDelay.build());

        return puBuilder.build().toByteArray();
    }
}
