// Stand-in for the sprinkler timer's own Wi-Fi hotspot: its JSON socket (one object per message, ended by 0x04) on a loopback port.
package com.mivirel.stubs.timer;

import com.mivirel.orbitsmarthome.onboarding.pairing.WiFiFragment;
import com.mivirel.orbitsmarthome.onboarding.pairing.socket.TimerJsonSocket;
import com.mivirel.stubs.api.ApiServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiTimer {

    static final String HOST_PROPERTY = "orbit.timer.host";
    static final String PORT_PROPERTY = "orbit.timer.port";

    /** A network the timer sees. Security is "open", "wpa1", "wpa2", "wep" or "unknown"; rssi in dBm. */
    public static class AccessPoint {
        public final String ssid;
        public final String security;
        public final String password;
        public final int rssi;
        public final int channel;

        public AccessPoint(String ssid, String security, String password, int rssi, int channel) {
            this.ssid = ssid;
            this.security = security;
            this.password = password;
            this.rssi = rssi;
            this.channel = channel;
        }

        boolean accepts(String passphrase) {
            return "open".equals(security) || (password != null && password.equals(passphrase));
        }

        static AccessPoint find(List<AccessPoint> accessPoints, String ssid) {
            for (AccessPoint accessPoint : accessPoints) {
                if (accessPoint.ssid.equals(ssid)) {
                    return accessPoint;
                }
            }
            return null;
        }
    }

    /** The MAC as the app keeps it: twelve upper-case hex digits. */
    static String plainMac(String macAddress) {
        return macAddress.replace(":", "").replace("-", "").toUpperCase();
    }

    private final String mMac;
    private final int mStations;
    private final List<AccessPoint> mAccessPoints;
    private final ServerSocket mServer;

    private final List<JSONObject> mReceived = new ArrayList<>();
    private String mServerHostName;
    private String mNetworkSsid;
    private String mNetworkPassword;
    private boolean mJoined;

    public WifiTimer(String macAddress, int stations, AccessPoint... accessPoints) throws IOException {
        mMac = plainMac(macAddress);
        mStations = stations;
        mAccessPoints = new ArrayList<>(Arrays.asList(accessPoints));
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        // TimerJsonSocket reads the port once, when its class loads: a later timer in the same
        // process takes the port already set, so the app still reaches it.
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger(PORT_PROPERTY, 0)));
        Thread thread = new Thread(this::serve, "wifi-timer");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    /** Sets the properties TimerJsonSocket reads; call before the app first uses it. */
    public void pointAppHere() {
        System.setProperty(HOST_PROPERTY, mServer.getInetAddress().getHostAddress());
        System.setProperty(PORT_PROPERTY, String.valueOf(port()));
    }

    public void close() {
        try {
            mServer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String mac() {
        return mMac;
    }

    /** The name of the timer's hotspot, which the phone joins. */
    public String hotspotSsid() {
        // Only the name is produced here. No hotspot exists, and the app reaches this timer over
        // the loopback socket bound in the constructor, so the phone never changes networks.
        return WiFiFragment.WIFI_NETWORK_FILTER_PREFIX + "_" + mMac.substring(mMac.length() - 4);
    }

    public synchronized List<JSONObject> received() {
        return new ArrayList<>(mReceived);
    }

    public synchronized String serverHostName() {
        return mServerHostName;
    }

    public synchronized String networkSsid() {
        return mNetworkSsid;
    }

    public synchronized String networkPassword() {
        return mNetworkPassword;
    }

    /** True once an ap_connect named a known network with its password. */
    public synchronized boolean joined() {
        return mJoined;
    }

    private void serve() {
        while (!mServer.isClosed()) {
            try {
                final Socket socket = mServer.accept();
                Thread thread = new Thread(() -> talk(socket), "wifi-timer-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void talk(Socket socket) {
        try (Socket connection = socket) {
            InputStream in = connection.getInputStream();
            OutputStream out = connection.getOutputStream();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b != TimerJsonSocket.DELIMITER_CHARACTER) {
                    message.write(b);
                    continue;
                }
                JSONObject reply = answer(new JSONObject(new String(message.toByteArray(), StandardCharsets.UTF_8)));
                message.reset();
                if (reply != null) {
                    out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
                    out.write(TimerJsonSocket.DELIMITER_CHARACTER);
                    out.flush();
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private synchronized JSONObject answer(JSONObject message) throws JSONException {
        mReceived.add(message);
        String event = message.optString("event");
        switch (event) {
            case "get_device_info":
                return new JSONObject().put("event", event).put("id", mMac).put("num_stations", mStations);
            case "get_ap_list": {
                JSONArray list = new JSONArray();
                for (AccessPoint accessPoint : mAccessPoints) {
                    list.put(new JSONObject()
                            .put("ssid", accessPoint.ssid)
                            .put("name", accessPoint.ssid)
                            .put("ch", accessPoint.channel)
                            .put("sec", accessPoint.security)
                            .put("rssi", accessPoint.rssi));
                }
                return new JSONObject().put("event", event).put("id", mMac).put("ap_list", list);
            }
            case "set_settings":
                mServerHostName = message.optString("server_host_name", null);
                return null;
            case "ap_connect": {
                // The protocol has no reply: on success the timer leaves its hotspot and goes
                // online; on failure it stays on the hotspot and never shows up online.
                mNetworkSsid = message.optString("ssid", null);
                mNetworkPassword = message.optString("passphrase", "");
                AccessPoint accessPoint = AccessPoint.find(mAccessPoints, mNetworkSsid);
                // A real timer would have to associate with the access point over the air. Here
                // joining is only a comparison of the passphrase with the AccessPoint list given
                // to the constructor. On success the device is marked online in the shared
                // ApiServer at once.
                mJoined = accessPoint != null && accessPoint.accepts(mNetworkPassword);
                if (mJoined) {
                    ApiServer.shared().deviceOnline(mMac, true);
                }
                return null;
            }
            default:
                return null;
        }
    }
}
