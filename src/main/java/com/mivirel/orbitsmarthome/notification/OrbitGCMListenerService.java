/*
 * Turns incoming GCM data messages into system notifications. onMessageReceived reads string keys
 * from the message bundle and parses an optional JSON event for a delay and device id. It resolves
 * the title and body from string resource names and posts a notification whose id is the hash of
 * the tag. For the two rain-delay categories it adds an action button that broadcasts to the
 * nested NotificationBroadcastReceiver. That receiver dismisses the notification and sends a rain
 * delay through Model. The action key constants are shared by both classes as intent extra names.
 */
package com.mivirel.orbitsmarthome.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmListenerService;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrbitGCMListenerService extends GcmListenerService {

    /**
     * Drawable name used when the message has no icon key.
     */
    private static final String DEFAULT_ICON = "n_icon";

    //notification keys
    private static final String NOTIFICATION_ICON     = "icon";
    private static final String NOTIFICATION_TAG      = "tag";
    private static final String NOTIFICATION_TITLE    = "title_loc_key";
    private static final String NOTIFICATION_BODY     = "body_loc_key";
    private static final String NOTIFICATION_ARGS     = "body_loc_args";
    private static final String NOTIFICATION_CATEGORY = "category";
    /**
     * This value is a JSON string holding the "delay" and "device_id" fields.
     */
    private static final String NOTIFICATION_EVENT = "event";
    private static final String NOTIFICATION_EVENT_DELAY = "delay";

    //notification types
    private static final String MANUAL_CATEGORY = "rain_delay_manual";
    /**
     * Only these two category values get an action button and high priority.
     */
    private static final String AUTO_CATEGORY   = "rain_delay_auto";

    //notification actions
    private static final String DEVICE_ID    = "device_id";
    /**
     * Extra keys on the action broadcast intent; DEVICE_ID is also the key read from the event
     * JSON.
     */
    private static final String ACTION_ID    = "action_id";
    private static final String ACTION_DELAY = "action_delay";
    private static final String ACTION_CATEGORY = "action_title";

    /**
     * @param from SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        // Logs the whole incoming bundle.
        Log.d("pixio", "Bundle: " + bundle.toString());

        String icon      = bundle.getString(NOTIFICATION_ICON);
        if(icon == null)
            icon = DEFAULT_ICON;
        String tag       = bundle.getString(NOTIFICATION_TAG);
        String title     = bundle.getString(NOTIFICATION_TITLE);
        String bodyKey   = bundle.getString(NOTIFICATION_BODY);
        String bodyArgs  = bundle.getString(NOTIFICATION_ARGS);
        String category  = bundle.getString(NOTIFICATION_CATEGORY);

        // These defaults stay in place when there is no event or its JSON fails to parse. If
        // "delay" parses but "device_id" is missing, the delay keeps its parsed value and timerID
        // stays "".
        int  delay = 0;
        String timerID = "";
        try {
            String eventString = bundle.getString(NOTIFICATION_EVENT);
            if (eventString != null) {
                JSONObject jsonObject = new JSONObject(eventString);
                delay = jsonObject.getInt(NOTIFICATION_EVENT_DELAY);
                timerID = jsonObject.getString(DEVICE_ID);
            } else {
                // A message without an event is still shown; it is only reported to Crashlytics.
                Crashlytics.logException(new RuntimeException(String.format("Notification: %s\nNotificationData: %s", null, bundle)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without a body key nothing is posted at all.
        if(bodyKey != null) {
            String body = getStringResourceByName(bodyKey, bodyArgs);

            // The ID comes from the tag, so messages with the same tag replace each other; a
            // missing tag falls back to the body key.
            int randomNotificationID = hash(tag != null ? tag : bodyKey);

            Intent intent = new Intent(this, HomeActivity.class);
            // The notification id is the request code, and FLAG_CANCEL_CURRENT replaces any
            // earlier PendingIntent with that id.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, randomNotificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext());
            // If the title name is null or has no matching resource, getStringResourceByName
            // returns null, so the notification has no title.
            builder.setContentTitle(getStringResourceByName(title));
            builder.setContentText(body);
            builder.setTicker(getStringResourceByName(title));
            builder.setContentIntent(pendingIntent);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            // getIdentifier returns 0 when no drawable of that name exists.
            int iconID = getResources().getIdentifier(icon, "drawable", getPackageName());
            builder.setSmallIcon(iconID);
            builder.setAutoCancel(true);

            if(category != null) {
                // setup events on the notification
                Intent broadCastIntent = new Intent(getApplicationContext(), NotificationBroadcastReceiver.class);
                // Passing the notification id lets the receiver cancel this exact notification
                // later.
                broadCastIntent.putExtra(ACTION_ID, randomNotificationID);
                broadCastIntent.putExtra(ACTION_DELAY, delay);
                broadCastIntent.putExtra(ACTION_CATEGORY, category);
                broadCastIntent.putExtra(DEVICE_ID, timerID);

                // Any other category still carries the extras but gets no action button.
                switch (category) {
                    case MANUAL_CATEGORY:
                        builder.addAction(buildAction(R.drawable.rain_delay, getString(R.string.rain_delay_manual_set_action), broadCastIntent));
                        builder.setPriority(Notification.PRIORITY_HIGH);
                        break;
                    case AUTO_CATEGORY:
                        builder.addAction(buildAction(R.drawable.cancel_x_small, getString(R.string.rain_delay_auto_cancel_action), broadCastIntent));
                        builder.setPriority(Notification.PRIORITY_HIGH);
                        break;
                    default:
                        // nothing special
                        break;
                }
            }

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            // A later message with the same tag produces the same id and replaces this
            // notification.
            notificationManager.notify(randomNotificationID, builder.build());
        }
    }

    /**
     * Uses String.hashCode, so equal strings always map to the same id. Different strings can
     * still collide and then replace each other's notifications.
     */
    private int hash(String s) {
        return s.hashCode();
    }

    /**
     * Handles taps on the action buttons. It is a static nested class, so it can be created
     * without an instance of the service.
     */
    public static class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // getInt returns 0 when the extra is absent.
            int notificationID = bundle.getInt(ACTION_ID);
            String timerId = bundle.getString(DEVICE_ID);
            String category = bundle.getString(ACTION_CATEGORY);
            if(category != null) {
                int delay = bundle.getInt(ACTION_DELAY, 0);
                NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                // The notification is dismissed before the login check, so it closes whether or
                // not a request is sent.
                manager.cancel(notificationID);
                if(Model.getInstance().isUserLoggedIn(context)) {
                    switch (category) {
                        case MANUAL_CATEGORY:
                            // A manual rain delay sends the delay from the message, while the auto
                            // case sends 0.
                            Model.getInstance().sendRainDelay(delay, timerId);
                            break;
                        case AUTO_CATEGORY:
                            // cancel rain delay
                            Model.getInstance().sendRainDelay(0, timerId);
                            break;
                        default:
                            break;
                    }
                }
                else{
                    // When the user is not logged in, only this toast is shown and no rain-delay
                    // request is made.
                    Toast.makeText(context, R.string.unable_to_login, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private NotificationCompat.Action buildAction(int iconResID, String title, Intent intent) {
        // The notification id is the request code, so each notification's action keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), intent.getIntExtra(ACTION_ID, 0), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(iconResID, title, pendingIntent);
    }

    private String getStringResourceByName(String aString) {
        return getStringResourceByName(aString, null);
    }

    /**
     * Looks up a string resource by name and returns null when the name is null or unknown.
     * arguments is a JSON array whose elements become format arguments; for example, ["3","Front"]
     * fills the first two placeholders. If parsing throws, bodyArgs stays null and is passed
     * unchanged to getString.
     */
    private String getStringResourceByName(String aString, String arguments) {
        String packageName = getPackageName();
        if(aString == null) {
            return null;
        }
        int resId = getResources().getIdentifier(aString, "string", packageName);
        String res = null;
        if(resId == 0) {
            return null;
        }
        if(arguments == null) {
            res = getString(resId);
        }
        else {
            // build a string[] from the arguments
            String[] bodyArgs = null;
            try {
                JSONArray jsonArray = new JSONArray(arguments);
                bodyArgs = new String[jsonArray.length()];
                for(int i = 0; i < bodyArgs.length; i++) {
                    bodyArgs[i] = jsonArray.optString(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            res = getString(resId, bodyArgs);
        }
        return res;
    }
}
