/*
 * Holds every server address and JSON key string the app needs for its REST calls, its web socket
 * and the pages it opens. BASE_URL is fixed once, when the class loads: it is the orbit.api.base
 * system property if that is set, otherwise the default https host plus API version. Each static
 * getter joins BASE_URL to an endpoint path and, where it takes one, an id, and returns an
 * absolute URL. Every field is a static final String, so nothing changes after the class loads and
 * the getters can be called in any order and from any thread.
 */
package com.mivirel.orbitsmarthome.model.networking;

/**
 * All the necessary constants defined for accessing the network.
 *
 * The intent of this class is to provide a single reference for sending and receiving constants
 * in calls to the server.
 */
public class NetworkConstants {

    /**
     * Every URL getter builds on this chain, so a change here moves all REST calls. The web socket
     * URL is derived from BASE_URL, so REST and socket traffic stay on the same host and API version.
     */
    private static final String PORT = "";
    /**
     * Host name with no scheme; the https scheme is added only when BASE_URL falls back to its
     * default.
     */
    private static final String URL = "api.vendor.example";
    /**
     * The API version path goes right after the host and has no trailing slash, because every
     * endpoint path below brings its own leading slash.
     */
    private static final String API_ENDPOINT = "/v1";
    /**
     * Host, PORT and version are joined in that order with no separators, so a non-empty PORT must
     * carry its own leading colon.
     */
    private static final String API_URL = URL + PORT + API_ENDPOINT;
    /**
     * The system property orbit.api.base (for example a local stand-in server) replaces the default,
     * so getters return absolute URLs. Any path added to it must start with "/", because nothing
     * adds a separator between BASE_URL and the path.
     */
    private static final String BASE_URL = System.getProperty("orbit.api.base", "https://" + API_URL);

    // Endpoint paths
    private static final String SESSION_URL = "/session";
    /**
     * Like every path here except ADVANCED_DETAILS_RESET, this starts with "/" so that BASE_URL +
     * path forms a valid URL.
     */
    private static final String USERS_URL = "/users";
    /**
     * Only used after USERS_URL, which makes the reset-token request path
     * /users/send_password_reset_token.
     */
    private static final String SEND_RESET_URL = "/send_password_reset_token";
    private static final String PASSWORD_RESET_URL = "/reset_password";
    private static final String DEVICES_URL = "/devices";
    private static final String PROGRAMS_URL = "/sprinkler_timer_programs";
    private static final String DEVICE_AUTHORIZATION_URL = "/device_authorizations";
    private static final String FORECASTS_URL = "/weather_forecasts";
    private static final String WATERING_HISTORY_URL = "/watering_events";
    private static final String HISTORY_URL = "/device_history";
    private static final String LANDSCAPE_DESCRIPTION_URL = "/landscape_descriptions";
    /**
     * Has no leading slash because it is only ever placed as the third %s in
     * getLandscapeDescriptionResetUrl, whose format string supplies the slashes.
     */
    private static final String ADVANCED_DETAILS_RESET = "reset";
    private static final String ZONE_REPORT_URL = "/zone_reports";
    /**
     * Holds two path segments, so getUsersForDeviceUrl builds /users/device/{deviceId} with a
     * single format call.
     */
    private static final String REQUEST_USERS_URL = "/users/device";
    private static final String LITE_DEVICES_URL = "/bhyve_lite_timers";
    private static final String LITE_PROGRAMS_URL = "/bhyve_lite_programs";

    // Web socket
    private static final String WEB_SOCKET_ENDPOINT = "/events";
    public static final String WEB_SOCKET_BASE_URL = BASE_URL.replaceFirst("^http", "ws") + WEB_SOCKET_ENDPOINT;

    // The server host name a timer is told while pairing, over the hotspot and over BLE alike
    public static final String TIMER_SERVER_HOST_NAME = "device.vendor.example";

