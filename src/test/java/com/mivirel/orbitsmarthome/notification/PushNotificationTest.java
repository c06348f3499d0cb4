/*
 * Exercises push handling from token registration to notification actions. The splash screen
 * starts RegistrationIntentService, and its token must be registered with the server for the user
 * and removed on logout. `deliver` packs a push's tag, category, localisation keys, arguments and
 * event JSON into an Intent and runs it through OrbitGCMListenerService. Notifications are then
 * looked up by an id equal to the tag's hashCode. The tests check that each action changes only
 * its own device's rain delay and removes its notification. They also check that pushes without a
 * category get no action, a push without a body posts nothing, and an action after logout shows a
 * toast.
 */
package com.mivirel.orbitsmarthome.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.home.HomeActivity;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.TimerAddress;
import com.mivirel.orbitsmarthome.splash.SplashScreenActivity;
import com.mivirel.stubs.api.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void tokenIsRegisteredOnTheSocketOnceTheUserIsKnownAndUnregisteredOnLogout() throws Exception {
        ApiServer server = AppTests.freshInstall();
        LiteTimer timer = new LiteTimer();
        timer.setName("Front yard");
        timer.setAddress(new TimerAddress());
        timer.setStationCount(3);
        String userId = AppTests.signUp("push-register@example.com", timer);

        AppTests.coldStart();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // getNextStartedService only returns the intent; the service is run by hand below.
        Intent registration = shadowOf(splash).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        HomeActivity home = AppTests.next(splash, HomeActivity.class);
        // The token arrives after the user is loaded.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        // The token is read back from InstanceID and must appear in the server's list for this
        // user.
        String token = InstanceID.getInstance(home).getToken(null, null, null);
        AppTests.waitUntil("token registered", () -> server.pushTokens(userId).contains(token));

        // Logging out must clear every token the server holds for the user.
        Model.getInstance().logout(home);
        AppTests.waitUntil("token unregistered", () -> server.pushTokens(userId).isEmpty());
    }

    @Test
    public void eachRainDelayNotificationShowsItsTextOpensTheAppAndActsOnItsOwnTimer() throws Exception {
        ApiServer server = AppTests.freshInstall();
        // Two timers with different MAC addresses; the server lists them in sign-up order, which
        // gives the first and second ids.
        AppTests.signUp("push-manual@example.com", timer("AA:00:00:00:01:01"), timer("AA:00:00:00:01:02"));
        String first = server.devicesOf("push-manual@example.com").get(0).getString("id");
        String second = server.devicesOf("push-manual@example.com").get(1).getString("id");
        AppTests.coldStart();

        // Body arguments are a JSON array as text: "Front" and 48 fill the body line asserted
        // below.
        deliver("older", "rain_delay_manual", "push_rain_delay_manual_title", "push_rain_delay_manual_body", "[\"Front\",48]",
                new JSONObject().put("delay", 48).put("device_id", first));
        deliver("newer", "rain_delay_manual", "push_rain_delay_manual_title", "push_rain_delay_manual_body", "[\"Back\",24]",
                new JSONObject().put("delay", 24).put("device_id", second));

        // The notification id is the tag's hashCode.
        Notification older = notifications().getNotification("older".hashCode());
        assertEquals("Rain Expected", older.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Rain is expected at Front. Set a 48 hour rain delay?", older.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.n_icon, older.getSmallIcon().getResId());
        assertEquals("Set Rain Delay", older.actions[0].title.toString());
        assertFalse(shadowOf(older.contentIntent).isCanceled());
        assertEquals(HomeActivity.class.getName(), shadowOf(older.contentIntent).getSavedIntent().getComponent().getClassName());

        // The first timer's action must set 48 hours on the first device only. It removes its own
        // notification and leaves the newer one as the only one posted.
        older.actions[0].actionIntent.send();
        AppTests.waitUntil("rain delay on the first timer", () -> rainDelay(server, first) == 48);
        assertEquals(0, rainDelay(server, second));
        assertNull(notifications().getNotification("older".hashCode()));
        assertEquals(1, notifications().size());
    }

    @Test
    public void autoRainDelayActionCancelsTheDelayOtherPayloadsGetNoActionAndLoggedOutGetsAToast() throws Exception {
        ApiServer server = AppTests.freshInstall();
        AppTests.signUp("push-auto@example.com", timer("AA:00:00:00:02:01"));
        String device = server.devicesOf("push-auto@example.com").get(0).getString("id");
        AppTests.coldStart();
        JSONObject event = new JSONObject().put("delay", 72).put("device_id", device);
        deliver("manual", "rain_delay_manual", "push_rain_delay_manual_title", "push_rain_delay_manual_body", "[\"Front\",72]", event);
        // A 72-hour delay is set first so that the auto notification's action has a delay to
        // cancel.
        notifications().getNotification("manual".hashCode()).actions[0].actionIntent.send();
        AppTests.waitUntil("rain delay set", () -> rainDelay(server, device) == 72);

        // The same event under the rain_delay_auto category changes both the text and the action.
        deliver("auto", "rain_delay_auto", "push_rain_delay_auto_title", "push_rain_delay_auto_body", "[\"Front\",72]", event);
        Notification auto = notifications().getNotification("auto".hashCode());
        assertEquals("Front is on a 72 hour rain delay because rain is expected.", auto.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Cancel Rain Delay", auto.actions[0].title.toString());
        auto.actions[0].actionIntent.send();
        AppTests.waitUntil("rain delay cancelled", () -> rainDelay(server, device) == 0);

        // A push with no category and no event is shown without actions.
        deliver("done", null, "push_watering_complete_title", "push_watering_complete_body", "[\"Front\"]", null);
        Notification done = notifications().getNotification("done".hashCode());
        assertEquals("Watering Complete", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Front has finished watering.", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(done.actions);
        // With no body key, no notification is posted.
        deliver("silent", null, "push_watering_complete_title", null, null, null);
        assertNull(notifications().getNotification("silent".hashCode()));

        deliver("late", "rain_delay_manual", "push_rain_delay_manual_title", "push_rain_delay_manual_body", "[\"Front\",24]",
                new JSONObject().put("delay", 24).put("device_id", device));
        // After logout the action shows the unable-to-login toast and still removes its
        // notification.
        Model.getInstance().logout(RuntimeEnvironment.getApplication());
        notifications().getNotification("late".hashCode()).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_login), ShadowToast.getTextOfLatestToast());
        assertNull(notifications().getNotification("late".hashCode()));
    }

    private static Timer timer(String mac) {
        Timer timer = new Timer();
        timer.setName("Timer " + mac);
        timer.setMacAddress(mac);
        timer.setAddress(new TimerAddress());
        return timer;
    }

    /** A push as the GCM stand-in hands it to the app's listener service. */
    private static void deliver(String tag, String category, String titleKey, String bodyKey, String bodyArgs, JSONObject event) {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), OrbitGCMListenerService.class);
        push.putExtra("from", "sender");
        push.putExtra("tag", tag);
        push.putExtra("category", category);
        push.putExtra("title_loc_key", titleKey);
        push.putExtra("body_loc_key", bodyKey);
        push.putExtra("body_loc_args", bodyArgs);
        push.putExtra("event", event == null ? null : event.toString());
        // Runs the service's start command directly; idling the main looper then lets any posted
        // work finish before the caller asserts.
        Robolectric.buildService(OrbitGCMListenerService.class, push).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private static ShadowNotificationManager notifications() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    private static int rainDelay(ApiServer server, String deviceId) {
        // A device whose status has no rain_delay reads as 0, the value both the cancelled and the
        // untouched checks expect.
        return server.device(deviceId).optJSONObject("status").optInt("rain_delay");
    }
}
