/*
 * Builds an outbound request to skip the station currently watering on a device. It writes a JSON
 * body with only device_id and event, and an empty SkipCurrentStation protocol buffer wrapped in
 * an outer message.
 */
package com.mivirel.orbitsmarthome.model.event;

import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi;

import org.json.JSONException;
import org.json.JSONObject;

public class SkipStationEvent extends TimerSocketEvent {
    public SkipStationEvent(String deviceId) {
        super(SKIP_STATION_EVENT, deviceId);
        // No timestamp key is written; getTimestamp still returns the creation time set by the
        // base constructor.
        JSONObject json = new JSONObject();
        try {
            json.put("device_id", deviceId);
            json.put("event", "skip_active_station");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setJSON(json);
    }

    @Override
    public byte[] getProtocolBufferMessage() {
        OrbitPbApi.OrbitPbApi_SkipCurrentStation.Builder skipStation =
                OrbitPbApi.OrbitPbApi_SkipCurrentStation.newBuilder();

        OrbitPbApi.OrbitPbApi_Message.Builder piBuilder = BluetoothModel.newMessageBuilder();
            piBuilder.setSkipCurrentStation(skipStation.build());

        return piBuilder.build().toByteArray();
    }
}