    /**
     * Puts the reset-token path under the users collection rather than at the root, so a change to
     * USERS_URL moves this URL too.
     */
    public static String getResetEmailUrl() { return BASE_URL + USERS_URL + SEND_RESET_URL; }
    /**
     * Same users prefix as getResetEmailUrl, which keeps the two reset steps under one path.
     */
    public static String getResetUrl() { return BASE_URL + USERS_URL + PASSWORD_RESET_URL; }
    /**
     * The session resource is the login target; it takes no id.
     */
    public static String getLoginUrl() {
        return BASE_URL + SESSION_URL;
    }
    /**
     * Collection URL with no id; getDeviceUrl adds the id for a single device.
     */
    public static String getDevicesUrl() {
        return BASE_URL + DEVICES_URL;
    }
    /**
     * String.format puts the "/" between path and id, e.g. deviceId "abc" gives BASE_URL +
     * "/devices/abc". The id is inserted with %s and not URL-encoded, so a slash or space in it
     * goes into the URL as is, and a null id becomes the text "null".
     */
    public static String getDeviceUrl(String deviceId) {
        return BASE_URL + String.format("%s/%s", DEVICES_URL, deviceId);
    }
    /**
     * Collection URL for programs; getProgramUrl adds one program's id.
     */
    public static String getProgramsUrl() { return BASE_URL + PROGRAMS_URL; }
    /**
     * Collection URL with no id, unlike most getters that take one.
     */
    public static String getDeviceAuthorizationsUrl() { return BASE_URL + DEVICE_AUTHORIZATION_URL;}
    /**
     * Builds /sprinkler_timer_programs/{programId} the same way getDeviceUrl builds its URL.
     */
    public static String getProgramUrl(String programId) {
        return BASE_URL + String.format("%s/%s", PROGRAMS_URL, programId);
    }
    /**
     * Returns a URL, not a user: /users/{userId}.
     */
    public static String getUser(String userId) { return BASE_URL + String.format("%s/%s", USERS_URL, userId); }
    /**
     * Same URL as the users collection; creating a user and the reset calls share the USERS_URL
     * prefix.
     */
    public static String getCreateUserUrl() { return BASE_URL + USERS_URL; }
    /**
     * Keyed by forecast id, not by device id as the history getters below are.
     */
    public static String getForecastUrl(String forecastId) {
        return BASE_URL + String.format("%s/%s", FORECASTS_URL, forecastId);
    }
    /**
     * Takes a device id, giving /watering_events/{deviceId}.
     */
    public static String getWateringHistoryUrl(String deviceId) {
        return BASE_URL + String.format("%s/%s", WATERING_HISTORY_URL, deviceId);
    }
    /**
     * Takes a device id, giving /device_history/{deviceId}.
     */
    public static String getHistoryEndpointsUrl(String deviceId) {
        return BASE_URL + String.format("%s/%s", HISTORY_URL, deviceId);
    }
    /**
     * Takes a landscape description id, giving /landscape_descriptions/{id}.
     */
    public static String getLandscapeDescriptionUrl(String id) {
        return BASE_URL + String.format("%s/%s", LANDSCAPE_DESCRIPTION_URL, id);
    }
    /**
     * Adds a third segment, e.g. id "42" gives BASE_URL + "/landscape_descriptions/42/reset".
     */
    public static String getLandscapeDescriptionResetUrl(String id) {
        return BASE_URL +  String.format("%s/%s/%s", LANDSCAPE_DESCRIPTION_URL, id, ADVANCED_DETAILS_RESET);
    }
    /**
     * Takes a device id, giving /zone_reports/{deviceId}.
     */
    public static String getZoneReportUrl(String deviceId) {
        return BASE_URL + String.format("%s/%s", ZONE_REPORT_URL, deviceId);
    }
    /**
     * With deviceId "abc" the result is BASE_URL + "/users/device/abc".
     */
    public static String getUsersForDeviceUrl(String deviceId) {
        return BASE_URL + String.format("%s/%s", REQUEST_USERS_URL, deviceId);
    }
    /**
     * Overloaded: this form returns the lite timer collection, and the form with a String returns
     * one timer.
     */
    public static String getLiteDeviceUrl() { return BASE_URL + LITE_DEVICES_URL; }
    public static String getLiteDeviceUrl(String deviceId) {
        return BASE_URL + String.format("%s/%s", LITE_DEVICES_URL, deviceId);
    }
    /**
     * Lite program URLs follow the same collection and single-item pattern as the lite device
     * getters.
     */
    public static String getLiteProgramsUrl() { return BASE_URL + LITE_PROGRAMS_URL; }
    public static String getLiteProgramUrl(String programId) {
        return BASE_URL + String.format("%s/%s", LITE_PROGRAMS_URL, programId);
    }

