/*
 * Adapts the async HTTP library's JSON callbacks to the single NetworkerCallback that Networker
 * requests use. Each of the six overrides turns its argument into a JSONObject or null plus an
 * optional message, then hands them to report. report latches mReported so the callback fires once
 * per handler. Success paths pass through withDate, so every success object carries the Date
 * header when the server sent one. Failure paths pass through failureMessage, so the message is
 * never empty. The latch is never cleared, so one handler serves one request.
 */
package com.mivirel.orbitsmarthome.model.networking;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the outcome of one Networker request to its NetworkerCallback, exactly once.
 * <p>
 * Success gives a JSONObject carrying the response's Date header under NetworkConstants.DATE; a
 * JSON array reply is wrapped under NetworkConstants.RESPONSE, and an empty or non-JSON 2xx body
 * gives an object with only the date. Failure gives the server's error JSON when there is one,
 * otherwise null, with a message from the error or the response text.
 * <p>
 * The Networker clients are synchronous, so the callback runs on the requesting thread.
 */
public class OrbitJsonResponseHandler extends JsonHttpResponseHandler {
    private static final String DATE_HEADER = "Date";

    private final Networker.NetworkerCallback mCallback;
    /**
     * Set by the first report and never cleared, so later outcomes from the library are dropped.
     */
    private boolean mReported;

    public OrbitJsonResponseHandler(Networker.NetworkerCallback callback) {
        // Without RFC 5179 mode an empty or plain-text 2xx body arrives at onSuccess(String)
        // instead of being reported as a failure.
        super(false);
        mCallback = callback;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        report(true, withDate(response, headers), null);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        report(true, withDate(wrap(response), headers), null);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // A non-blank text body is passed on as the message so the caller can still read it; a
        // blank one such as "  " gives a null message.
        report(true, withDate(new JSONObject(), headers), isEmpty(responseString) ? null : responseString);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        report(false, errorResponse, failureMessage(statusCode, throwable, null));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        // An array error body is wrapped the same way as a successful one, under
        // NetworkConstants.RESPONSE; a null body stays null rather than becoming an empty object.
        report(false, errorResponse == null ? null : wrap(errorResponse), failureMessage(statusCode, throwable, null));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // A text body on failure is never parsed into JSON; it is only used as the message when
        // the throwable has none.
        report(false, null, failureMessage(statusCode, throwable, responseString));
    }

    /**
     * The library can come back after a callback has run (a callback that throws is turned into
     * a failure of the same request), so only the first outcome is passed on.
     */
    private void report(boolean success, JSONObject json, String message) {
        if (mReported) {
            return;
        }
        mReported = true;
        if (mCallback != null) {
            mCallback.onNetworkRequestFinished(success, json, message);
        }
    }

    private static JSONObject wrap(JSONArray array) {
        JSONObject holder = new JSONObject();
        try {
            holder.put(NetworkConstants.RESPONSE, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holder;
    }

    private static JSONObject withDate(JSONObject json, Header[] headers) {
        // A null success body still yields an object, so the date can be attached and success
        // never reaches the caller as null.
        if (json == null) {
            json = new JSONObject();
        }
        if (headers != null) {
            for (Header header : headers) {
                // HTTP header names are case-insensitive, hence equalsIgnoreCase; the break keeps
                // the first Date header found.
                if (header != null && DATE_HEADER.equalsIgnoreCase(header.getName())) {
                    try {
                        json.put(NetworkConstants.DATE, header.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        return json;
    }

    /**
     * Callers show a non-empty message to the user, so there is always one: the error's own
     * message, else the response text, else the status code.
     */
    private static String failureMessage(int statusCode, Throwable throwable, String responseString) {
        if (throwable != null && !isEmpty(throwable.getMessage())) {
            return throwable.getMessage();
        }
        if (!isEmpty(responseString)) {
            return responseString;
        }
        // Last resort: a 503 with no throwable message and a blank body gives "Request failed
        // (status 503)".
        return "Request failed (status " + statusCode + ")";
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only counts as empty, so a body of spaces is treated like no body at all.
        return s == null || s.trim().length() == 0;
    }
}
