/*
 * Base type for timer events. Outbound events use the type-and-device constructor and then hand
 * their JSON body to setJSON. Inbound events use the JSON constructor, which reads device_id and
 * timestamp, derives the type from the event string, and records how far the event's clock is
 * ahead of the client's. Subclasses override getProtocolBufferMessage when they send a command,
 * and may override getTimer to find the owning timer another way.
 */
package com.mivirel.orbitsmarthome.model.event;

import android.content.Context;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class TimerSocketEvent {
    /** Marker for the event type values */
    @Retention(RetentionPolicy.SOURCE)
    @interface EventType {}
    // SPRINKLER TIMER MODE CHANGE = change_mode
    // RAIN DELAY EVENT = rain_delay
    // WATERING IN PROGRESS NOTIFICATION = watering_in_progress_notification
    // AC STATUS CHANGED EVENT = ac_status_changed
    // SPRINKLER TIMER FAULT EVENT = sprinkler_timer_fault
    // No event string
    static final int SPRINKLER_TIMER_MODE_CHANGED_EVENT = 0;
    /**
     * Codes run 0 to 8. LOW_BATTERY_EVENT and SKIP_STATION_EVENT have no event string: the first
     * is the parse default, and the second is only set by an outbound constructor.
     */
    static final int RAIN_DELAY_EVENT = 1;
    static final int WATERING_IN_PROGRESS_EVENT = 2;
    static final int LOW_BATTERY_EVENT = 3;
    static final int AC_STATUS_CHANGED_EVENT = 4;
    static final int SPRINKLER_TIMER_FAULT_EVENT = 5;
    static final int WATERING_COMPLETE_EVENT = 6;
    static final int PROGRAM_CHANGED_EVENT = 7;
    static final int SKIP_STATION_EVENT = 8;

    private @EventType int mEventType;
    private String mDeviceId;
    private DateTime mTimestamp;
    private JSONObject mJSON;
    /**
     * Event timestamp minus client time at parse, in milliseconds; it stays 0 for events built
     * locally.
     */
    private long mServerMillisOffset;

    public TimerSocketEvent(@EventType int type, String deviceId) {
        // Locally built events are stamped with the current time; mJSON stays null until the
        // subclass calls setJSON.
        mTimestamp = new DateTime();
        mEventType = type;
        mDeviceId = deviceId;
    }

    public TimerSocketEvent(JSONObject json) {
        DateTime clientTime = DateTime.now();
        mJSON = json;
        mDeviceId = json.optString("device_id");
        // The timestamp goes through Joda's DateTime string constructor, so a value that isn't ISO
        // 8601 makes this constructor throw.
        mTimestamp = new DateTime(json.optString("timestamp"));
        mEventType = getEventType(json);
        // Example: an event stamped 10:00:05 and parsed at client time 10:00:00 gives an offset of
        // 5000, meaning the sender's clock runs 5 seconds ahead.
        mServerMillisOffset = mTimestamp.getMillis() - clientTime.getMillis();
    }

    void setJSON(JSONObject json) {
        mJSON = json;
    }

    String generateTimestamp() {
        return generateTimestamp(new DateTime());
    }

    /**
     * Formats in UTC with millisecond precision and a numeric zone, which is always +0000 here.
     * Each call uses its own SimpleDateFormat, so no formatter state is shared between threads.
     */
    String generateTimestamp(DateTime date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        df.setTimeZone(tz);
        return df.format(date.toDate());
    }

    private @EventType int getEventType(JSONObject json) {
        // An absent or unrecognized event string yields LOW_BATTERY_EVENT, since that type has no
        // string of its own.
        int eventType = LOW_BATTERY_EVENT;

        String eventString = json.optString("event", null);

        if (eventString != null) {
            switch (eventString) {
                case "change_mode":
                    eventType = SPRINKLER_TIMER_MODE_CHANGED_EVENT;
                    break;
                case "rain_delay":
                    eventType = RAIN_DELAY_EVENT;
                    break;
                case "watering_in_progress_notification":
                    eventType = WATERING_IN_PROGRESS_EVENT;
                    break;
                case "ac_status_changed":
                    eventType = AC_STATUS_CHANGED_EVENT;
                    break;
                case "sprinkler_timer_fault":
                    eventType = SPRINKLER_TIMER_FAULT_EVENT;
                    break;
                case "watering_complete":
                    eventType = WATERING_COMPLETE_EVENT;
                    break;
                case "program_changed":
                    eventType = PROGRAM_CHANGED_EVENT;
                    break;
            }
        }

        return eventType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    void setTimestamp(DateTime timestamp) {
        mTimestamp = timestamp;
    }

    public DateTime getTimestamp() {
        return mTimestamp;
    }

    public @EventType int getEvent() {
        return mEventType;
    }

    /**
     * Maps the type to a localized label from resources; any type without a case, including
     * SKIP_STATION_EVENT, gets a fixed placeholder string instead.
     */
    public String getEventString(Context c) {
        String eventString;

        switch (mEventType) {
            case SPRINKLER_TIMER_MODE_CHANGED_EVENT:
                eventString = c.getString(R.string.notification_timer_mode_change);
                break;
            case RAIN_DELAY_EVENT:
                eventString = c.getString(R.string.notification_rain_delay);
                break;
            case WATERING_IN_PROGRESS_EVENT:
                eventString = c.getString(R.string.notification_watering_in_progress);
                break;
            case LOW_BATTERY_EVENT:
                eventString = c.getString(R.string.notification_low_battery);
                break;
            case AC_STATUS_CHANGED_EVENT:
                eventString = c.getString(R.string.notification_ac_status);
                break;
            case SPRINKLER_TIMER_FAULT_EVENT:
                eventString = c.getString(R.string.notification_timer_fault);
                break;
            case WATERING_COMPLETE_EVENT:
                eventString = c.getString(R.string.notification_watering_complete);
                break;
            case PROGRAM_CHANGED_EVENT:
                eventString = c.getString(R.string.notification_program_changed);
                break;
            default:
                eventString = "-=-=-= BaD eVeNt =-=-=-";
                break;
        }

        return eventString;
    }

    public Timer getTimer() {
        // An absent or empty device id returns null without asking the model.
        if (mDeviceId == null || mDeviceId.length() == 0) {
            return null;
        } else {
            // A lite timer is not a connected timer, so its events have none.
            BaseTimer timer = Model.getInstance().getTimerById(mDeviceId);
            return timer instanceof Timer ? (Timer) timer : null;
        }
    }

    public JSONObject getJSON() {
        return mJSON;
    }

    /**
     * The server, data, and local times are not the same time. Therefore, this offset will allow
     * us to be perform a similar perspective shift to true neutral.
     * @return
     * A millisecond offset that has to be subtracted from the local client time.
     */
    long getServerTimeOffset() {
        return mServerMillisOffset;
    }

    /**
     * This method is an optional override for timer events that need to response to API calls.
     * @return
     * The serialized version of whatever protocol buffer message is being constructed.
     */
    public byte[] getProtocolBufferMessage() {
        // Events that send nothing return an empty array rather than null.
        return new byte[0];
    }
}
