package com.mivirel.orbitsmarthome.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.util.Locale;

import org.joda.time.DateTime;

public class LiteNotificationReceiver extends BroadcastReceiver {

    public static String NOTIFICATION_PREF = "lite notification pref key";
    public static String NOTIFICATION_ENABLED_PREF = "lite notification enabled pref key";
    public static String DATE_FORMAT = "MMMM";

    /** This method sends the monthly reminder
     * notification and updates the alarm that
     * sends this receiver the next one.
     * The notification is sent every 1st of the month
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Read from this device's preferences, which a cold start (alarm, boot) still has.
        boolean notificationsEnabled = context.getSharedPreferences(NOTIFICATION_PREF, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_ENABLED_PREF, false);
        // only do anything if the user has
        // approved notifications
        if (notificationsEnabled) {
            String action = intent.getAction();
            // After a reboot the alarm is only rescheduled, so no reminder is shown for the boot
            // broadcast itself.
            if (action == null || !action.equals("android.intent.action.BOOT_COMPLETED")) {
                this.sendNotification(context);
            }
            // Each delivery schedules the next one, because the alarm set here fires once and does
            // not repeat.
            resetNotificationAlarm(context);
        }
    }

    /**
     * This method sets the next alarm to send the notification.
     * @param context
     */
    public static void resetNotificationAlarm(Context context) {

        // set the next notification to be the 1st day of the next month
        DateTime notificationTime = DateTime.now().plusMonths(1).withDayOfMonth(1).withTime(12, 0, 0, 0);

        // finally setup the alarm
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set the alarm
        if (Utilities.isMarshmallowOrGreater()) {
            // From Marshmallow on, a plain set alarm can be held back in Doze; this call lets it
            // fire while the device is idle.
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notificationTime.getMillis(), getNotificationIntent(context));
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, notificationTime.getMillis(), getNotificationIntent(context));
        }
        // also save that the alarm has been set
        setLiteNotificationPreference(context, true);
    }

    /**
     * This method stops the notification alarm.
     *
     * @param context
     */
    public static void stopNotificationAlarm(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancel matches the intent built the same way as in reset, with request code 0 and this
        // receiver as target.
        alarm.cancel(getNotificationIntent(context));

        // also save that the alarm has been stopped
        setLiteNotificationPreference(context, false);
    }

    /**
     * This method sends a notification to the user.
     */
    @SuppressWarnings("deprecation")
    private void sendNotification(Context context) {

        Intent intent = new Intent(context, HomeActivity.class);
        // Request code 0 with FLAG_CANCEL_CURRENT means each reminder replaces the previous tap
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.notification_monthly_reminder));
        builder.setContentText(context.getString(R.string.notification_monthly_reminder_message, DateTime.now().toString(DATE_FORMAT, Locale.getDefault())));
        builder.setTicker(context.getString(R.string.notification_monthly_reminder));
        builder.setContentIntent(pendingIntent);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_monthly_reminder_message, DateTime.now().toString(DATE_FORMAT, Locale.getDefault()))));
        // The icon is looked up by name; a lookup that finds nothing returns 0.
        int iconID = context.getResources().getIdentifier("n_icon", "drawable", context.getPackageName());
        builder.setSmallIcon(iconID);
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed ID of 0 makes each monthly reminder replace the earlier one instead of stacking.
        notificationManager.notify(0, builder.build());
    }

    /**
     * This method returns the pending intent
     * that is used to fire the alarm
     *
     * @param context
     * @return This pending intent
     */
    private static PendingIntent getNotificationIntent(Context context) {
        // Request code 0 and flags 0 return the same PendingIntent on every call, so schedule and
        // cancel refer to one alarm.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, LiteNotificationReceiver.class), 0);
    }

    /**
     * This method overwrites the Lite Notification preference
     *
     * @param context
     * @param isEnabled
     */
    private static void setLiteNotificationPreference(Context context, boolean isEnabled) {
        // Both resetting and stopping the alarm write the preference that onReceive checks.
        context.getSharedPreferences(NOTIFICATION_PREF, Context.MODE_PRIVATE).edit().putBoolean(NOTIFICATION_ENABLED_PREF, isEnabled).apply();
        Model.getInstance().updateUserNotificationPrefs(context.getApplicationContext(), "notify_lite_monthly_reminder", isEnabled, null);
    }
}