    // Help pages
    public static final String HELP_URL = "http://help.vendor.example/pairing-your-timer-android/";
    /**
     * STATION_COUNT_HELP_URL holds the same address as HELP_HOME_URL.
     */
    public static final String HELP_HOME_URL = "http://help.vendor.example/";
    public static final String STATION_COUNT_HELP_URL = "http://help.vendor.example/";
    public static final String PLANT_HELP_URL = "http://help.vendor.example/plant-types/";
    public static final String NOTIFICATION_HELP_URL = "http://help.vendor.example/notifications/";
    public static final String ADVANCED_HELP_URL = "http://help.vendor.example/advanced-settings/";
    public static final String CALENDAR_HELP_URL = "http://help.vendor.example/lite-calendar/";
    public static final String DEVICES_HELP_URL = "http://help.vendor.example/multiple-devices/";
    public static final String EULA_URL = "http://help.vendor.example/eula/";
    public static final String SOIL_HELP_URL = "http://help.vendor.example/soil-types/";
    public static final String TEST_RESULTS_HELP_URL = "http://help.vendor.example/distribution-uniformity/";

    /**
     * These two external links do not build on BASE_URL, so the orbit.api.base property does not
     * change them.
     */
    public static final String PDF_URL = "http://www.schedule-guide.example/wp-content/uploads/2013/04/26250-24-rB21.pdf";
    public static final String AMAZON_URL = "http://www.amazon.com/Orbit-26250-Sprinkler-Catch-Cups/dp/B00CBZB8U8";

    // Device Data: Bundles
    public static final String LOCATION_NAME = "location_name";
    public static final String COORDINATES = "coordinates";
    /**
     * Used as a key for JSON objects passed between app parts; it does not appear in any URL built
     * here.
     */
    public static final String RESPONSE = "generic_key_that_the_app_uses_to_pass_around_JSONObjects";
    /**
     * DEVICE, LITE_DEVICE, WEATHER_HISTORY_DEVICE and CL_DEVICE all hold "device", so values
     * stored under two of them in the same bundle or JSON object overwrite each other.
     */
    public static final String DEVICE = "device";
    public static final String STATION = "station";

    public static final String LITE_DEVICE = "device";

    /**
     * Unlike most constants here these are values, not attribute names: they tell a sprinkler
     * timer from a lite timer.
     */
    public static final String TIMER_TYPE = "sprinkler_timer";
    public static final String Lite_Timer_TYPE_SPECIFICATION = "bhyve_lite_timer";

    public static final String WEATHER_HISTORY_DEVICE = "device";
    public static final String WEATHER_HISTORY_ZONE_REPORTS = "zone_reports";
    public static final String WEATHER_HISTORY_WATERING_EVENTS = "watering_events";
    public static final String WEATHER_HISTORY_WEATHER_FORECAST = "weather_forecast";
    public static final String WEATHER_HISTORY_WEATHER_RAW = "raw";

    /**
     * Two separate offsets, one for the base time zone and one for daylight saving, read as
     * separate attributes.
     */
    public static final String RAW_OFFSET = "raw_offset";
    public static final String DST_OFFSET = "dst_offset";

    /**
     * The same "id" string is also held by TIMER_ID, LITE_TIMER_ID, LITE_PROGRAM_ID,
     * WATERING_EVENT_ID, ZONE_REPORT_ID and LANDSCAPE_ID, so any of them reads the same key.
     */
    public static final String ID = "id";
    public static final String TYPE = "type";

    // Errors
    public static final String ERRORS = "errors";
    public static final String ERRORS_ATTR = "attribute";
    public static final String ERRORS_MESSAGES = "messages";

    // Location
    public static final String LOCATION = "location";

    // User data: Object Attributes
    public static final String USER = "user";
    public static final String USER_EMAIL = "email";
    public static final String USER_PASSWORD = "password";
    /**
     * The reset token travels under its own key, apart from the new password in USER_PASSWORD.
     */
    public static final String USER_PASSWORD_RESET = "password_reset_token";
    public static final String USER_FIRST_NAME = "first_name";
    public static final String USER_LAST_NAME = "last_name";
    public static final String USER_BUSINESS_NAME = "business_name";
    public static final String USER_BUSINESS_ADDRESS = "business_address";
    public static final String USER_PREFERENCES = "preferences";

    // Client details
    public static final String CL_DEVICE = "device";
    public static final String CL_EMAIL = "email";
    public static final String CL_INSTALLATION_ID = "InstallationID";
    public static final String CL_MANUFACTURER = "manufacturer";
    public static final String CL_MODEL = "model";
    public static final String CL_OS = "OS";

    // Notification preferences
    public static final String PUSH_NOTIFICATION = "push_notifications";
    public static final String NOTIFY_RAIN_DELAY = "notify_rain_delay";
    public static final String NOTIFY_WATERING_COMPLETE = "notify_watering_complete";

