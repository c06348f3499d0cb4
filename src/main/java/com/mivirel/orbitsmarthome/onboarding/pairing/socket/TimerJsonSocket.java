/*
 * Talks to the timer over a raw TCP socket during pairing. It sends one JSON message at a time,
 * ended by DELIMITER_CHARACTER, and when asked reads bytes back until the same delimiter ends a
 * JSON reply. All state is static and shared: one socket, one worker thread, one main-looper
 * timeout handler with two self-reposting request runnables, and a retry counter. getTimerNetworks
 * chains get_device_info into get_ap_list, and connectTimerToNetwork chains set_settings into
 * ap_connect. Every send passes through connectSocketAsync, which starts a new thread and
 * interrupts the old one, then connectSocket, which retries failures with a growing delay, then
 * sendMessage.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.mivirel.orbitsmarthome.OrbitApplication;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.networking.NetworkConstants;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static class that handles connecting to sockets on the Orbit timer via JSON objects
 */
public class TimerJsonSocket {

    /**
     * Host and port can be overridden through system properties; the built-in defaults apply
     * otherwise.
     */
    static public final String TIMER_HOST_NAME = System.getProperty("orbit.timer.host", "192.168.10.1");
    static public final int TIMER_PORT = Integer.getInteger("orbit.timer.port", 5001);

    /**
     * Frames messages in both directions: it is written after each request and ends each reply
     * that sendMessage reads.
     */
    static public final int DELIMITER_CHARACTER = 0x04;

    /**
     * Repost delay for the device-info and AP-list runnables: each one schedules itself again with
     * this delay before sending, so the request goes out again every 6000 ms until a non-null
     * response removes the pending repost.
     */
    private static final int TIMEOUT = 6000;
    /**
     * Fixed pause before every connect, and also the unit of the retry backoff. After three
     * straight failures the retry thread sleeps 3 × 500 = 1500 ms, then connectSocket adds its own
     * 500 ms.
     */
    public static final long TRANSFER_WAIT_MILLISECONDS = 500;

    /**
     * Shared by connectSocket, sendMessage and disconnect; sendMessage closes and nulls it after a
     * parsed reply or an error.
     */
    private static Socket mSocket;
    /**
     * Created lazily on the main looper by whichever request runnable runs first, so the reposts
     * run on the UI thread.
     */
    private static Handler mTimeoutHandler;
    /**
     * Kept in fields so that the response callbacks and disconnect can remove their pending
     * reposts from the handler.
     */
    private static Runnable mTimeoutRunnableAP;
    private static Runnable mTimeoutRunnableDevice;
    /**
     * Only the newest worker thread is kept; connectSocketAsync interrupts the previous one before
     * replacing it.
     */
    private static Thread mSocketThread;
    /**
     * Count of consecutive IOExceptions; it goes back to 0 after any completed send and in
     * disconnect.
     */
    private static long mBackoffCount = 0;

    private interface OnSocketResponseListener {
        void onSocketResponse(JSONObject response);
    }

    public interface OnAccessPointsFoundListener {
        void onAccessPointsFound(AccessPoint[] accessPoints);
    }

    public interface OnTimerConnectedListener {
        void onTimerConnected(boolean success);
    }

    /**
     * Class that contains a network description
     */
    public static class AccessPoint {
        /**
         * Filled by receiveAccessPoints, where ssid is required and missing values default to an
         * empty name, channel -1, security open, and rssi and snr 0.
         */
        public String ssid;
        public String securityMode;
        public int channel;
        public int rssi;
        public int snr;
        public String name;
    }

    /**
     * Default security mode given to an AP entry whose reply lacks sec.
     */
    public static final String SECURITY_MODE_OPEN = "open";

    /**
     * Class that contains a network description
     */
    public static class AccessPointDescription {
        /**
         * Copied into the ap_connect message under the keys ssid, sec and passphrase.
         */
        public String ssid;
        public String securityMode;
        public String passPhrase;
    }

