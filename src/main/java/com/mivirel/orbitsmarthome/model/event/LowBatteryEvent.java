package com.mivirel.orbitsmarthome.model.event;

import org.json.JSONObject;

/** Event sent from the timer to inform the user of the current low battery state. */
public class LowBatteryEvent extends TimerSocketEvent {
    private int mPercentRemaining;

    public LowBatteryEvent(JSONObject event) {
        super(event);
        // A missing or non-numeric "percent_remaining" reads as 0, not as an unknown level.
        mPercentRemaining = event.optInt("percent_remaining");
    }

    /**
     * Returns the timer's life remaining as a percentage.
     */
    public int getPercentRemaining() {
        return mPercentRemaining;
    }
}