    // Landscape Description Data: Object Attributes
    public static final String LANDSCAPE_DESCRIPTION = "landscape_description";
    public static final String LANDSCAPE_DEVICE_ID = "device_id";
    public static final String LANDSCAPE_STATION = "station";
    public static final String LANDSCAPE_PLANT_FACTOR = "plant_factor";
    public static final String LANDSCAPE_EFFICIENCY = "efficiency";
    public static final String LANDSCAPE_SCHEDULING_MULTIPLIER = "scheduling_multiplier";
    public static final String LANDSCAPE_ROOT_DEPTH = "root_depth";
    public static final String LANDSCAPE_APPLICATION_RATE = "application_rate";
    public static final String LANDSCAPE_CURRENT_WATER_LEVEL = "current_water_level";
    public static final String LANDSCAPE_AVAILABLE_WATER = "available_water";
    public static final String LANDSCAPE_READILY_AVAILABLE_WATER = "readily_available_water";
    public static final String LANDSCAPE_FIELD_CAPACITY_DEPTH = "field_capacity_depth";
    public static final String LANDSCAPE_FIELD_CAPACITY = "field_capacity";
    /**
     * Several keys here are shortened on the wire ("pwp_depth", "allowable_soil_acc") while the
     * constant names are spelled out; the string value is what must match.
     */
    public static final String LANDSCAPE_PERMANENT_WILTING_POINT_DEPTH = "pwp_depth";
    public static final String LANDSCAPE_PERMANENT_WILTING_POINT = "permanent_wilting_point";
    public static final String LANDSCAPE_MAX_ALLOWABLE_DEPLETION = "max_allowable_depletion";
    public static final String LANDSCAPE_INFILTRATION_RATE = "infiltration_rate";
    public static final String LANDSCAPE_ALLOWABLE_SOIL_ACCUMULATION = "allowable_soil_acc";
    public static final String LANDSCAPE_MICRO_CLIMATE = "micro_climate";
    public static final String LANDSCAPE_MAX_RUNTIME = "max_runtime";
    public static final String LANDSCAPE_REPLENISHMENT_POINT = "replenishment_point";

    /**
     * ZONE_REPORT_ET also holds "etc", so it reads the same key as LANDSCAPE_ET_C.
     */
    public static final String LANDSCAPE_ET_O = "eto";
    public static final String LANDSCAPE_ET_C = "etc";

    // Request headers and preference keys
    public static final String ORBIT_APP_ID = "orbit_app_id";
    public static final String ORBIT_API_KEY = "orbit_api_key";
    public static final String ORBIT_HEADER_APP_ID = "orbit-app-id";
    public static final String ORBIT_HEADER_API_KEY = "orbit-api-key";

    // Session Data: JSON Attributes
    public static final String SESSION = "session";

    // Device Data: Bundles
    public static final String TIMER_ID = "id";
    public static final String TIMER_NAME = "name";

    // Address Data: Sub Object Attributes
    public static final String TIMER_ADDRESS = "address";
    public static final String TIMER_ADDRESS_LINE_ONE = "line_1";
    public static final String TIMER_ADDRESS_LINE_TWO = "line_2";
    public static final String TIMER_ADDRESS_CITY = "city";
    public static final String TIMER_ADDRESS_STATE = "state";
    public static final String TIMER_POSTAL_CODE = "postal_code";
    public static final String TIMER_COUNTRY = "country";
    public static final String TIMER_MAC_ADDRESS = "mac_address";
    public static final String TIMER_LAT = "lat";
    /**
     * The longitude key is the literal "long".
     */
    public static final String TIMER_LONG = "long";


    /**
     * Status and connection fields for a timer; TIMER_IMAGE_URL holds the same "image_url" as
     * IMAGE_URL and LITE_IMAGE_URL.
     */
    public static final String TIMESTAMP = "timestamp";
    public static final String TIMER_STATUS = "status";
    public static final String TIMER_ZONES = "zones";
    public static final String TIMER_IMAGE_URL = "image_url";
    public static final String IMAGE_DATA = "image_data";
    public static final String TIMER_IS_CONNECTED = "is_connected";
    public static final String TIMER_LAST_CONNECTED = "last_connected_at";

    // Device Data: From Device_History
    public static final String TIMEZONE = "timezone";
    public static final String TIMEZONE_ID = "timezone_id";
    public static final String TIMEZONE_NAME = "timezone_name";

    // Device Data: From Timer_Program
    public static final String NUM_STATIONS = "num_stations";
    public static final String FIRMWARE_VERSION = "firmware_version";
    public static final String HARDWARE_VERSION = "hardware_version";
    public static final String WIFI_VERSION = "wifi_version";
    public static final String SUGGESTED_START_TIME = "suggested_start_time";

