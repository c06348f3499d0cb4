/*
 * Builds and sends analytics events about alert dialogs through the Crashlytics Answers API. Each
 * alert is identified by one string made from three parts: a context, a type and a detail. Each
 * part is drawn from a set of string constants, and annotations that lint checks only at compile
 * time restrict which constants fit each part. Callers either pass the three parts, which
 * getAlertId joins, or pass a ready ID. Both paths end in the same custom event, which carries the
 * display time, the ID and the user's choice. getAlertContextStringFromString maps arbitrary text
 * back onto one of the known context constants.
 */
package com.mivirel.orbitsmarthome.shared;

import android.support.annotation.StringDef;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * All members are static and each post builds a new event, so no state carries over between calls.
 */
public class AnswerCustomEvent {
    /**
     * These are the event name and attribute keys used by every alert event; changing one changes
     * the name under which events are logged.
     */
    private static final String ALERT_EVENT_NAME_KEY = "Alert Shown";
    private static final String ALERT_TIME_KEY = "Display Time (seconds)";
    private static final String ALERT_ID_KEY = "Alert ID";
    private static final String ALERT_CHOICE_KEY = "Choice";

    /**
     * Context values become the first segment of each alert ID, and they are the only values
     * getAlertContextStringFromString can return.
     */
    public static final String ALERT_CONTEXT_PAIRING = "pairing";
    public static final String ALERT_CONTEXT_ZONE_SETUP = "zonesetup";
    public static final String ALERT_CONTEXT_CALENDAR = "calendar";
    public static final String ALERT_CONTEXT_PROGRAM = "program";
    public static final String ALERT_CONTEXT_HOME = "home";
    public static final String ALERT_CONTEXT_REMOTE = "remote";
    public static final String ALERT_CONTEXT_ZONE = "zone";
    public static final String ALERT_CONTEXT_ACCOUNT = "account";
    public static final String ALERT_CONTEXT_DEVICES = "devices";
    public static final String ALERT_CONTEXT_NOTIFICATION = "notification";
    public static final String ALERT_CONTEXT_NONE = "none";

