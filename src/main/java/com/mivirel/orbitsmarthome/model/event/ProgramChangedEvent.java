/*
 * Wraps an incoming program-change event. The base class parses the common fields, and this class
 * maps the lifecycle_phase string to a small integer code and keeps the raw program object. The
 * owning timer is found through the program's own device_id, not the event's.
 */
package com.mivirel.orbitsmarthome.model.event;

import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

public class ProgramChangedEvent extends TimerSocketEvent {
    /** Marker for the program lifecycle values */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProgramLifecycle {}
    /**
     * Lifecycle codes; PROGRAM_NULL marks a phase that is missing or is not one of create, update
     * or destroy.
     */
    public static final int PROGRAM_CREATE = 0;
    public static final int PROGRAM_UPDATE = 1;
    public static final int PROGRAM_DESTROY = 2;
    public static final int PROGRAM_NULL = 3;

    private @ProgramLifecycle int mLifecycle;
    private JSONObject mProgramJson;

    public ProgramChangedEvent(JSONObject event) {
        super(event);
        mLifecycle = getProgramLifecycle(event.optString("lifecycle_phase", null));
        mProgramJson = event.optJSONObject("program");
    }

    /**
     * Returns the program lifecycle phase.
     * @return
     * create, update, destroy.
     */
    public @ProgramLifecycle int getLifecycle() {
        return mLifecycle;
    }

    /**
     * Returns the program object that has changed.
     * @return
     * Just a json object
     */
    public JSONObject getProgram() {
        // Returns the stored object itself, so changes made through it show in later calls.
        return mProgramJson;
    }

    /**
     * Unmatched strings fall through the switch, so for example "archive" returns PROGRAM_NULL
     * (3).
     */
    private @ProgramLifecycle int getProgramLifecycle(String json) {
        int lifecylce = PROGRAM_NULL;
        if (json != null) {
            switch (json) {
                case "create":
                    lifecylce = PROGRAM_CREATE;
                    break;
                case "update":
                    lifecylce = PROGRAM_UPDATE;
                    break;
                case "destroy":
                    lifecylce = PROGRAM_DESTROY;
                    break;
            }
        }
        return lifecylce;
    }

    @Override
    public Timer getTimer() {
        // Without a program object carrying device_id there is nothing to look up, so null is
        // returned; otherwise the model's lookup result is cast to Timer.
        if (mProgramJson != null && mProgramJson.has("device_id")) {
            return (Timer) Model.getInstance().getTimerById(mProgramJson.optString("device_id", null));
        } else {
            return null;
        }
    }
}