    // Program Data
    public static final String PROGRAM = "program";
    public static final String PROGRAM_ID = "program_id";
    public static final String PROGRAM_NAME = "name";
    public static final String PROGRAM_TYPE_EVEN = "even";
    public static final String PROGRAM_TYPE_ODD = "odd";
    /**
     * A type value can equal the key that holds that type's data: PROGRAM_TYPE_DAYS and
     * PROGRAM_WEEKDAYS are both "days", and PROGRAM_TYPE_INTERVAL and PROGRAM_INTERVAL are both
     * "interval", so one string serves as value and key.
     */
    public static final String PROGRAM_TYPE_DAYS = "days";
    public static final String PROGRAM_TYPE_INTERVAL = "interval";
    public static final String PROGRAM_WEEKDAYS = "days";
    public static final String PROGRAM_INTERVAL = "interval";
    public static final String PROGRAM_FREQUENCY = "frequency";
    public static final String PROGRAM_CREATED_AT = "created_at";
    public static final String PROGRAM_UPDATED_AT = "updated_at";
    public static final String PROGRAM_BUDGET = "budget";
    public static final String PROGRAM_RUN_TIMES = "run_times";
    public static final String PROGRAM_INTERVAL_START = "interval_start_time";
    public static final String PROGRAM_START_TIMES = "start_times";
    public static final String PROGRAM_SMART = "is_smart_program";

    /**
     * Full wrapper name for a program, as opposed to the short PROGRAM key.
     */
    public static final String SPRINKLER_TIMER_PROGRAM = "sprinkler_timer_program";

    // Lite Timer Data
    public static final String LITE_TIMER_ID = "id";
    public static final String LITE_TIMER_NAME = "name";
    public static final String LITE_TIMER_TYPE = "type";
    public static final String LITE_TIMER_ADDRESS = "address";
    public static final String LITE_TIMER_COUNTRY = "country";
    public static final String LITE_TIMER_POSTAL_CODE = "postal_code";
    public static final String LITE_TIMER_LOCATION = "location";
    public static final String LITE_TIMER_STATIONS = "num_stations";
    public static final String LITE_TIMER_ZONES = "zones";
    public static final String LITE_TIMER_RESTRICTED_FREQUENCY = "restricted_frequency";
    public static final String LITE_TIMER_SUGGESTED_START_TIME = "suggested_start_time";
    public static final String LITE_TIMER_CREATED_AT = "created_at";
    public static final String LITE_TIMER_UPDATED_AT = "updated_at";

    // Lite Program Data
    public static final String LITE_PROGRAM = "program";
    public static final String LITE_PROGRAM_ID = "id";
    public static final String LITE_PROGRAM_DEVICE_ID = "device_id";
    public static final String LITE_PROGRAM_NAME = "name";
    /**
     * "budgets" is plural here, while PROGRAM_BUDGET and WATERING_EVENT_BUDGET are the singular
     * "budget".
     */
    public static final String LITE_PROGRAM_BUDGETS = "budgets";
    public static final String LITE_PROGRAM_FREQUENCY = "frequency";
    public static final String LITE_PROGRAM_FREQUENCY_TYPE = "type";
    public static final String LITE_PROGRAM_FREQUENCY_DAYS = "days";
    public static final String LITE_PROGRAM_FREQUENCY_INTERVALS = "intervals";
    public static final String LITE_PROGRAM_RUN_TIMES = "run_times";
    public static final String LITE_PROGRAM_RUN_TIMES_RUN_TIME = "run_time";
    public static final String LITE_PROGRAM_RUN_TIMES_STATION = "station";
    public static final String LITE_PROGRAM_START_TIMES = "start_times";
    public static final String LITE_PROGRAM_STATIONS = "stations";

    // Station Data: Sub Object Attributes
    public static final String ZONE_SPRINKLER_TYPE = "sprinkler_type";

    // Event Data: Attributes for WEB_SOCKETS EVENTS
    public static final String EVENT = "event";
    public static final String EVENT_TIMESTAMP = "timestamp";
    public static final String EVENT_SERVICE = "service";

    /**
     * Event name strings, matched exactly as written.
     */
    public static final String EVENT_AC_STATUS_CHANGED = "ac_status_changed";
    public static final String EVENT_APP_CONNECTION = "app_connection";
    public static final String EVENT_CHANGE_MODE = "change_mode";
    public static final String EVENT_DELAY = "delay";
    public static final String EVENT_LOW_BATTERY = "low_battery";
    public static final String EVENT_MESSAGE = "message";
    public static final String EVENT_MODE = "mode";
    public static final String EVENT_PERCENT_REMAINING = "percent_remaining";
    public static final String EVENT_PING = "ping";
    public static final String EVENT_RAIN_DELAY = "rain_delay";
    public static final String EVENT_RESET_CONNECTION = "reset_device_connection";
    public static final String EVENT_SKIP_STATION = "skip_active_station";
    public static final String EVENT_TOKEN = "token";
    public static final String EVENT_USER_ID = "user_id";