    /**
     * With SOURCE retention, the annotation exists only for compile-time lint checks. At runtime
     * any String can still be passed, and nothing rejects a value outside this list.
     */
    @StringDef({ALERT_CONTEXT_PAIRING, ALERT_CONTEXT_CALENDAR, ALERT_CONTEXT_PROGRAM,
                       ALERT_CONTEXT_HOME, ALERT_CONTEXT_REMOTE, ALERT_CONTEXT_ZONE, ALERT_CONTEXT_ACCOUNT,
                       ALERT_CONTEXT_DEVICES, ALERT_CONTEXT_NOTIFICATION, ALERT_CONTEXT_NONE, ALERT_CONTEXT_ZONE_SETUP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AlertContext {}

    /**
     * Type values form the last segment of the alert ID built by getAlertId.
     */
    public static final String ALERT_TYPE_PROMPT = "prompt";
    public static final String ALERT_TYPE_INPUT = "input";
    public static final String ALERT_TYPE_CONFIRMATION = "confirmation";
    public static final String ALERT_TYPE_INFO = "info";
    public static final String ALERT_TYPE_ERROR = "error";
    public static final String ALERT_TYPE_HELP = "help";

    /**
     * This is a lint-only set for the type parameter and works the same way as AlertContext.
     */
    @StringDef({ALERT_TYPE_PROMPT, ALERT_TYPE_CONFIRMATION, ALERT_TYPE_ERROR, ALERT_TYPE_INFO,
            ALERT_TYPE_INPUT, ALERT_TYPE_HELP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AlertType {}

    /**
     * Detail values fill the middle segment of the alert ID, between context and type.
     */
    public static final String ALERT_DETAIL_CONTINUE_ZONE_SETUP = "continue_to_zone_setup";
    public static final String ALERT_DETAIL_REVOKE_ACCESS = "revoke_access";
    public static final String ALERT_DETAIL_RESET_DEVICE_CONNECTION = "reset_device_connection";
    public static final String ALERT_DETAIL_TIMER_UNREACHABLE = "timer_unreachable";
    public static final String ALERT_DETAIL_RELEASE_ACCESS = "release_access";
    public static final String ALERT_DETAIL_MANUAL_PROGRAM = "manual_program";
    public static final String ALERT_DETAIL_RESTRICTIONS_DELETE = "discard_restrictions";
    public static final String ALERT_DETAIL_RESTRICTIONS_DELETE_TIME = "discard_restricted_period";
    public static final String ALERT_DETAIL_OVER_WATERING = "over_watering";
    public static final String ALERT_DETAIL_SLOT_OVER_WATERING = "slot_over_watering";
    public static final String ALERT_DETAIL_SLOT_ENABLE_OVER_WATERING = "slot_enable_over_watering";
    public static final String ALERT_DETAIL_SMART_OVER_WATERING = "smart_enable_over_watering";
    public static final String ALERT_DETAIL_RAIN_DELAY = "rain_delay";
    public static final String ALERT_DETAIL_PROGRAM_ZONE_DELETE = "zone_deletion";
    public static final String ALERT_DETAIL_PROGRAM_REMOTE_UPDATE = "remote_update";
    public static final String ALERT_DETAIL_PROGRAM_VALIDATION = "validation";
    public static final String ALERT_DETAIL_PROGRAM_DELETE = "program_delete";
    public static final String ALERT_DETAIL_PROGRAM_REMOTE_DELETE = "remote_delete";
    public static final String ALERT_DETAIL_PROGRAM_PICK = "pick";
    public static final String ALERT_DETAIL_PROGRAM_START_TIME_DELETE = "start_time_deletion";
    public static final String ALERT_DETAIL_PROGRAM_DISCARD_CHANGES = "discard_changes";
    public static final String ALERT_DETAIL_PROGRAM_SWIPE_DELETE = "swipe_delete";
    public static final String ALERT_DETAIL_PROGRAM_SLOT = "slot";
    public static final String ALERT_DETAIL_REJECT_EULA = "reject_eula";
    public static final String ALERT_DETAIL_ACCEPT_EULA = "accept_eula";
    public static final String ALERT_DETAIL_LOGIN = "login";
    public static final String ALERT_DETAIL_IMAGE = "large_image";
    public static final String ALERT_DETAIL_TIMER_EXIST_ACCOUNT = "exist_another_account";
    public static final String ALERT_DETAIL_TIMER_OFF = "timer_off";
    public static final String ALERT_DETAIL_SETUP_TESTING = "testing";
    public static final String ALERT_DETAIL_SETUP_TROUBLESHOOTING = "troubleshooting";
    public static final String ALERT_DETAIL_SETUP_EXIT_EARLY = "setup_exit_early";
    public static final String ALERT_DETAIL_SMART_EXIT_EARLY = "smart_exit_early";
    public static final String ALERT_DETAIL_SETUP_CUSTOM_SMART = "custom_or_smart";
    public static final String ALERT_DETAIL_CUSTOM = "how_to_custom";
    public static final String ALERT_DETAIL_LITE_ZONE_INCOMPLETE_SETUP = "incomplete_zone_setup";
    public static final String ALERT_DETAIL_PAIR_UPDATE_MISMATCH = "pair_update_mismatch";
    public static final String ALERT_DETAIL_WIFI_STRENGTH = "wifi_strength";
    public static final String ALERT_DETAIL_PASSWORD_RESET_CODE = "password_reset_code";
    public static final String ALERT_DETAIL_PASSWORD_RESET_EMAIL = "password_reset_email";
    public static final String ALERT_DETAIL_DEAUTHORIZATION = "deauthorization";
    public static final String ALERT_DETAIL_DEAUTHORIZE_REALLY = "deauthorization_really";
    public static final String ALERT_DETAIL_ADDRESS_CONFIRMATION = "address_confirmation";
    public static final String ALERT_DETAIL_PAIRING_LOCATION = "location";
    public static final String ALERT_DETAIL_NOTIFICATION_RAIN_DELAY = "notification_rain_delay";
    public static final String ALERT_DETAIL_NOTIFICATION = "notification";
    public static final String ALERT_DETAIL_LITE_NOTIFICATIONS_DISABLED = "incomplete_zone_setup";
    public static final String ALERT_DETAIL_ACCOUNT_LOG_OUT = "log_out";
    public static final String ALERT_DETAIL_ACCOUNT_DELETE = "delete_account";
    public static final String ALERT_DETAIL_ADD_SECOND_START_TIME = "add_second_start_time";
    public static final String ALERT_DETAIL_ZONE_ADVANCED_UPDATE = "advanced_update";
    public static final String ALERT_DETAIL_ZONE_DELETE = "delete";
    public static final String ALERT_DETAIL_ZONE_RETEST = "retest";
    public static final String ALERT_DETAIL_NAME = "name";
    public static final String ALERT_DETAIL_UPDATE_WIFI_SETTINGS = "change_wifi_settings";
    public static final String ALERT_DETAIL_EULA = "eula";
    public static final String ALERT_DETAIL_PAIRING_GPS_ENABLED = "enable_gps";
    public static final String ALERT_DETAIL_ACCOUNT_CREATION = "creation";
    public static final String ALERT_DETAIL_PAIRING_ERROR = "422";
    public static final String ALERT_DETAIL_PAIRING_LOCATION_DENIED = "location_denied";
    public static final String ALERT_DETAIL_LEARN_MORE = "learn_more";
    public static final String ALERT_DETAIL_REMOVE_FROM_PROGRAM = "remove_from_program";
    public static final String ALERT_DETAIL_REMOTE_CLEAR = "clear";
    public static final String ALERT_DETAIL_REMOTE_OVER_WATERING = "add_smart_to_custom";

    @StringDef({ALERT_DETAIL_CONTINUE_ZONE_SETUP, ALERT_DETAIL_REVOKE_ACCESS, ALERT_DETAIL_RESET_DEVICE_CONNECTION, ALERT_DETAIL_TIMER_UNREACHABLE,
                       ALERT_DETAIL_RELEASE_ACCESS, ALERT_DETAIL_MANUAL_PROGRAM, ALERT_DETAIL_RESTRICTIONS_DELETE,
                       ALERT_DETAIL_RESTRICTIONS_DELETE_TIME, ALERT_DETAIL_OVER_WATERING, ALERT_DETAIL_RAIN_DELAY, ALERT_DETAIL_PROGRAM_ZONE_DELETE,
                       ALERT_DETAIL_PROGRAM_REMOTE_UPDATE, ALERT_DETAIL_PROGRAM_VALIDATION, ALERT_DETAIL_PROGRAM_DELETE, ALERT_DETAIL_PROGRAM_REMOTE_DELETE,
                       ALERT_DETAIL_PROGRAM_PICK, ALERT_DETAIL_PROGRAM_START_TIME_DELETE, ALERT_DETAIL_PROGRAM_SWIPE_DELETE, ALERT_DETAIL_PROGRAM_SLOT, ALERT_DETAIL_PROGRAM_DISCARD_CHANGES,
                       ALERT_DETAIL_REJECT_EULA, ALERT_DETAIL_ACCEPT_EULA, ALERT_DETAIL_LOGIN, ALERT_DETAIL_IMAGE, ALERT_DETAIL_TIMER_OFF,
                       ALERT_DETAIL_SETUP_TROUBLESHOOTING, ALERT_DETAIL_SETUP_TESTING, ALERT_DETAIL_CUSTOM, ALERT_DETAIL_LITE_ZONE_INCOMPLETE_SETUP,
                       ALERT_DETAIL_TIMER_EXIST_ACCOUNT, ALERT_DETAIL_PAIR_UPDATE_MISMATCH, ALERT_DETAIL_WIFI_STRENGTH,
                       ALERT_DETAIL_PASSWORD_RESET_CODE, ALERT_DETAIL_PASSWORD_RESET_EMAIL, ALERT_DETAIL_SMART_OVER_WATERING,
                       ALERT_DETAIL_DEAUTHORIZATION, ALERT_DETAIL_DEAUTHORIZE_REALLY, ALERT_DETAIL_SETUP_CUSTOM_SMART,
                       ALERT_DETAIL_ADDRESS_CONFIRMATION, ALERT_DETAIL_PAIRING_LOCATION, ALERT_DETAIL_NOTIFICATION_RAIN_DELAY,
                       ALERT_DETAIL_NOTIFICATION, ALERT_DETAIL_ACCOUNT_LOG_OUT, ALERT_DETAIL_ACCOUNT_DELETE,
                       ALERT_DETAIL_ADD_SECOND_START_TIME, ALERT_DETAIL_ZONE_ADVANCED_UPDATE, ALERT_DETAIL_ZONE_DELETE, ALERT_DETAIL_ZONE_RETEST,
                       ALERT_DETAIL_NAME, ALERT_DETAIL_UPDATE_WIFI_SETTINGS, ALERT_DETAIL_EULA,
                       ALERT_DETAIL_PAIRING_GPS_ENABLED, ALERT_DETAIL_ACCOUNT_CREATION, ALERT_DETAIL_LITE_NOTIFICATIONS_DISABLED,
                       ALERT_DETAIL_PAIRING_ERROR, ALERT_DETAIL_PAIRING_LOCATION_DENIED, ALERT_DETAIL_SMART_EXIT_EARLY,
                       ALERT_DETAIL_LEARN_MORE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AlertDetail {}

    /**
     * These two constants are declared outside every annotated set, so lint does not accept them
     * where an annotated parameter is expected.
     */
    public static final String GOOGLE_PLAY_INTERACTION = "google play interaction";
    public static final String ALERT_DETAIL_GOOGLE_PLAY = "google_play";

    /**
     * Joins the parts with underscores in the order context, detail, type, which differs from the
     * parameter order. For example, context "zone", type "prompt" and detail "delete" give
     * "zone_delete_prompt". String.format writes a null part as the text "null".
     */
    public static String getAlertId(@AlertContext String context, @AlertType String type, @AlertDetail String detail)
    {
        return String.format("%s_%s_%s", context, detail, type);
    }

    /**
     * Builds the ID from the three parts and hands it to the ID-based overload, so both entry
     * points log events of the same shape.
     */
    public static void postAlertEvent(float secondsShown, @AlertContext String context, @AlertType String type, @AlertDetail String detail, String choice)
    {
        postAlertEvent(secondsShown, getAlertId(context, type, detail), choice);
    }

    /**
     * Logs one custom event under the fixed event name with exactly three attributes: seconds
     * shown, alert ID and choice text. Answers.getInstance() supplies the shared Answers kit that
     * sends the event.
     */
    public static void postAlertEvent(float secondsShown, String alertId, String choice)
    {
        CustomEvent customEvent = new CustomEvent(ALERT_EVENT_NAME_KEY);
        // The float is boxed and stored as a numeric attribute; for example, 2.5f records an alert
        // that stayed visible for two and a half seconds.
        customEvent.putCustomAttribute(ALERT_TIME_KEY, secondsShown);
        customEvent.putCustomAttribute(ALERT_ID_KEY, alertId);
        customEvent.putCustomAttribute(ALERT_CHOICE_KEY, choice);
        // Nothing is returned, and no outcome of the send is reported back to the caller.
        Answers.getInstance().logCustom(customEvent);
    }

    /**
     * Maps any string onto one of the context constants by exact, case-sensitive match.
     * Unrecognised text such as "Home" becomes ALERT_CONTEXT_NONE, so every non-null input yields
     * a value from the AlertContext set.
     */
    public static @AlertContext
    String getAlertContextStringFromString(String alertContext)
    {
        String retVal;

        // A switch on a String calls hashCode on it, so a null argument throws
        // NullPointerException instead of reaching the default branch.
        switch(alertContext)
        {
            case ALERT_CONTEXT_ACCOUNT:
                retVal = ALERT_CONTEXT_ACCOUNT;
                break;
            case ALERT_CONTEXT_CALENDAR:
                retVal = ALERT_CONTEXT_CALENDAR;
                break;
            case ALERT_CONTEXT_DEVICES:
                retVal = ALERT_CONTEXT_DEVICES;
                break;
            case ALERT_CONTEXT_HOME:
                retVal = ALERT_CONTEXT_HOME;
                break;
            case ALERT_CONTEXT_NOTIFICATION:
                retVal = ALERT_CONTEXT_NOTIFICATION;
                break;
            case ALERT_CONTEXT_PAIRING:
                retVal = ALERT_CONTEXT_PAIRING;
                break;
            case ALERT_CONTEXT_PROGRAM:
                retVal = ALERT_CONTEXT_PROGRAM;
                break;
            case ALERT_CONTEXT_REMOTE:
                retVal = ALERT_CONTEXT_REMOTE;
                break;
            case ALERT_CONTEXT_ZONE:
                retVal = ALERT_CONTEXT_ZONE;
                break;
            case ALERT_CONTEXT_ZONE_SETUP:
                retVal = ALERT_CONTEXT_ZONE_SETUP;
                break;
            // The none case shares the default branch, so "none" and any unknown input give the
            // same result.
            case ALERT_CONTEXT_NONE:
            default:
                retVal = ALERT_CONTEXT_NONE;
                break;
        }

        return retVal;
    }
}