    /**
     * Class that contains a network description
     */
    public static class AccessPointManualNetwork {
        public int convertAddressStringToInt(String address) {
            int result = 0;

            String[] octetStrings = address.split("\\.");

            // Note: need to mask because otherwise math sign extends
            result |= (Integer.valueOf(octetStrings[0]) & 0xff) << 24;
            result |= (Integer.valueOf(octetStrings[1]) & 0xff) << 16;
            result |= (Integer.valueOf(octetStrings[2]) & 0xff) << 8;
            result |= (Integer.valueOf(octetStrings[3]) & 0xff) << 0;
            return result;
        }

        /**
         * Read only when dhcp is false, and then sent as ip_addr, subnet_mask, gateway,
         * primary_dns and secondary_dns.
         */
        public String ipAddress;
        public String subnetMask;
        public String gateway;

        public String primaryDns;
        public String secondaryDns;
    }

    /**
     * Asynchronous Wrapper for getting the list of Access Points that an Orbit Timer can see
     *
     * @param listener Function to call when the AP scan is complete.
     */
    public static void getTimerNetworks(final OnAccessPointsFoundListener listener) {
        // Defined first so the device-info callback can start it once the timer has answered.
        mTimeoutRunnableAP = new Runnable() {
            @Override
            public void run() {
                try {

                    if(mTimeoutHandler == null){
                        mTimeoutHandler = new Handler(Looper.getMainLooper());
                    }

                    if(mTimeoutRunnableAP != null) {
                        // The repost is scheduled before the send, so a request that never gets a
                        // reply is sent again after TIMEOUT.
                        mTimeoutHandler.postDelayed(mTimeoutRunnableAP, TIMEOUT);
                    }

                    // Build a request
                    JSONObject message = new JSONObject();
                    message.put("event", "get_ap_list");

                    connectSocketAsync(true, message.toString(), new OnSocketResponseListener() {
                        @Override
                        public void onSocketResponse(JSONObject response) {
                            // A null response, from a failed read or an interrupted thread, leaves
                            // the repost pending, so the request is retried.
                            if (response != null) {
                                if(mTimeoutHandler != null && mTimeoutRunnableAP != null) {
                                    mTimeoutHandler.removeCallbacks(mTimeoutRunnableAP);
                                }
                                if ((listener != null)) {
                                    // Runs on the socket worker thread, so the listener is called
                                    // off the main thread.
                                    listener.onAccessPointsFound(receiveAccessPoints(response));
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        // Same repost pattern as the AP runnable, but it sends get_device_info and, on a reply,
        // hands off to the AP scan.
        mTimeoutRunnableDevice = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mTimeoutHandler == null) {
                        mTimeoutHandler = new Handler(Looper.getMainLooper());
                    }
                    if (mTimeoutRunnableDevice != null) {
                        mTimeoutHandler.postDelayed(mTimeoutRunnableDevice, TIMEOUT);
                    }

                    // Build a request
                    JSONObject message = new JSONObject();
                    message.put("event", "get_device_info");

                    connectSocketAsync(true, message.toString(), new OnSocketResponseListener() {
                        @Override
                        public void onSocketResponse(JSONObject response) {
                            if (response != null) {
                                if (mTimeoutHandler != null && mTimeoutRunnableDevice != null) {
                                    mTimeoutHandler.removeCallbacks(mTimeoutRunnableDevice);
                                }
                                // Falls back to 6 stations when the reply has no num_stations.
                                int stations = response.optInt("num_stations", 6);
                                Model.getInstance().setStationCount(stations);
                                //at this point init has been handled, kick off the access point scan
                                if(mTimeoutRunnableAP != null) {
                                    // Started directly from this callback on the worker thread;
                                    // from then on its reposts go through the main-looper handler.
                                    mTimeoutRunnableAP.run();
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        //kick off the init, once it responds it kicks off the AP scan
        mTimeoutRunnableDevice.run();
    }

    /**
     * Try to connect this timer to a Wi-Fi access point
     *
     * @param ap Information about the Access Point that the timer should connect to
     * @param dhcp Are we using DHCP or not?
     * @param amd If DHCP isn't used, this has the manual address information.
     * @param listener Function to call when the Timer is connected.
     */
    public static void connectTimerToNetwork(final AccessPointDescription ap, final boolean dhcp, final AccessPointManualNetwork amd, final OnTimerConnectedListener listener) {
        //we want to make sure ap_connect is called when the server host name is set
        //so we must nest the ap_connect call inside the set_settings call
        setTimerDeviceHostName(new OnSocketResponseListener() {
            @Override
            public void onSocketResponse(JSONObject response) {
                // Build a request
                try {
                    // This code is the completion callback of set_settings, so ap_connect is built
                    // only after the host-name message has been written.
                    JSONObject message = new JSONObject();
                    message.put("event", "ap_connect");
                    message.put("ssid", ap.ssid);
                    message.put("sec", ap.securityMode);
                    message.put("passphrase", ap.passPhrase);
                    message.put("use_dhcp", dhcp);
                    // The manual-address fields are read only when DHCP is off, so amd may be null
                    // when dhcp is true.
                    if(!dhcp) {
                        message.put("ip_addr", amd.ipAddress);
                        message.put("subnet_mask", amd.subnetMask);
                        message.put("gateway", amd.gateway);
                        message.put("primary_dns", amd.primaryDns);
                        message.put("secondary_dns", amd.secondaryDns);
                    }

                    // Sent without waiting for a reply: with listenForResponse false, sendMessage
                    // returns null right after the write, so the callback runs once the write
                    // finishes.
                    connectSocketAsync(false, message.toString(), new OnSocketResponseListener() {
                        @Override
                        public void onSocketResponse(JSONObject response) {
                            // disconnect runs first, so the socket, worker thread, pending reposts
                            // and backoff are cleared before the caller hears of success.
                            disconnect();
                            if ((listener != null)) {
                                listener.onTimerConnected(true);
                            }
                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Point the Orbit timer at the Orbit servers instead of 192.168.10.1
     * @param listener listener to call on success, we ignore errors with this intentionally.
     */
    private static void setTimerDeviceHostName(final OnSocketResponseListener listener){
        // With listenForResponse false, the listener fires with a null response as soon as the
        // message has been written.
        try {
            // Build a request
            JSONObject message = new JSONObject();
            message.put("event", "set_settings");
            message.put("server_host_name", NetworkConstants.TIMER_SERVER_HOST_NAME);

            connectSocketAsync(false, message.toString(), listener);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a socket on the background,
     * @param listenForResponse Listens for a response from the service because we need to do or request it.  Otherwise will just send.
     * @param message Message to send to the server
     * @param listener the function to call when we get a response
     *
     */

    private static void connectSocketAsync(final boolean listenForResponse, final String message, final OnSocketResponseListener listener) {

        //if we have a thread, make sure its not running and make sure we null it so it'll be garbage
        //collected, we then make a new one
        if(mSocketThread != null && mSocketThread.isAlive() && !mSocketThread.isInterrupted()){
            // Interrupting makes the old thread's backoff sleep throw, or makes its connectSocket
            // or read loop stop at the next interrupt check, so the newest request is the one that
            // goes on.
            mSocketThread.interrupt();
            mSocketThread = null;
        }
        mSocketThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // No delay on a first try, then 500 ms per consecutive failure; an interrupt
                    // during this sleep ends the attempt without sending.
                    Thread.sleep(TRANSFER_WAIT_MILLISECONDS * mBackoffCount);
                    connectSocket(listenForResponse, message, listener);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        mSocketThread.start();

    }

    /**
     * Creates a socket on the background,
     * @param listenForResponse Listens for a response from the service because we need to do or request it.  Otherwise will just send.
     * @param message Message to send to the server
     * @param listener the function to call when we get a response
     *
     */

    private static synchronized void connectSocket(final boolean listenForResponse, final String message, final OnSocketResponseListener listener) {

        //if we are interrupted, do not proceed
        if(Thread.interrupted()){
            // Thread.interrupted also clears the flag, so a thread that was interrupted while
            // waiting for the lock quietly drops its message here.
            return;
        }

        //if we already have a socket, close it
        if(mSocket != null && mSocket.isConnected()){
            try {
                // Closing any connected socket first keeps at most one open connection to the
                // timer.
                mSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        //wait a tiny bit in case socket connects too quickly
        try {
            Thread.sleep(TRANSFER_WAIT_MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {

            //on lollipop you actually need to bind to the network in a specific way
            if(Utilities.isLollipopOrGreater()) {
                // A fresh unconnected socket is needed so it can be bound to a chosen network
                // before connect.
                mSocket = new Socket();

                // Get the list of connections...
                ConnectivityManager conMan = (ConnectivityManager) OrbitApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = conMan.getAllNetworks();
                String expectedSSID = Model.getInstance().getSSID();

                // For each network
                for (Network network : networks) {
                    // For Wi-Fi, getExtraInfo returns the SSID in double quotes, hence the quotes
                    // added around the model's SSID; for example, SSID Garden matches the extra
                    // info "Garden" with its quote marks.
                    NetworkInfo info = conMan.getNetworkInfo(network);

                    // Check the extra info to find the SSID's name.
                    if( info != null && info.getExtraInfo() != null && info.getExtraInfo().equals("\"" + expectedSSID + "\"")) {

                        // Time to bind to this timer network.
                        network.bindSocket(mSocket);

                        // Connect to the timer's address.
                        SocketAddress timerSocketAddress = new InetSocketAddress(TIMER_HOST_NAME, TIMER_PORT);
                        // connect is called without a timeout argument.
                        mSocket.connect(timerSocketAddress);
                        JSONObject response = sendMessage(listenForResponse, message);

                        // Reset after any completed send, even when the reply came back null.
                        mBackoffCount = 0;
                        // An interrupted thread drops the response instead of delivering it, and
                        // this check also clears its flag.
                        if((listener != null) && (!Thread.interrupted())){
                            listener.onSocketResponse(response);
                        }
                        return;
                    }
                }
                // Thrown as an IOException so that the catch below counts it as a failure and
                // retries.
                throw new IOException("Timer network not found");
            }
            else{
                mSocket = new Socket(TIMER_HOST_NAME, TIMER_PORT);
                JSONObject response = sendMessage(listenForResponse, message);
                mBackoffCount = 0;
                // Unlike the Lollipop path, this branch delivers the response without checking for
                // an interrupt.
                if((listener != null)){
                    listener.onSocketResponse(response);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Each failure raises the next attempt's delay. After four failures the retry sleeps
            // 2000 ms before connectSocket's fixed 500 ms, and retries go on until a send
            // completes or the thread is interrupted.
            mBackoffCount++;

            //recursively re-attempt to send the message
            //back off is different every time so all timer requests don't fire at same time
            connectSocketAsync(listenForResponse, message, listener);

        }
    }

    /**
     * Send a message (if you have a socket) and wait for the response (if you are expecting one).
     * @param listenForResponse Whether to look for a response or not, if false, the next method will get called imediately.
     * @param message The message to send.
     */
    private static JSONObject sendMessage(boolean listenForResponse, String message) {

        // Assumes connectSocket has just connected mSocket; both streams below are taken from it.
        try {
            // Use a file writer to write so you don't have to manually serialize
            int singleByte;
            StringBuilder messageBuilder = new StringBuilder();
            JSONObject response = null;


            // The reader and writer wrap the socket streams with the platform default charset.
            InputStream timerInputStream =  mSocket.getInputStream();
            InputStreamReader timerReader = new InputStreamReader(timerInputStream);
            BufferedReader reader = new BufferedReader(timerReader);

            OutputStream timerStream =  mSocket.getOutputStream();
            OutputStreamWriter timerWriter = new OutputStreamWriter(timerStream);
            BufferedWriter writer = new BufferedWriter(timerWriter);

            // Actually send the message to the server.  Include the delimiter as defined by the
            // Orbit bJSON protocol specification.
            writer.write(message);
            // write(int) emits a single character, so the delimiter follows the JSON text as one
            // char.
            writer.write(DELIMITER_CHARACTER);
            writer.flush();

            // Listen until the socket is disconnected or the thread is interrupted.
            while ((!Thread.currentThread().isInterrupted()) &&
                    (listenForResponse) &&
                    (mSocket.isConnected())){

                // Checking ready() keeps read from blocking, so the loop can still notice
                // interrupts; when nothing is ready it sleeps 500 ms.
                if(reader.ready()) {
                    // Read the next byte
                    singleByte = reader.read();
                    if (singleByte < 0) continue;

                    // Is this the end of the message?
                    if (singleByte == DELIMITER_CHARACTER) {
                        // We have a message
                        String jsonString = messageBuilder.toString();

                        // OK.  The bytes in JSON are UTF-8, the data is all ASCII.  Just convert to
                        // a string and then back to a JSON object.  The protocol specifies we should
                        // get the data as UTF-8 because we see a single "Delimiter Character" at the
                        // end:  0x04

                        try {
                            // On a parse failure the builder is not cleared, so the next delimiter
                            // parses the accumulated text again with the later bytes appended.
                            response = new JSONObject(jsonString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // fall-through -- bJSON messages may have data following the close curly brace.
                        }

                    } else {
                        // If not, add this byte to the message
                        //but don't add the delimiter character because the parser doesn't like it
                        messageBuilder.appendCodePoint(singleByte);
                    }

                    // The socket is closed and nulled as soon as a reply parses, so each request
                    // that listens uses a new connection.
                    if(response != null) {
                        if (mSocket != null) {
                            mSocket.close();
                            mSocket = null;
                        }

                        return response;
                    }
                }
                else {
                    //we still want to loop back around so we can listen for disconnect
                    //except when the thread is interrupted
                    Thread.sleep(500);
                }
            }

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();

            //we will get here if there was an exception so lets try to close the socket
            //one last time
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                finally {
                    mSocket = null;
                }
            }
        }

        // Reached when not listening (right after the write), after an interrupt, after a read or
        // sleep exception, or when the loop ends because isConnected is false.
        return null;
    }


    /**
     * Stores the timer id in the model before reading the list, so the id is kept even when
     * ap_list is missing; in that case the method returns null rather than an empty array.
     */
    private static AccessPoint[] receiveAccessPoints(JSONObject response){
        JSONArray transmittedAPList;
        AccessPoint[] accessPointArray = null;
        try {
            // Put our timer MAC address directly in the Model.
            Model.getInstance().setPairingTimerMac(response.optString("id", null));
            transmittedAPList = response.getJSONArray("ap_list");
        } catch (JSONException e) {
            return accessPointArray;
        }

        ArrayList<AccessPoint> accessPoints = new ArrayList<AccessPoint>();

        // Create an AccessPoint object for each access point.  Note that some values (i.e channel)
        // will not be filled in.  Other values (i.e. rssi) will be filled in with ad-hoc values.
        // Maybe they matter, maybe not.
        for(int index=0; index < transmittedAPList.length(); index++) {
            try {
                // An entry that is not an object, or has no ssid, is skipped while the remaining
                // entries are still collected.
                JSONObject serverAP = transmittedAPList.getJSONObject(index);
                AccessPoint ourAP = new AccessPoint();

                ourAP.ssid = serverAP.getString("ssid");
                ourAP.name = serverAP.optString("name", "");
                // -1 marks a channel the timer did not report.
                ourAP.channel = serverAP.optInt("ch", -1);
                ourAP.securityMode = serverAP.optString("sec", SECURITY_MODE_OPEN);
                ourAP.rssi = serverAP.optInt("rssi", 0);
                ourAP.snr = serverAP.optInt("snr", 0);
                accessPoints.add(ourAP);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Done
        accessPointArray = accessPoints.toArray(new AccessPoint[accessPoints.size()]);

        return accessPointArray;
    }

    /**
     * Tears down the shared state: it closes the socket, interrupts the worker thread, cancels
     * both pending request reposts and resets the backoff.
     */
    public static void disconnect(){
        //disconnect from any socket currently connected
        try {
            if (mSocket != null){
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mSocketThread != null) {
            mSocketThread.interrupt();
        }
        if (mTimeoutHandler != null) {
            try {
                if (mTimeoutRunnableAP != null) {
                    mTimeoutHandler.removeCallbacks(mTimeoutRunnableAP);
                }
                if (mTimeoutRunnableDevice != null) {
                    mTimeoutHandler.removeCallbacks(mTimeoutRunnableDevice);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reset so that the first request after a disconnect starts with no backoff sleep.
        mBackoffCount = 0;
    }

}