    // Modes
    public static final String MANUAL = "manual";
    public static final String AUTO = "auto";
    public static final String OFF = "off";

    /**
     * Connection, watering and program event names; EVENT_PROGRAM_LIFECYCLE names the field whose
     * values are the create, update and destroy strings below.
     */
    public static final String EVENT_DEVICE_CONNECTED = "device_connected";
    public static final String EVENT_DEVICE_DISCONNECTED = "device_disconnected";
    public static final String EVENT_AC_CONNECTED = "ac_connected";
    public static final String EVENT_WATERING_COMPLETE = "watering_complete";
    public static final String EVENT_WATERING_IN_PROGRESS_NOTIFICATION = "watering_in_progress_notification";
    public static final String EVENT_NOTIFY_LITE_MONTHLY_REMINDER = "notify_lite_monthly_reminder";
    public static final String EVENT_PROGRAM_LIFECYCLE = "lifecycle_phase";
    public static final String EVENT_PROGRAM_CHANGED = "program_changed";
    // Event Data: Attributes for GCM EVENTS
    public static final String EVENT_GCM = "gcm";
    public static final String EVENT_SPRINKLER_TIMER_FAULT = "sprinkler_timer_fault";
    public static final String EVENT_REGISTER_MOBILE_PUSH_NOTIFICATION_CLIENT = "register_mobile_push_notification_client";
    public static final String EVENT_UNREGISTER_MOBILE_PUSH_NOTIFICATION_CLIENT = "unregister_mobile_push_notification_client";

    /**
     * The three lifecycle phase values: create, update and destroy.
     */
    public static final String EVENT_PROGRAM_CREATE = "create";
    public static final String EVENT_PROGRAM_UPDATE = "update";
    public static final String EVENT_PROGRAM_DESTROY = "destroy";

    /**
     * Single lowercase letters plus "all"; as strings, "all" does not collide with any letter.
     */
    public static final String ACTIVE_A_LETTER = "a";
    public static final String ACTIVE_B_LETTER = "b";
    public static final String ACTIVE_C_LETTER = "c";
    public static final String ACTIVE_D_LETTER = "d";
    public static final String ACTIVE_E_LETTER = "e";
    public static final String ACTIVE_F_LETTER = "f";
    public static final String ACTIVE_ALL_LETTER = "all";

    // Watering Stations
    public static final String STATIONS = "stations";
    public static final String ZONE_STATION_NUMBER = "station";
    public static final String ZONE_NAME = "name";
    public static final String ZONE_NUM_SPRINKLERS = "num_sprinklers";
    /**
     * The key for the landscape kind; the six ZONE_LANDSCAPE strings after it are its values.
     */
    public static final String ZONE_LANDSCAPE_TYPE = "landscape_type";
    public static final String ZONE_LANDSCAPE_COOL_SEASON_TURF = "cool_season_turf";
    public static final String ZONE_LANDSCAPE_WARM_SEASON_TURF = "warm_season_turf";
    public static final String ZONE_LANDSCAPE_ANNUALS = "annual_flowers";
    public static final String ZONE_LANDSCAPE_SHRUBS_PERENNIALS = "shrubs_perennials";
    public static final String ZONE_LANDSCAPE_TREES = "trees";
    public static final String ZONE_LANDSCAPE_DESERT_PLANTS = "desert_plants";
    /**
     * The hours-of-sun key; the four ZONE_SUN strings after it are its values.
     */
    public static final String ZONE_HOURS_SUN = "hours_sun";
    public static final String ZONE_SUN_FULL_SHADE = "full_shade";
    public static final String ZONE_SUN_PARTIAL_SHADE = "partial_shade";
    public static final String ZONE_SUN_SHADE = "sun_shade";
    public static final String ZONE_SUN_FULL_SUN = "full_sun";
    public static final String ZONE_HEAD_SPRAY = "spray";
    public static final String ZONE_HEAD_DRIP = "drip";
    public static final String ZONE_HEAD_ROTARY = "rotory";
    public static final String ZONE_HEAD_ROTOR = "rotor";
    public static final String ZONE_HEAD_IMPACT = "impact";
    public static final String ZONE_HEAD_MIXED = "mixed";
    /**
     * Soil values; "other" is one of them.
     */
    public static final String ZONE_SOIL_CLAY = "clay";
    public static final String ZONE_SOIL_CLAY_LOAM = "clay_loam";
    public static final String ZONE_SOIL_LOAM = "loam";
    public static final String ZONE_SOIL_LOAM_SANDY = "sandy_loam";
    public static final String ZONE_SOIL_SANDY = "sandy";
    public static final String ZONE_SOIL_OTHER = "other";
    /**
     * ZONE_SLOPE_TYPE takes the none, slight and steep values; ZONE_SLOPE_GRADE is a separate key.
     */
    public static final String ZONE_SLOPE_TYPE = "slope_type";
    public static final String ZONE_SLOPE_NONE = "none";
    public static final String ZONE_SLOPE_SLIGHT = "slight";
    public static final String ZONE_SLOPE_STEEP = "steep";
    public static final String ZONE_SLOPE_GRADE = "slope_grade";
    /**
     * Catch cup volumes and the run time that produced them are two separate keys.
     */
    public static final String ZONE_CATCH_CUP_VOLUMES = "catch_cup_volumes";
    public static final String ZONE_CATCH_CUP_RUN_TIME = "catch_cup_run_time";

