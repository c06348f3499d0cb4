/*
 * Runs Bluetooth pairing through OnboardingActivity against a simulated BleTimer and the API
 * server from AppTests.freshInstall. Each test sets up a logged-in account on the home Wi-Fi
 * through Phone. The connect helper then scans, taps the listed timer and waits for the route
 * choice. From there the tests take the Wi-Fi route, skip it, hit a timer owned by another
 * account, or corrupt a notification. Waits use Phone.waitUntil so that background Bluetooth work
 * and the main looper's clock advance together.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.AppTests;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.orbitsmarthome.onboarding.pairing.socket.TimerJsonSocket;
import com.mivirel.stubs.api.ApiServer;
import com.mivirel.stubs.timer.BleTimer;
import com.mivirel.stubs.timer.WifiTimer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlePairingTest {

    /** Nearby pairing up to the route choice: the scan lists the timer and a tap connects it. */
    private static OnboardingActivity connect(BleTimer timer) {
        // The timer is installed before the activity starts, and the activity opens on the
        // nearby-devices screen.
        timer.install();
        OnboardingActivity activity = Phone.start(OnboardingActivity.NEARBY_DEVICES);
        RecyclerView list = activity.findViewById(R.id.pairing_landing_recycler);
        // Exactly one row is expected, the only timer in range.
        Phone.waitUntil("the timer listed", () -> list.getChildCount() == 1);
        // The row label is the timer's name followed by "(not paired)".
        assertEquals("Front yard (not paired)", ((TextView) list.getChildAt(0).findViewById(R.id.holder_pairing_landing_device_name)).getText().toString());
        list.getChildAt(0).performClick();
        Phone.waitUntil("the route choice", () -> Phone.fragment(activity, "landing_route") != null);
        return activity;
    }

    @Test
    public void nearbyTimerIsPutOnWifiOverBluetoothAndNamed() {
        ApiServer api = AppTests.freshInstall();
        Phone.setUp("ble-wifi@example.com");
        // Arguments here: MAC, 8 stations, name, and one access point on the home SSID with wpa2,
        // a password, rssi -55 and channel 6.
        BleTimer timer = new BleTimer("AA:BB:CC:00:22:01", 8, "Front yard",
                new WifiTimer.AccessPoint(Phone.HOME, "wpa2", "secret12", -55, 6));
        OnboardingActivity activity = connect(timer);

        AppTests.click(activity, R.id.pairing_route_wifi_button);
        // The password field appears only once the timer's network list has arrived over
        // Bluetooth.
        Phone.waitUntil("the timer's networks", () -> activity.findViewById(R.id.password_text_field).isShown());
        // The spinner's default selection must be the home network, with the security, rssi and
        // channel given to the BleTimer.
        TimerJsonSocket.AccessPoint home = (TimerJsonSocket.AccessPoint) ((Spinner) activity.findViewById(R.id.network_spinner)).getSelectedItem();
        assertEquals(Phone.HOME + " wpa2 -55 6", home.ssid + " " + home.securityMode + " " + home.rssi + " " + home.channel);
        EditText password = activity.findViewById(R.id.password_text_field);
        password.setText("wrong");
        AppTests.click(activity, R.id.connect_button);
        // The connect button turning enabled again marks the end of the refused join attempt.
        Phone.waitUntil("the join refused", () -> activity.findViewById(R.id.connect_button).isEnabled());
        assertEquals(activity.getString(R.string.timer_password_wrong), ShadowToast.getTextOfLatestToast());
        // A failed join registers nothing with the server.
        assertTrue(api.devicesOf("ble-wifi@example.com").isEmpty());
        password.setText("secret12");
        AppTests.click(activity, R.id.connect_button);

        Phone.waitUntil("the naming step", () -> Phone.fragment(activity, "name") != null);
        // The timer must have joined the home SSID and been given the server host before the
        // device is registered.
        assertTrue(timer.wifiJoined());
        assertEquals(Phone.HOME, timer.apConnect().getSsid().toStringUtf8());
        assertEquals("device.vendor.example", timer.serverHostName());
        List<JSONObject> devices = api.devicesOf("ble-wifi@example.com");
        assertEquals(1, devices.size());
        // The server's MAC is upper-cased before comparing, since its case may differ from the
        // timer's.
        assertEquals(timer.mac(), devices.get(0).optString("mac_address").toUpperCase());
        assertEquals(8, devices.get(0).optInt("num_stations"));
        // A timer that joined Wi-Fi is registered as connected with its station count.
        assertTrue(devices.get(0).optBoolean("is_connected"));
    }

    @Test
    public void skippingWifiRegistersTheNearbyTimerAtOnce() {
        ApiServer api = AppTests.freshInstall();
        Phone.setUp("ble-skip@example.com");
        // No access point is given, since this timer never scans for Wi-Fi.
        BleTimer timer = new BleTimer("AA:BB:CC:00:22:02", 12, "Front yard");
        OnboardingActivity activity = connect(timer);

        AppTests.click(activity, R.id.pairing_route_skip_button);
        Phone.waitUntil("the naming step", () -> Phone.fragment(activity, "name") != null);
        List<JSONObject> devices = api.devicesOf("ble-skip@example.com");
        assertEquals(1, devices.size());
        assertEquals(timer.mac(), devices.get(0).optString("mac_address").toUpperCase());
        assertEquals(12, devices.get(0).optInt("num_stations"));
        // Skipping Wi-Fi still registers the timer with its 12 stations, but as not connected.
        assertFalse(devices.get(0).optBoolean("is_connected"));
    }

    @Test
    public void aTimerOfAnotherAccountIsRefusedWithADialog() {
        ApiServer api = AppTests.freshInstall();
        Phone.setUp("ble-owner@example.com");
        BleTimer timer = new BleTimer("AA:BB:CC:00:22:04", 6, "Front yard");
        // The first account registers the MAC and opens its event socket; the cold start and
        // second setUp then make a different account the one pairing.
        Phone.knownTimer(timer.mac());
        AppTests.coldStart();
        Phone.setUp("ble-other@example.com");
        OnboardingActivity activity = connect(timer);

        AppTests.click(activity, R.id.pairing_route_skip_button);
        // The refusal is a dialog, found by searching the latest dialog's views for the
        // pairing_timer_create_failed text.
        Phone.waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Phone.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.pairing_timer_create_failed)));
        // The second account gets no device and never reaches the naming step.
        assertTrue(api.devicesOf("ble-other@example.com").isEmpty());
        assertNull(Phone.fragment(activity, "name"));
    }

    @Test
    public void aGarbledNotificationDropsTheLinkAndReconnectsToTheSameTimer() {
        AppTests.freshInstall();
        Phone.setUp("ble-garbled@example.com");
        BleTimer timer = new BleTimer("AA:BB:CC:00:22:03", 6, "Front yard");
        connect(timer);
        // The current link key is kept so the reconnection can be told apart by a new key.
        byte[] firstKey = timer.linkKey();

        BluetoothModel model = BluetoothModel.getInstance();
        // The private mGatt field gives the same GATT object the model uses.
        BluetoothGatt gatt = ReflectionHelpers.getField(model, "mGatt");
        // The fourth characteristic of the first service is the one the timer notifies on.
        BluetoothGattCharacteristic outgoing = gatt.getServices().get(0).getCharacteristics().get(3);
        // Under the framing PacketManagerTest checks, bytes 2 and 3 claim packet 5 of 1, an index
        // the receiver cannot accept.
        outgoing.setValue(new byte[] {0, 0, 5, 1, 9, 9});
        // Called directly, just as the Bluetooth stack delivers a notification.
        model.onCharacteristicChanged(gatt, outgoing);

        // Success needs a confirmed key that differs from the first, proving the link was set up
        // again rather than kept.
        Phone.waitUntil("a new link", () -> timer.keyConfirmed() && !Arrays.equals(firstKey, timer.linkKey()));
        assertTrue(model.isConnected(timer.mac()));
    }
}
