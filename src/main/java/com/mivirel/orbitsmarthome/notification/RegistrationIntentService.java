/*
 * Fetches an instance-ID token in the background for the configured sender ID and hands it to
 * Model. It then sends the in-app broadcast "registrationComplete", with "sentTokenToServer"
 * telling whether both steps finished.
 */
package com.mivirel.orbitsmarthome.notification;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.mivirel.orbitsmarthome.model.Model;

/**
 * IntentService responsible for handling GCM token generation and registration with the GCM server.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Becomes true only after both the token fetch and the handoff to Model finish without
        // throwing.
        boolean success = false;
        try {
            String senderID = "YOUR_GCM_SENDER_ID";
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            sendRegistrationToServer(token);
            success = true;
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the completion broadcast is sent even
            // on failure.
            Log.d("pixio", "Failed to complete token refresh", e);
        }

        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("sentTokenToServer", success );
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {
        Model.getInstance().setGCMToken(token);
    }
}