    // History & Status
    public static final String IMAGE_URL = "image_url";
    public static final String WEATHER = "weather";
    public static final String WEATHER_HISTORY_WEATHER_LOW = "low";
    public static final String WEATHER_HISTORY_WEATHER_HIGH = "high";
    public static final String WEATHER_HISTORY_WEATHER_HUMIDITY = "humidity";
    /**
     * Same string as WEATHER, so a weather object and its weather field use one key name.
     */
    public static final String WEATHER_HISTORY_WEATHER_WEATHER = "weather";
    public static final String WEATHER_HISTORY_WEATHER_WIND_SPEED = "wind_speed";
    public static final String WEATHER_HISTORY_WEATHER_WIND_DIRECTION = "wind_direction";
    /**
     * Eight compass values, each compound one joined by an underscore.
     */
    public static final String WEATHER_HISTORY_WEATHER_WIND_DIRECTION_NORTH = "north";
    public static final String WEATHER_HISTORY_WEATHER_WIND_DIRECTION_NORTH_EAST = "north_east";
    public static final String WEATHER_HISTORY_WEATHER_WIND_DIRECTION_EAST = "east";
    public static final String WEATHER_HISTORY_WEATHER_WIND_DIRECTION_SOUTH_EAST = "south_east";
    public static final String WEATHER_HISTORY_WEATHER_WIND_DIRECTION_SOUTH = "south";
    public static final String WEATHER_HISTORY_WEATHER_WIND_DIRECTION_SOUTH_WEST = "south_west";
    public static final String WEATHER_HISTORY_WEATHER_WIND_DIRECTION_WEST = "west";
    public static final String WEATHER_HISTORY_WEATHER_WIND_DIRECTION_NORTH_WEST = "north_west";
    public static final String WEATHER_HISTORY_WEATHER_PRECIPITATION_PROBABILITY = "precip_prob";
    /**
     * Capital "Date", unlike DEVICE_HISTORY_DATE and the other "date" keys; JSON keys are
     * case-sensitive, so the two do not match each other.
     */
    public static final String DATE = "Date";
    public static final String START_TIME = "start_time";
    public static final String STOP_TIME = "stop_time";
    public static final String RUN_TIME = "run_time";
    public static final String CURRENT_STATION = "current_station";
    public static final String CURRENT_OBSERVATIONS = "current_observations";
    public static final String TEMP = "temp";
    /**
     * Status keys for current watering and rain delay; STATUS_WATERING_START names the time the
     * current station began watering.
     */
    public static final String STATUS_WATERING_STATUS = "watering_status";
    public static final String STATUS_WATERING_START = "started_watering_station_at";
    public static final String RAIN_DELAY_STARTED_AT = "rain_delay_started_at";

