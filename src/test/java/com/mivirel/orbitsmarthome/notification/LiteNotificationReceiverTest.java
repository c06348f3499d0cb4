/*
 * Covers the monthly lite reminder from settings switch to alarm to notification. Switching the
 * reminder on stores a preference on the server's user record and schedules an alarm for noon on
 * the next 1st. Firing that alarm after a cold start posts a reminder that opens Home and leaves
 * an alarm at the same time. Switching it off removes the alarm, and it stays removed after a
 * restart and a boot broadcast. The last test fixes Joda's clock to check month and year
 * roll-over, and checks that a boot only re-arms the alarm.
 */
package com.mivirel.orbitsmarthome.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;
import com.mivirel.stubs.api.ApiServer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LiteNotificationReceiverTest {

    @Test
    public void reminderSwitchedOnFiresOnTheFirstAtNoonInANewProcessShowsTheReminderAndReArms() {
        ApiServer server = AppTests.freshInstall();
        HomeActivity home = home(server, "reminder-on@example.com");
        home.onShowSettings(9, null, 0);
        ShadowLooper.idleMainLooper();
        AppTests.click(home, R.id.lite_notifications_switch);
        // The switch is checked through the server's user record, waiting until the preference is
        // stored as true.
        AppTests.waitUntil("preference on", () -> Boolean.TRUE.equals(preference(server, "reminder-on@example.com")));

        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        DateTime at = new DateTime(alarm.triggerAtTime);
        assertEquals(1, at.getDayOfMonth());
        // 12 * 60 minutes into the day is noon.
        assertEquals(12 * 60, at.getMinuteOfDay());
        // The alarm must lie in the future and within a month and a day, which leaves only the
        // coming 1st.
        assertTrue(at.isAfterNow() && at.isBefore(DateTime.now().plusMonths(1).plusDays(1)));

        // The app state is reset before the alarm fires, so the receiver has to work without the
        // earlier activity.
        AppTests.coldStart();
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Notification reminder = notifications().getNotification(0);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.notification_monthly_reminder), reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The message carries the current month's full name.
        assertEquals(app.getString(R.string.notification_monthly_reminder_message, DateTime.now().toString("MMMM")),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(HomeActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        // An alarm is scheduled again at the same trigger time as the one that fired.
        assertEquals(alarm.triggerAtTime, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void reminderSwitchedOffStaysOffAfterTheNextStart() {
        ApiServer server = AppTests.freshInstall();
        HomeActivity home = home(server, "reminder-off@example.com");
        home.onShowSettings(9, null, 0);
        ShadowLooper.idleMainLooper();
        AppTests.click(home, R.id.lite_notifications_switch);
        AppTests.waitUntil("preference on", () -> Boolean.TRUE.equals(preference(server, "reminder-off@example.com")));
        AppTests.click(home, R.id.lite_notifications_switch);
        // Switching off asks for confirmation, and the okay button confirms it.
        AppTests.clickDialogButton(R.string.okay);
        AppTests.waitUntil("preference off", () -> Boolean.FALSE.equals(preference(server, "reminder-off@example.com")));
        assertNull(alarms().peekNextScheduledAlarm());

        AppTests.coldStart();
        home = AppTests.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), HomeActivity.class);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(Boolean.FALSE, preference(server, "reminder-off@example.com"));
        // A boot broadcast must not bring the alarm back while the preference is false.
        home.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void alarmIsSetForNoonOnTheFirstOfNextMonthAndBootOnlyReArms() {
        AppTests.freshInstall();
        Application app = RuntimeEnvironment.getApplication();
        try {
            // At 31 Jan 15:00 the next 1st at noon is 1 Feb 12:00, which crosses the end of a
            // 31-day month.
            DateTimeUtils.setCurrentMillisFixed(new DateTime(2025, 1, 31, 15, 0).getMillis());
            LiteNotificationReceiver.resetNotificationAlarm(app);
            assertEquals(new DateTime(2025, 2, 1, 12, 0).getMillis(), alarms().getNextScheduledAlarm().triggerAtTime);

            // At 1 Dec 11:00, noon on the same day is still ahead, yet the expected alarm is 1 Jan
            // 2026 12:00. The 1st the clock is on is passed over, and the year rolls over.
            DateTimeUtils.setCurrentMillisFixed(new DateTime(2025, 12, 1, 11, 0).getMillis());
            AppTests.coldStart();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            ShadowLooper.idleMainLooper();
            assertEquals(new DateTime(2026, 1, 1, 12, 0).getMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
            // A boot only reschedules and posts nothing.
            assertFalse(notifications().size() > 0);
        } finally {
            // Puts the real clock back even when an assertion fails, so later tests are not
            // affected.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    /** A user with a lite timer, started again from the launcher and shown Home. */
    private static HomeActivity home(ApiServer server, String email) {
        LiteTimer timer = new LiteTimer();
        timer.setName("Front yard");
        timer.setAddress(new TimerAddress());
        timer.setStationCount(3);
        AppTests.signUp(email, timer);
        AppTests.coldStart();
        return AppTests.next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), HomeActivity.class);
    }

    private static Object preference(ApiServer server, String email) {
        // Null when the user has no preferences object or no reminder key; otherwise the stored
        // value, which callers compare with Boolean.TRUE and Boolean.FALSE.
        return server.user(email).optJSONObject("preferences") == null ? null : server.user(email).optJSONObject("preferences").opt("notify_lite_monthly_reminder");
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Application.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE));
    }
}
