package com.mivirel.orbitsmarthome.model.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.mivirel.orbitsmarthome.model.LandscapeDescription;
import com.mivirel.orbitsmarthome.model.LiteProgram;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.User;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static HTTP helpers for the Orbit server; every call blocks its thread, because both clients are
 * synchronous.
 */
public class Networker {
    private static final String DATE_FORMAT = "HH:mm";

    private static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Shared by all requests, so the api-key header added by one call stays on this client for
     * later calls, including ones made without a key.
     */
    private static final SyncHttpClient client;
    /**
     * Has no default headers and no URL encoding, so callers must pass URLs that are already
     * encoded.
     */
    private static final SyncHttpClient headerless_client;

    static {
        client = new SyncHttpClient();
        client.addHeader("Content-Type"  , CONTENT_TYPE_JSON);
        // Set once at class load, so the app id must be available before Networker is first
        // touched.
        client.addHeader("orbit-app-id", Model.getAppId());

        headerless_client = new SyncHttpClient();
        headerless_client.setURLEncodingEnabled(false);
    }

    /**
     * Checks if the entire device is connected to the network.
     * @return If you're connected to the network.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean networkConnected = false;
        // Any failure, such as a missing service, is reported as not connected rather than thrown.
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            networkConnected = networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return networkConnected;
    }

    /**
     * Checks if a given web address is up.
     * @param webUrl The url of the site to check.
     * @return If the website is up.
     */
    public static boolean isWebsiteUp(String webUrl) {
        try {
            URL url = new URL(webUrl);
            // The connection is not given a timeout or closed here; any non-200 code, redirects
            // included, counts as down.
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            return urlc.getResponseCode() == 200;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Used to log the user in.  Responds with the user's data.
     * @param email User's email
     * @param password User's password
     * @param callback The user's data will be sent back to this callback.
     */
    public static void login(String email, String password, NetworkerCallback callback) {
        JSONObject sessionHolder = new JSONObject();
        try {
            JSONObject session = new JSONObject();
            session.put("email", email);
            session.put("password", password);
            sessionHolder.put("session", session);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(sessionHolder.toString(), ContentType.APPLICATION_JSON);

        // A null key removes any leftover api-key header, so login never sends a previous user's
        // key.
        postRequest(null, NetworkConstants.getLoginUrl(), entity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to create a user for Orbit.
     * @param email User's email
     * @param password User's password
     * @param firstName User's first name
     * @param lastName User's last name
     * @param callback Used to notify when the account was created, or if there was an error.
     */
    public static void createUser(String email, String password, String firstName, String lastName, NetworkerCallback callback) {
        JSONObject userHolder = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("email", email);
            user.put("password", password);
            user.put("first_name", firstName);
            user.put("last_name", lastName);
            userHolder.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(userHolder.toString(), ContentType.APPLICATION_JSON);

        // Also sent without an api key, through the same header-removing path as login.
        postRequest(null, NetworkConstants.getCreateUserUrl(), entity,new OrbitJsonResponseHandler(callback));
    }

    /**
     * Attempts to refresh the user's information
     * @param apiKey User's api key
     * @param uuid User's UUID
     * @param callback The user data will be sent back to this callback
     */
    public static void getUser(String apiKey, String uuid, NetworkerCallback callback) {

        // Reaches the headerless client only when apiKey is null; otherwise the key is attached to
        // the shared client.
        getRequest(apiKey, NetworkConstants.getUser(uuid), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to update the current user.
     * @param apiKey User's api key.
     * @param user The user to send to the server.
     * @param callback Used to notify when the user has been updated.
     */
    public static void updateUser(String apiKey, User user, NetworkerCallback callback) {
        StringEntity entity = new StringEntity(user.getUserJson().toString(), ContentType.APPLICATION_JSON);
        putRequest(apiKey, NetworkConstants.getUser(user.getId()), entity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to request a password reset email.  This will only send out the email.  Once executed,
     * the user will need to check their email for the password reset key.
     * @param email User's email.
     * @param callback Used to notify if an email was successfully sent or not.
     */
    public static void passwordResetRequest(String email, NetworkerCallback callback) {
        JSONObject emailHolder = new JSONObject();
        try {
            emailHolder.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(emailHolder.toString(), ContentType.APPLICATION_JSON);
        // Sent without an api key, since the user is not logged in at this point.
        postRequest(null, NetworkConstants.getResetEmailUrl(), entity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to reset the user's password.  Sends the email's reset key and a new password to the
     * server to check.
     * @param resetKey The key provided from the password reset email
     * @param password The new password
     * @param callback Used to notify whether the reset succeeded or not.
     */
    public static void passwordReset(String resetKey, String password, NetworkerCallback callback) {
        JSONObject resetHolder = new JSONObject();
        try {
            resetHolder.put("password", password);
            resetHolder.put("password_reset_token", resetKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(resetHolder.toString(), ContentType.APPLICATION_JSON);
        postRequest(null, NetworkConstants.getResetUrl(), entity, new OrbitJsonResponseHandler(callback));
    }
    /**
     * Loads all the devices and their respective information from the server.
     * @param apiKey User's api key.
     * @param callback Used to send the timers returned from the server to the callback.
     */
    public static void getTimers(String apiKey, NetworkerCallback callback) {
        getRequest(apiKey, NetworkConstants.getDevicesUrl(), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Creates the device on the server.
     * @param apiKey User's api key.
     * @param timer The timer to send to the server.
     * @param callback The server's response will be sent to this callback.
     */
    public static void createTimer(String apiKey, Timer timer, NetworkerCallback callback) {
        StringEntity entity = new StringEntity(timer.getJSON().toString(), ContentType.APPLICATION_JSON);

        postRequest(apiKey, NetworkConstants.getDevicesUrl(), entity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to update a device.  All of the timer's information is sent.
     * @param apiKey User's api key.
     * @param timer The timer to send to the server.
     * @param callback Used to notify that the timer was updated.
     */
    public static void updateTimer(String apiKey, Timer timer, NetworkerCallback callback) {
        StringEntity entity = new StringEntity(timer.getJSON().toString(), ContentType.APPLICATION_JSON);

        putRequest(apiKey, NetworkConstants.getDeviceUrl(timer.getId()), entity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to remove/delete a device.  This cannot undo the deletion of a timer.
     * @param apiKey User's api key.
     * @param timer The timer who's id will be used to notify the server of the deletion.
     * @param callback Used to notify that the timer was deleted.
     */
    public static void deleteTimer(String apiKey, Timer timer, NetworkerCallback callback) {
        // A null key leaves any earlier key header in place rather than removing it.
        if (apiKey != null) {
            client.addHeader("orbit-api-key", apiKey);
        }
        client.delete(NetworkConstants.getDeviceUrl(timer.getId()), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to retrieve the forecast data for this timer
     * @param forecastId The timer's forecast id.
     * @param callback A JSONObject of the forecast will be sent to this callback.
     */
    public static void getForecast(String forecastId, NetworkerCallback callback) {
        // Sends whatever api-key header an earlier call left on the shared client.
        client.get(NetworkConstants.getForecastUrl(forecastId), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Attempts to sync all programs for this account.
     * @param apiKey User's api key.
     * @param callback Used to notify when the programs have been retrieved.
     */
    public static void getPrograms(String apiKey, NetworkerCallback callback) {
        getRequest(apiKey, NetworkConstants.getProgramsUrl(), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Sends a new program to the server to be sync'd.
     * @param apiKey User's api key.
     * @param program The program to send.
     * @param callback Used to notify if the program was successfully sync'd.
     */
    public static void createProgram(String apiKey, Program program, NetworkerCallback callback) {
        StringEntity entity = new StringEntity(program.getJSON().toString(), ContentType.APPLICATION_JSON);

        postRequest(apiKey, NetworkConstants.getProgramsUrl(), entity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Updates an already created program.
     * @param apiKey User's api key.
     * @param program The programs to send.
     * @param callback Used to notify if the program was successfully sync'd.
     */
    public static void updateProgram(String apiKey, Program program, NetworkerCallback callback) {
        StringEntity entity = new StringEntity(program.getJSON().toString(), ContentType.APPLICATION_JSON);

        putRequest(apiKey, NetworkConstants.getProgramUrl(program.getProgramId()), entity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to remove a program.  This cannot be undone by the app.
     * @param apiKey User's api key.
     * @param program The program who's id will be sent to the server.
     * @param callback Used to notify if the program was successfully removed.
     */
    public static void deleteProgram(String apiKey, Program program, NetworkerCallback callback) {
        if (apiKey != null) {
            client.addHeader("orbit-api-key", apiKey);
        }
        client.delete(NetworkConstants.getProgramUrl(program.getProgramId()), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Attempts to sync all timers in this account.
     * @param apiKey User's api key.
     * @param callback Used to notify when the timers have been retrieved.
     */
    public static void getLiteTimer(String apiKey, NetworkerCallback callback) {
        getRequest(apiKey, NetworkConstants.getLiteDeviceUrl(), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Sends a new timer to the server to be sync'd.
     * @param apiKey User's api key.
     * @param liteTimer The timer to send.
     * @param callback Used to notify if the timer was successfully sync'd.
     */
    public static void createLiteTimer(String apiKey, LiteTimer liteTimer, NetworkerCallback callback) {
        StringEntity entity = new StringEntity(liteTimer.getJSON().toString(), ContentType.APPLICATION_JSON);

        postRequest(apiKey, NetworkConstants.getLiteDeviceUrl(), entity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Updates an already created timer.
     * @param apiKey User's api key.
     * @param liteTimer The timer to send.
     * @param callback Used to notify if the timer was successfully sync'd.
     */
    public static void updateLiteTimer(String apiKey, LiteTimer liteTimer, NetworkerCallback callback) {
        StringEntity entity = new StringEntity(liteTimer.getJSON().toString(), ContentType.APPLICATION_JSON);

        putRequest(apiKey, NetworkConstants.getLiteDeviceUrl(liteTimer.getId()), entity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to remove a timer.  This cannot be undone by the app.
     * @param apiKey User's api key.
     * @param liteTimer The timer who's id will be sent to the server.
     * @param callback Used to notify if the timer was successfully removed.
     */
    public static void deleteLiteTimer(String apiKey, LiteTimer liteTimer, NetworkerCallback callback) {
        if (apiKey != null) {
            client.addHeader("orbit-api-key", apiKey);
        }
        client.delete(NetworkConstants.getLiteDeviceUrl(liteTimer.getId()), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Attempts to sync all programs for this account.
     * @param apiKey User's api key.
     * @param callback Used to notify when the programs have been retrieved.
     */
    public static void getLitePrograms(String apiKey, NetworkerCallback callback) {
        getRequest(apiKey, NetworkConstants.getLiteProgramsUrl(), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Sends a new program to the server to be sync'd.
     * @param apiKey User's api key.
     * @param liteProgram The program to send.
     * @param callback Used to notify if the program was successfully sync'd.
     */
    public static void createLiteProgram(String apiKey, LiteProgram liteProgram, NetworkerCallback callback) {
        StringEntity entity = new StringEntity(liteProgram.getJSON().toString(), ContentType.APPLICATION_JSON);

        postRequest(apiKey, NetworkConstants.getLiteProgramsUrl(), entity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Updates an already created program.
     * @param apiKey User's api key.
     * @param liteProgram The programs to send.
     * @param callback Used to notify if the program was successfully sync'd.
     */
    public static void updateLiteProgram(String apiKey, LiteProgram liteProgram, NetworkerCallback callback) {
        StringEntity entity = new StringEntity(liteProgram.getJSON().toString(), ContentType.APPLICATION_JSON);

        putRequest(apiKey, NetworkConstants.getLiteProgramUrl(liteProgram.getProgramId()), entity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to remove a program.  This cannot be undone by the app.
     * @param apiKey User's api key.
     * @param liteProgram The program who's id will be sent to the server.
     * @param callback Used to notify if the program was successfully removed.
     */
    public static void deleteLiteProgram(String apiKey, LiteProgram liteProgram, NetworkerCallback callback) {
        if (apiKey != null) {
            client.addHeader("orbit-api-key", apiKey);
        }
        client.delete(NetworkConstants.getLiteProgramUrl(liteProgram.getProgramId()), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to retrieve the watering history for this timer.
     * @param apiKey User's api key.
     * @param deviceId The timer id.
     * @param callback Receives the watering history from the server.
     */
    public static void getWateringHistory(String apiKey, String deviceId, NetworkerCallback callback) {
        getRequest(apiKey, NetworkConstants.getWateringHistoryUrl(deviceId), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to retrieve the history endpoints for this timer.
     * @param apiKey User's api key.
     * @param deviceId The timer id.
     * @param callback Receives the history endpoints from the server.
     */
    public static void getHistoryEndpoints(String apiKey, String deviceId, NetworkerCallback callback) {
        getRequest(apiKey, NetworkConstants.getHistoryEndpointsUrl(deviceId), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Loads a single history entry from the given url.
     * @param apiKey User's api key.
     * @param url The url of the history entry.
     * @param callback Receives the history entry from the server.
     */
    public static void loadHistoryEntry(String apiKey, String url, NetworkerCallback callback) {
        // The URL is used exactly as given, so it must be a complete address.
        getRequest(apiKey, url, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Retrieves a list of all the landscape descriptions for a timer.
     * @param apiKey User's api key.
     * @param deviceId The timer id.
     * @param callback Used to notify if the landscape descriptions were retrieved.
     */
    public static void getLandscapeDescriptions(String apiKey, String deviceId, NetworkerCallback callback) {
        getRequest(apiKey, NetworkConstants.getLandscapeDescriptionUrl(deviceId), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to reset a landscape description.
     * @param apiKey User's api key.
     * @param landscapeDescriptionId The landscape description's id.
     * @param callback Used to notify when the reset has finished.
     */
    public static void putLandscapeDescriptionReset(String apiKey, String landscapeDescriptionId, NetworkerCallback callback) {
        // Sends no body; the reset is signalled by the URL alone.
        putRequest(apiKey, NetworkConstants.getLandscapeDescriptionResetUrl(landscapeDescriptionId), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Used to update a landscape description, i.e. Using shade or Using slope.
     * @param apiKey User's api key.
     * @param landscapeDescription The description to send.
     * @param callback Used to notify when the landscape description was updated.
     */
    public static void putLandscapeDescription(String apiKey, LandscapeDescription landscapeDescription, NetworkerCallback callback) {
        String id = landscapeDescription.getId();
        JSONObject object = new JSONObject();
        try {
            JSONObject descriptionJson = landscapeDescription.getJSON();
            // The description is wrapped under "landscape_description" before it is sent.
            object.put("landscape_description", descriptionJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(object.toString(), ContentType.APPLICATION_JSON);

        putRequest(apiKey, NetworkConstants.getLandscapeDescriptionUrl(id), entity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Retrieves a list of all the zone reports for a timer.
     * @param apiKey User's api key.
     * @param deviceId The timer id.
     * @param callback Used to notify if the zone reports were retrieved.
     */
    public static void getZoneReports(String apiKey, String deviceId, NetworkerCallback callback) {
        getRequest(apiKey, NetworkConstants.getZoneReportUrl(deviceId), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Requests an authorization code for a device.
     * @param apiKey The user's API key
     * @param deviceId The device id to request a code for.
     * @param callback Receives the server's response.
     */
    public static void getDeviceAuthorizationCode(String apiKey, String deviceId, NetworkerCallback callback) {
        JSONObject toSend = generateDeviceAuthorization(deviceId);
        StringEntity stringEntity = new StringEntity(toSend.toString(), ContentType.APPLICATION_JSON);
        postRequest(apiKey, NetworkConstants.getDeviceAuthorizationsUrl(), stringEntity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Requests an authorization code for a user.
     * @param apiKey The user's API key
     * @param userId The user id to request a code for.
     * @param callback Receives the server's response.
     */
    public static void getUserAuthorizationCode(String apiKey, String userId, NetworkerCallback callback) {
        JSONObject toSend = generateUserAuthorization(userId);
        StringEntity stringEntity = new StringEntity(toSend.toString(), ContentType.APPLICATION_JSON);
        // Uses the same endpoint as device authorization; the server tells the two apart by the
        // "user_id" key.
        postRequest(apiKey, NetworkConstants.getDeviceAuthorizationsUrl(), stringEntity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Sends an authorization code together with a device id.
     * @param apiKey The user's API key
     * @param deviceId The deviceid to give
     * @param authorizationCode the generated authorization key from the server to identify this request
     * @param callback Receives the server's response.
     */
    public static void sendDeviceAuthorizationCode(String apiKey, String deviceId, String authorizationCode, NetworkerCallback callback) {
        JSONObject toSend = generateSendDeviceAuthorization(deviceId, authorizationCode);
        StringEntity stringEntity = new StringEntity(toSend.toString(), ContentType.APPLICATION_JSON);
        // PUT to the authorizations URL confirms a code; POST to the same URL requests one.
        putRequest(apiKey, NetworkConstants.getDeviceAuthorizationsUrl(), stringEntity, new OrbitJsonResponseHandler(callback));

    }

    /**
     * Sends a user authorization code.
     * @param apiKey The user's API key
     * @param authorizationCode the generated authorization key from the server to identify this request
     * @param callback Receives the server's response.
     */
    public static void sendUserAuthorizationCode(String apiKey, String authorizationCode, NetworkerCallback callback) {
        JSONObject toSend = generateSendUserAuthorization(authorizationCode);
        StringEntity stringEntity = new StringEntity(toSend.toString(), ContentType.APPLICATION_JSON);
        putRequest(apiKey, NetworkConstants.getDeviceAuthorizationsUrl(), stringEntity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Send the deleteAuthorization
     * @param apiKey The user's API key
     * @param userId The user id to be deauthorized
     * @param deviceId The device ID to be deauthorized
     * @param callback Receives the server's response.
     */
    public static void sendDeleteAuthorization(String apiKey, String userId, String deviceId, NetworkerCallback callback) {
        JSONObject toSend = generateDeleteUserAuthorization(userId, deviceId);
        StringEntity stringEntity = new StringEntity(toSend.toString(), ContentType.APPLICATION_JSON);
        // DELETE with a JSON body identifying both user and device.
        deleteRequest(apiKey, NetworkConstants.getDeviceAuthorizationsUrl(), stringEntity, new OrbitJsonResponseHandler(callback));
    }

    /**
     * Download the list of users that are subscribed to a DeviceId
     * @param apiKey The user's API key
     * @param deviceId The deviceid to lookup.
     * @param callback Receives the users from the server.
     */
    public static void getUsersForDeviceId(String apiKey, String deviceId, NetworkerCallback callback) {
        getRequest(apiKey, NetworkConstants.getUsersForDeviceUrl(deviceId), new OrbitJsonResponseHandler(callback));
    }

    /**
     * Builds {"device_authorizations": {"device_id": id}}.
     */
    private static JSONObject generateDeviceAuthorization(String deviceId) {
        JSONObject deviceAuthorizationHolderJSON = new JSONObject();
        JSONObject deviceAuthorizationJSON = new JSONObject();
        try {
            deviceAuthorizationJSON.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            deviceAuthorizationHolderJSON.put("device_authorizations", deviceAuthorizationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceAuthorizationHolderJSON;
    }

    private static JSONObject generateUserAuthorization(String userId) {
        JSONObject deviceAuthorizationHolderJSON = new JSONObject();
        JSONObject deviceAuthorizationJSON = new JSONObject();
        try {
            deviceAuthorizationJSON.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            deviceAuthorizationHolderJSON.put("device_authorizations", deviceAuthorizationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceAuthorizationHolderJSON;
    }

    /**
     * Builds {"device_authorizations": {"device_id": ..., "authorization_code": ...}}.
     */
    private static JSONObject generateSendDeviceAuthorization(String deviceId, String authorizationCode) {
        JSONObject deviceAuthorizationHolderJSON = new JSONObject();
        JSONObject deviceAuthorizationJSON = new JSONObject();
        try {
            deviceAuthorizationJSON.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            deviceAuthorizationJSON.put("authorization_code", authorizationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            deviceAuthorizationHolderJSON.put("device_authorizations", deviceAuthorizationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceAuthorizationHolderJSON;
    }

    private static JSONObject generateSendUserAuthorization(String authorizationCode) {
        JSONObject deviceAuthorizationHolderJSON = new JSONObject();
        JSONObject deviceAuthorizationJSON = new JSONObject();

        try {
            deviceAuthorizationJSON.put("authorization_code", authorizationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            deviceAuthorizationHolderJSON.put("device_authorizations", deviceAuthorizationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceAuthorizationHolderJSON;
    }

    /**
     * Builds {"device_authorizations": {"user_id": ..., "device_id": ...}}.
     */
    private static JSONObject generateDeleteUserAuthorization(String userId, String deviceId) {
        JSONObject deviceAuthorizationHolderJSON = new JSONObject();
        JSONObject deviceAuthorizationJSON = new JSONObject();

        try {
            deviceAuthorizationJSON.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            deviceAuthorizationJSON.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            deviceAuthorizationHolderJSON.put("device_authorizations", deviceAuthorizationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceAuthorizationHolderJSON;
    }

    /**
     * Returns null only for a null response; otherwise returns a Program, even when no restriction
     * fields are present.
     */
    public static Program parseRestrictedProgramResponse(JSONObject response) {
        Program program = null;
        if (response != null) {
            program = new Program();
            //Check if there is a restricted day portion
            String dayType = response.optString("type", null);
            // An unknown or missing "type" leaves every day restriction off.
            if (dayType != null) {
                //Check for all restriction types
                switch (dayType) {
                    case "days":
                        program.setWeekdaysEnabled(true);
                        JSONArray restrictedWeekdays = response.optJSONArray("days");
                        if (restrictedWeekdays != null) {
                            // Indexes 0–6. A value of 7 or above, or below -1, throws
                            // ArrayIndexOutOfBoundsException.
                            boolean[] weekdays = new boolean[7];
                            for (int i = 0; i < restrictedWeekdays.length(); i++) {
                                int restrictedDay = restrictedWeekdays.optInt(i, -1);
                                // -1 marks an entry that is not an int; such entries are skipped.
                                if (restrictedDay != -1) {
                                    weekdays[restrictedDay] = true;
                                }
                            }
                            program.setWeekdays(weekdays);
                        }
                        break;
                    case "even":
                        program.setEvenEnabled(true);
                        break;
                    case "odd":
                        program.setOddEnabled(true);
                        break;
                }
            }


            JSONArray restrictedTimes = response.optJSONArray("restricted_times");
            if (restrictedTimes != null) {
                // Start and end times are added independently, so an unparsable start can leave
                // the two lists out of step.
                for (int i = 0; i < restrictedTimes.length(); i++) {
                    JSONObject restrictedObject = restrictedTimes.optJSONObject(i);
                    if (restrictedObject != null) {
                        String startTimeString = restrictedObject.optString("start_time", null);
                        DateTime startTime = parseTime(startTimeString);
                        if (startTime != null) {
                            program.addRestrictedStartTime(startTime);
                        }

                        // The server names the end "stop_time".
                        String endTimeString = restrictedObject.optString("stop_time", null);
                        DateTime endTime = parseTime(endTimeString);
                        if (endTime != null) {
                            program.addRestrictedEndTime(endTime);
                        }
                    }
                }
            }
        }
        return program;
    }

    /**
     * Expects "HH:mm", e.g. "06:30" gives today at 06:30:00.000 in the default time zone. Any
     * other shape returns null, and non-numeric parts throw NumberFormatException.
     */
    public static DateTime parseTime(String time) {
        DateTime returnObject = null;
        if (time != null) {
            String[] split = time.split(":");
            if (split.length == 2) {
                int hour = Integer.parseInt(split[0]);
                int minute = Integer.parseInt(split[1]);
                returnObject = new DateTime(DateTime.now());
                // withTime throws if the hour is outside 0–23 or the minute outside 0–59.
                returnObject = returnObject.withTime(hour, minute, 0, 0);
            }
        }
        return returnObject;
    }



    private static void getRequest(String apiKey, String url, OrbitJsonResponseHandler handler) {
        // The cast selects the RequestParams overload instead of the StringEntity one.
        getRequest(apiKey, url, (RequestParams) null, handler);
    }

    private static void getRequest(String apiKey, String url, RequestParams params, OrbitJsonResponseHandler handler) {
        if (apiKey != null) {
            client.addHeader("orbit-api-key", apiKey);
            // The key header persists on the shared client after this call.
            client.get(url, params, handler);
        } else {
            // Params are dropped on this path; with a null key the request goes out with no app-id
            // or content-type header.
            headerless_client.get(url, handler);
        }
    }

    private static void getRequest(String apiKey, String url, StringEntity entity, OrbitJsonResponseHandler handler) {
        if (apiKey != null) {
            client.addHeader("orbit-api-key", apiKey);
        }
        // A GET with a body; the key header is only added, never cleared.
        client.get(null, url, entity, CONTENT_TYPE_JSON, handler);
    }

    private static void putRequest(String apiKey, String url, OrbitJsonResponseHandler handler) {
        putRequest(apiKey, url, (RequestParams) null, handler);
    }

    private static void putRequest(String apiKey, String url, RequestParams params, OrbitJsonResponseHandler handler) {
        if (apiKey != null) {
            client.addHeader("orbit-api-key", apiKey);
        }
        // A null params argument sends the PUT with no body.
        client.put(url, params, handler);
    }

    private static void putRequest(String apiKey, String url, StringEntity entity, OrbitJsonResponseHandler handler) {
        if (apiKey != null) {
            client.addHeader("orbit-api-key", apiKey);
        }
        client.put(null, url, entity, CONTENT_TYPE_JSON, handler);
    }

    private static void deleteRequest(String apiKey, String url, StringEntity entity, OrbitJsonResponseHandler handler) {
        if (apiKey != null) {
            client.addHeader("orbit-api-key", apiKey);
        }
        client.delete(null, url, entity, CONTENT_TYPE_JSON, handler);
    }

    private static void postRequest(String apiKey, String url, OrbitJsonResponseHandler handler) {
        postRequest(apiKey, url, (RequestParams) null, handler);
    }

    private static void postRequest(String apiKey, String url, RequestParams params, OrbitJsonResponseHandler handler) {
        if (apiKey != null) {
            client.addHeader("orbit-api-key", apiKey);
        }
        client.post(url, params, handler);
    }

    private static void postRequest(String apiKey, String url, StringEntity entity, OrbitJsonResponseHandler handler) {
        if (apiKey != null) {
            client.addHeader("orbit-api-key", apiKey);
        } else {
            client.removeHeader("orbit-api-key");
        }
        client.post(null, url, entity, CONTENT_TYPE_JSON, handler);
    }

    /**
     * Called once per request when the server responds or the request fails.
     */
    public interface NetworkerCallback {
        /**
         * Action to perform when the network request has returned.
         * It is up to the caller to check if an error was present.
         * @param success If the request was successful.
         * @param response The response from the server.
         * @param message A message describing the result.
         */
        void onNetworkRequestFinished(boolean success, @Nullable JSONObject response, @Nullable String message);
    }
}
