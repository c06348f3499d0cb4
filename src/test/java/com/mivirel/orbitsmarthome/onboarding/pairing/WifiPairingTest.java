/*
 * Drives the app's Wi-Fi pairing screens against a simulated timer and a stub API server, then
 * checks what the timer and the server received. Each test sets up a fresh install and a signed-in
 * phone, then builds a WifiTimer through timer(), which keeps it in mTimer so tearDown can close
 * it. The first test adds a new timer by picking a listed network and typing its password. The
 * second pairs a known timer again with a typed network: a bad gateway is refused, then DHCP is
 * used.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Switch;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.stubs.api.ApiServer;
import com.mivirel.stubs.timer.WifiTimer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiPairingTest {

    /**
     * Held in a field rather than a local so tearDown can close it even when an assertion ends the
     * test early.
     */
    private WifiTimer mTimer;

    @After
    public void tearDown() {
        // Null when a test fails before calling timer(), so there is nothing to close.
        if (mTimer != null) {
            mTimer.close();
        }
    }

    /**
     * Every test gets a timer offering two networks: the home network with "wpa2" and password
     * "secret12" (typed in the first test), and "Neighbour", which is "open" with no password. The
     * 4 passed here is what the first test expects back as num_stations.
     */
    private WifiTimer timer(String mac) throws Exception {
        mTimer = new WifiTimer(mac, 4, new WifiTimer.AccessPoint(Phone.HOME, "wpa2", "secret12", -55, 6),
                new WifiTimer.AccessPoint("Neighbour", "open", null, -80, 11));
        mTimer.pointAppHere();
        return mTimer;
    }

    @Test
    public void newTimerJoinsTheNetworkPickedFromItsListAndIsNamed() throws Exception {
        ApiServer api = AppTests.freshInstall();
        Phone.setUp("wifi-list@example.com");
        WifiTimer timer = timer("AA:BB:CC:00:11:01");
        // The phone must see both the neighbour's network and the timer's hotspot before pairing
        // starts, so the hotspot has to be picked out of a list with another entry in it.
        Phone.inRange("Neighbour", timer.hotspotSsid());

        OnboardingActivity activity = Phone.start(Model.ADD_NEW_TIMER_KEY);
        AppTests.click(activity, R.id.help_start_pairing_button);
        Phone.waitUntil("the hotspot listed", () -> activity.findViewById(R.id.connect_button).isEnabled());
        AppTests.click(activity, R.id.connect_button);
        // Waiting until Android's Wi-Fi manager records an enabled network shows that the app
        // asked to join the hotspot; only then does the test make the phone join.
        Phone.waitUntil("the phone asking to join", () -> shadowOf(Phone.wifi()).getLastEnabledNetwork() != null);
        Phone.join(timer.hotspotSsid());

        // The password field must be shown as well as the fragment being present, or setText would
        // hit a hidden view.
        Phone.waitUntil("the timer's networks", () -> Phone.fragment(activity, "timer") != null
                && activity.findViewById(R.id.password_text_field).isShown());
        ((EditText) activity.findViewById(R.id.password_text_field)).setText("secret12");
        AppTests.click(activity, R.id.connect_button);
        Phone.waitUntil("the timer joining", timer::joined);
        // The phone goes back to the home network; the naming step is only awaited after that.
        Phone.backHome();

        Phone.waitUntil("the naming step", () -> Phone.fragment(activity, "name") != null);
        List<JSONObject> devices = api.devicesOf("wifi-list@example.com");
        assertEquals(1, devices.size());
        // The server's value is uppercased before comparing, so the check does not depend on the
        // case the server stored.
        assertEquals(timer.mac(), devices.get(0).optString("mac_address").toUpperCase());
        assertEquals(4, devices.get(0).optInt("num_stations"));
    }

    @Test
    public void pairingAgainSendsATypedNetworkAndReturnsOnceTheTimerIsOnline() throws Exception {
        ApiServer api = AppTests.freshInstall();
        Phone.setUp("wifi-manual@example.com");
        WifiTimer timer = timer("AA:BB:CC:00:11:02");
        Timer known = Phone.knownTimer(timer.mac());
        // The phone is already on the hotspot here, so this test never waits for a join request as
        // the first one does.
        Phone.join(timer.hotspotSsid());

        OnboardingActivity activity = Phone.start(Model.PAIR_TIMER_AGAIN_KEY);
        AppTests.click(activity, R.id.help_start_pairing_button);
        Phone.waitUntil("the timer's networks", () -> Phone.fragment(activity, "timer") != null
                && activity.findViewById(R.id.connect_button).isEnabled());
        AppTests.click(activity, R.id.network_spinner_manual);
        // The test requires the password container to be hidden right after switching to manual
        // entry.
        assertFalse(activity.findViewById(R.id.manual_network_password_container).isShown());
        ((EditText) activity.findViewById(R.id.manual_network_ssid)).setText("Neighbour");
        Switch dhcp = activity.findViewById(R.id.manual_network_dhcp);
        dhcp.setChecked(false);
        ((EditText) activity.findViewById(R.id.manual_network_ip)).setText("192.168.1.50");
        ((EditText) activity.findViewById(R.id.manual_network_subnet)).setText("255.255.255.0");
        ((EditText) activity.findViewById(R.id.manual_network_gateway)).setText("192.168.1");
        AppTests.click(activity, R.id.manual_network_connect);
        assertEquals("Invalid gateway", ShadowToast.getTextOfLatestToast());
        // With DHCP back on, the static IP fields no longer apply and the second connect goes
        // through.
        dhcp.setChecked(true);
        AppTests.click(activity, R.id.manual_network_connect);

        Phone.waitUntil("the timer seen online", activity::isFinishing);
        // The last message the timer received must be the ap_connect event. Its sec is "open",
        // matching the open network that the timer itself reported for "Neighbour", and use_dhcp
        // is true because of the switch set just before.
        JSONObject apConnect = timer.received().get(timer.received().size() - 1);
        assertEquals("ap_connect", apConnect.getString("event"));
        assertEquals("Neighbour", apConnect.getString("ssid"));
        assertEquals("open", apConnect.getString("sec"));
        assertTrue(apConnect.getBoolean("use_dhcp"));
        assertTrue(api.device(known.getId()).getBoolean("is_connected"));
    }
}