    // Watering History Attributes
    public static final String WATERING_EVENT_ID = "id";
    public static final String WATERING_EVENT_DEVICE_ID = "device_id";
    public static final String WATERING_EVENT_STATION = "station";
    public static final String WATERING_EVENT_DATE = "date";
    public static final String WATERING_EVENT_IRRIGATION = "irrigation";
    public static final String WATERING_EVENT_RUN_TIME = "run_time";
    public static final String WATERING_EVENT_PRECIPITATION = "precipitation";
    public static final String WATERING_EVENT_START_TIME = "start_time";
    public static final String WATERING_EVENT_PROGRAM = "program";
    public static final String WATERING_EVENT_PROGRAM_NAME = "program_name";
    public static final String WATERING_EVENT_BUDGET = "budget";
    public static final String WATERING_EVENT_STATUS = "status";
    public static final String WATERING_EVENT_STATUS_SKIPPED = "skipped";
    public static final String WATERING_EVENT_STATUS_COMPLETE = "complete";
    public static final String WATERING_EVENT_STATUS_FAULTED = "faulted";
    // History Endpoints
    public static final String DEVICE_HISTORY_URL = "url";
    public static final String DEVICE_HISTORY_FORMAT_VERSION = "format_version";
    public static final String DEVICE_HISTORY_ENTRIES = "entries";
    public static final String DEVICE_HISTORY_DATE = "date";
    public static final String HISTORY_URL_DATE_FORMAT = "YYYY-MM-dd";
    // Zone Reports
    public static final String ZONE_REPORT_ID = "id";
    public static final String ZONE_REPORT_DEVICE_ID = "device_id";
    public static final String ZONE_REPORT_STATION = "station";
    public static final String ZONE_REPORT_DATE = "date";
    public static final String ZONE_REPORT_ET = "etc";
    public static final String ZONE_REPORT_RAINFALL= "rainfall";
    public static final String ZONE_REPORT_NET_IRRIGATION = "net_irrigation";
    public static final String ZONE_REPORT_GROSS_IRRIGATION = "gross_irrigation";
    public static final String ZONE_REPORT_BEGINNING_BALANCE = "mbo_raw";
    public static final String ZONE_REPORT_ENDING_BALANCE = "mbf_raw";
    // Forecast History & Reports
    public static final String FORECAST = "forecast";

    // Request Users Model
    public static final String DEVICE_AUTHORIZATION = "device_authorizations";
    public static final String DEVICE_AUTHORIZATION_DEVICE_ID = "device_id";
    public static final String DEVICE_AUTHORIZATION_USER_ID = "user_id";
    public static final String DEVICE_AUTHORIZATION_CODE = "authorization_code";
    /**
     * Same strings as DEVICE_AUTHORIZATION_USER_ID and DEVICE_AUTHORIZATION_DEVICE_ID.
     */
    public static final String DEVICE_USER_ID = "user_id";
    public static final String DEVICE_ID = "device_id";

    /**
     * Pattern with hours and minutes only, e.g. "06:30", with no date part.
     */
    public static final String JSON_DATE_FORMAT = "HH:mm";

    public static final String LANDSCAPE_ID = "id";
    /**
     * Device setting keys; RESTRICTED_FREQUENCY is the same string as
     * LITE_TIMER_RESTRICTED_FREQUENCY.
     */
    public static final String WEATHER_FORECAST_ID = "weather_forecast_id";
    public static final String RESTRICTED_TIMES = "restricted_times";
    public static final String RESTRICTED_FREQUENCY = "restricted_frequency";
    public static final String SMART_WATERING_ENABLED = "smart_watering_enabled";
    public static final String WATER_SENSE_MODE = "water_sense_mode";
    public static final String RUN_MODE = "run_mode";
    public static final String RAIN_DELAY = "rain_delay";

    /*
     * Weather Constants
     */
    public static final String WEATHER_SUNNY = "sunny";
    public static final String WEATHER_PARTLY_CLOUDY = "partly_cloudy";
    public static final String WEATHER_CLOUDY = "cloudy";
    public static final String WEATHER_RAIN = "rain";
    public static final String WEATHER_SNOW = "snow";

    public static final String LITE_IMAGE_URL = "image_url";

    public static final String ENABLED = "enabled";

    // In-app purchase attributes
    public static final String IAP_AUTO_RENEWING = "autoRenewing";
    public static final String IAP_DESCRIPTION = "description";
    public static final String IAP_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String IAP_ORDER_ID = "orderId";
    public static final String IAP_PACKAGE_NAME = "packageName";
    public static final String IAP_PRICE = "price";
    public static final String IAP_PRICE_AMOUNT_MICROS = "price_amount_micros";
    public static final String IAP_PRICE_CURRENCY_CODE = "price_currency_code";
    public static final String IAP_PRODUCT_ID = "productId";
    public static final String IAP_PURCHASE_STATE = "purchaseState";
    public static final String IAP_PURCHASE_TIME = "purchaseTime";
    public static final String IAP_PURCHASE_TOKEN = "purchaseToken";
    public static final String IAP_TITLE = "title";
    public static final String IAP_TOKEN = "token";
    public static final String IAP_TYPE = "type";

}
