/*
 * Sets up the simulated phone around the app in the pairing tests: a logged-in account, location
 * permission, and the Wi-Fi state reported by the shadowed WifiManager and ConnectivityManager.
 * Tests call setUp first, may register a timer with knownTimer, then start OnboardingActivity with
 * a boolean extra. The view and fragment lookups let assertions inspect screens. waitUntil
 * advances the main looper in 20 ms steps alongside real time, so that timers and background
 * threads both progress.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The phone around the app in the pairing tests: its account, its Wi-Fi and the clock. */
final class Phone {

    /**
     * SSID that setUp joins and that backHome returns to; the Bluetooth tests also give it to
     * their timers.
     */
    static final String HOME = "HomeNet";
    /**
     * Static and only ever incremented, so each join registers a network id not used before in
     * this JVM.
     */
    private static int sNetId = 100;

    private Phone() {
    }

    /** A new account, logged in; Wi-Fi on the home network and location granted. */
    static void setUp(String email) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The phone is on the home network before the account is created.
        join(HOME);
        // An array so the callback can write the result; a failed creation leaves it false and the
        // wait is never satisfied.
        boolean[] done = new boolean[1];
        Model.getInstance().createUser(new WeakReference<>(RuntimeEnvironment.getApplication()), email, "password1", "Ann", "Lee",
                (success, error) -> done[0] = success);
        AppTests.waitUntil("account", () -> done[0]);
    }

    /** A timer of the account, registered earlier, with the app's event socket open as at home. */
    static Timer knownTimer(String mac) {
        Timer timer = new Timer();
        timer.setName("Back yard");
        timer.setMacAddress(mac);
        // One flag for the timer creation and one for the event socket, awaited in that order.
        boolean[] done = new boolean[2];
        Model.getInstance().createTimer(timer, (success, error) -> done[0] = success);
        AppTests.waitUntil("timer", () -> done[0]);
        Model.getInstance().connectWebSocket((success, error) -> done[1] = success, true);
        AppTests.waitUntil("event socket", () -> done[1]);
        // Returns the Model's timer looked up by MAC, not the object built above.
        return Model.getInstance().getTimerByMac(mac);
    }

    static OnboardingActivity start(String extra) {
        // The extra is put as boolean true, so the caller chooses which onboarding screen opens by
        // its name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnboardingActivity.class).putExtra(extra, true);
        return Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
    }

    static Fragment fragment(OnboardingActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** True when the view or one below it shows the text. */
    static boolean shows(View view, String text) {
        // Depth-first search; a TextView matches only on exactly equal text while shown on screen.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** What a Wi-Fi scan finds. */
    static void inRange(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            // Every network gets the same level, -50.
            result.level = -50;
            results.add(result);
        }
        shadowOf(wifi()).setScanResults(results);
    }

    /** The phone is on the named Wi-Fi network, as WifiManager and ConnectivityManager report it. */
    static NetworkInfo join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The extra info carries the SSID in double quotes, the form Android reports Wi-Fi SSIDs
        // in.
        shadowOf(networkInfo).setExtraInfo("\"" + ssid + "\"");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // All earlier networks are cleared, so the joined one is the only and active network.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(sNetId++), networkInfo);
        shadowOf(connectivity).setActiveNetworkInfo(networkInfo);
        return networkInfo;
    }

    /** The phone leaves the timer's hotspot for the home network, and says so. */
    static void backHome() {
        // The broadcast carries the same NetworkInfo that join made active, so receivers and the
        // managers agree.
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, join(HOME));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before this returns.
        ShadowLooper.idleMainLooper();
    }

    /** Like AppTests.waitUntil, while the app's clock runs along with the wall clock. */
    static void waitUntil(String what, BooleanSupplier condition) {
        // A deadline of 30 seconds of real time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Advances the main looper's clock by 20 ms, running what falls due, then sleeps 20 ms
            // so other threads can progress.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
