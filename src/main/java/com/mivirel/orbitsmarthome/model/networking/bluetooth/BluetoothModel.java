/*
 * Connects the app to irrigation timers over Bluetooth Low Energy: it scans for advertisements
 * carrying the client service UUID, reads the timer type and provisioned flag from manufacturer
 * data, and opens a GATT connection to the chosen timer. Outgoing protobuf messages are chunked by
 * PacketManager into a shared queue that is written one packet per completed characteristic write.
 * Once the queue first drains, notifications are enabled, and incoming chunks are reassembled by
 * PacketManager. Decoded program messages are merged into the app Model. A disconnect resets state
 * and restarts scanning, which reconnects when the pairing timer is seen again.
 */
package com.mivirel.orbitsmarthome.model.networking.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.google.protobuf.ByteString;
import com.mivirel.orbitsmarthome.OrbitApplication;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.model.event.RainDelayEvent;
import com.mivirel.orbitsmarthome.model.event.TimerModeChangedEvent;
import com.mivirel.orbitsmarthome.model.event.WateringCompleteEvent;
import com.mivirel.orbitsmarthome.model.event.WateringProgressEvent;
import com.mivirel.orbitsmarthome.model.networking.NetworkConstants;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi.*;
import com.mivirel.orbitsmarthome.onboarding.pairing.socket.TimerJsonSocket;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

/**
 * Serves as its own GATT callback, so every connection made by connectToDevice reports back into
 * the overrides below, which drive the packet queue.
 */
public class BluetoothModel extends BluetoothGattCallback {

    /**
     * Name given to programs that first appear from the timer rather than from the app.
     */
    private static final String BLUETOOTH_PROGRAM_NAME = "PROGRAM";
    /**
     * Manufacturer ID under which advertisements carry the timer type and provisioned flag; both
     * scan paths look data up with this key.
     */
    private static final int MANUFACTURER_ID = 10;
    /**
     * Joda pattern for outgoing timestamps; ZZ writes the zone offset with a colon, such as
     * +01:00.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZ";

    /**
     * Packets waiting to be written, head first; every access locks on this list, and the head is
     * removed only after its write is accepted.
     */
    private final List<BleMessage> mQueuedPackets;
    /**
     * Raw notification payloads, appended in arrival order and taken from the front by the
     * background parsing task.
     */
    private final ArrayList<byte[]> mReceivedPackets;

    private List<String> mProvisionedDevices;

    // Message Types
    private static final String MESSAGE_GET_AP_LIST = "getApList";
    private static final String MESSAGE_SET_HOSTNAME = "setHostname";
    private static final String MESSAGE_GET_WIFI_STATUS = "getWifiStatus";
    private static final String MESSAGE_AP_CONNECT = "apConnect";
    private static final String MESSAGE_SYNC_REQUEST = "syncRequest";
    private static final String MESSAGE_SET_ACTIVE_PROGRAMS = "setActivePrograms";
    private static final String MESSAGE_SET_PROGRAM = "setProgram";
    private static final String MESSAGE_SET_DATE_TIME = "setDateTime";
    private static final String MESSAGE_GET_DEVICE_INFO = "getDeviceInfo";
    private static final String MESSAGE_EVENT = "event";

    // Device type id's
    @Retention(RetentionPolicy.SOURCE)
    public @interface BluetoothTimerType {
        int ERROR = 0;
        int WT_25_G1 = 1;
        int HRC_400_G1 = 2;
        int WT_25_G2 = 3;
        int HRC_400_G2 = 4;
        int BH1 = 5;
        int HT_25 = 6;
    }

    // Unique ID codes
    private static final UUID CONTROL_SERVICE_UUID = UUID.fromString("2aa5af3e-6C70-4f58-8b78-98e42b2cc414");
    private static final UUID AES_INIT_CHARACTERISTIC_UUID = UUID.fromString("2aa5af3e-6C71-4f58-8b78-98e42b2cc414");
    private static final UUID INCOMING_CHARACTERISTIC_UUID = UUID.fromString("2aa5af3e-6C72-4f58-8b78-98e42b2cc414");
    private static final UUID OUTGOING_CHARACTERISTIC_UUID = UUID.fromString("2aa5af3e-6C73-4f58-8b78-98e42b2cc414");
    private static final UUID NETWORK_CHARACTERISTIC_UUID = UUID.fromString("2aa5af3e-6C76-4f58-8b78-98e42b2cc414");
    private static final UUID CLIENT_UUID = UUID.fromString("00006c70-0000-1000-8000-00805f9b34fb");

    /**
     * Request code for the enable-Bluetooth intent; callers match it in their activity result
     * handler.
     */
    public static final int BLUETOOTH_REQUEST_CODE = 1020;

    /**
     * Holds the session key and splits and reassembles messages; it is reset whenever scanning
     * starts or the connection closes.
     */
    private PacketManager mPacketManager;

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static BluetoothModel mModel;
    /**
     * Timer currently being connected to; it stays set across disconnects so a rescan can
     * reconnect, and only close clears it.
     */
    private BluetoothTimer mPairingTimer;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so this long-lived singleton does not keep an activity alive; reconnects read it
     * and skip when it has been collected.
     */
    private WeakReference<Context> mContextReference;

    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;

    /**
     * Makes notification registration happen once per connection; reset by close and by the start
     * of a scan.
     */
    private boolean mRegisteredNotify;

    /**
     * Listeners told about scanned devices and about each fully decoded message.
     */
    private ArrayList<OnTimerUpdatedListener> mTimerUpdatedListeners;

    /**
     * Callbacks come from scan threads and from the background parsing task, not necessarily the
     * main thread.
     */
    public interface OnTimerUpdatedListener {
        public void onDeviceFound(BluetoothTimer timer);
        public void onDeviceCommFinished(BluetoothDevice timer, OrbitPbApi_Message message);
    }

    /**
     * One queued GATT write: the characteristic to write, the bytes, and a label naming the
     * message it belongs to.
     */
    private static class BleMessage {
        public BleMessage(UUID charac, byte[] packet, String logMessage) {
            this.characteristicUuid = charac;
            this.packet = packet;
            this.logMessage = logMessage;
        }
        public UUID characteristicUuid;
        public byte[] packet;
        public String logMessage;
    }

    /**
     * A scanned timer: its device, a BluetoothTimerType value, and whether its advertisement
     * marked it as provisioned.
     */
    public static class BluetoothTimer {
        public BluetoothDevice device;
        public int timerType;
        public boolean provisioned;
        public BluetoothTimer(BluetoothDevice device, int timerType, boolean provisioned) {
            this.device = device;
            this.timerType = timerType;
            this.provisioned = provisioned;
        }
    }

    /**
     * Created on first call; every later call returns the same instance.
     */
    public static BluetoothModel getInstance() {
        if(mModel == null)
            mModel = new BluetoothModel();
        return mModel;
    }

    /**
     * Reads the adapter from the system Bluetooth service; the adapter may be null on devices
     * without Bluetooth, which the ready checks handle.
     */
    private BluetoothModel() {
        BluetoothManager manager = (BluetoothManager) OrbitApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager.getAdapter();

        mRegisteredNotify = false;
        mQueuedPackets = new ArrayList<BleMessage>();
        mPacketManager = new PacketManager();
        mReceivedPackets = new ArrayList<byte[]>();
        mProvisionedDevices = new ArrayList<String>();
        mTimerUpdatedListeners = new ArrayList<OnTimerUpdatedListener>();
    }

    /**
     * Initializer for bluetooth, if it hasn't be enabled, will send a intent for bluetooth to be enabled.
     *
     * @param fragment Fragment to be used 
     * @return true if bluetooth is ready
     */
    public boolean initBluetooth(Fragment fragment) {
        // Returns false only when a fragment is given and Bluetooth is missing or off; with a null
        // fragment it returns true even if Bluetooth is off.
        boolean ready = true;
        if(fragment != null && (mAdapter == null || !mAdapter.isEnabled())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer arrives in the fragment's activity result under
            // BLUETOOTH_REQUEST_CODE.
            fragment.startActivityForResult(enableBtIntent, BluetoothModel.BLUETOOTH_REQUEST_CODE);
            ready = false;
        }
        return ready;
    }

    /** Initializer for bluetooth, if it hasn't be enabled, will send a intent for bluetooth to be enabled.
     *
     * @param activity Activity to be used
     * @return true if bluetooth is ready
     */
    public boolean initBluetooth(Activity activity) {
        // Same rule as the fragment version: a null activity yields true without checking the
        // adapter.
        boolean ready = true;
        if(activity != null && (mAdapter == null || !mAdapter.isEnabled())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, BluetoothModel.BLUETOOTH_REQUEST_CODE);
            ready = false;
        }
        return ready;
    }

    /**
     * True from connectGatt until close, even before services are discovered.
     */
    public boolean isConnected() {
        return mGatt != null;
    }

    public boolean isConnected(String macAddress) {
        // The argument must be in the form Timer.unformatMacAddress produces, because the GATT
        // device address is unformatted before the case-insensitive compare.
        return mGatt != null && Timer.unformatMacAddress(mGatt.getDevice().getAddress()).equalsIgnoreCase(macAddress);
    }

    public boolean isPaired() {
        // True after connectToDevice stores a timer and until close clears it.
        return mPairingTimer != null;
    }

    public boolean isBluetoothReady() {
        return (mAdapter != null && mAdapter.isEnabled());
    }

    /**
     * Clears the pairing timer first, so onDeviceScanned stops favouring one address, then drops
     * queued and received data so nothing from this session leaks into the next.
     */
    public void close() {
        mPairingTimer = null;
        synchronized (mQueuedPackets) {
            mQueuedPackets.clear();
        }
        mPacketManager.reset();
        mReceivedPackets.clear();
        mRegisteredNotify = false;
        mProvisionedDevices.clear();

        // Disconnecting and closing releases the GATT client; nulling the field makes isConnected
        // false and turns sendNextPacket into a no-op.
        if(mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Calls for the scanning for new devices. When turning on the scanner, the packet handler
     *  and received packets are reset as well.
     *
     * @param start True if scanner needs to be started
     */
    public void scanForDevices(boolean start) {
        // Starting a scan discards queued packets, partial messages and the notify flag, so a
        // reconnect replays the AES and network setup from scratch.
        if(start) {
            synchronized (mQueuedPackets) {
                mQueuedPackets.clear();
            }
            mPacketManager.reset();
            mReceivedPackets.clear();
            mRegisteredNotify = false;
            mProvisionedDevices.clear();
        }
        // The newer scanner API exists from API 21 on; older releases fall back to the deprecated
        // LE scan call.
        if(Utilities.isLollipopOrGreater())
            scanForDevicesLollipop(start);
        else
            scanForDevicesPreLollipop(start);
    }

    public boolean addOnTimerUpdatedListener(OnTimerUpdatedListener callback) {
        // Null listeners are refused and reported as false; duplicates are added again and would
        // be called twice.
        if(callback != null)
            return mTimerUpdatedListeners.add(callback);
        return false;
    }

    public boolean removeOnTimerUpdatedListener(OnTimerUpdatedListener callback) {
        if(callback != null)
            return mTimerUpdatedListeners.remove(callback);
        return false;
    }

    @TargetApi(19)
    private void scanForDevicesPreLollipop(boolean start) {
        // The callback is created once and reused so stopLeScan receives the same instance that
        // started the scan.
        if (start) {
            if(mLeScanCallback == null)
            mLeScanCallback =
                    new BluetoothAdapter.LeScanCallback() {

                        @Override
                        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {

                            // Keeps only devices whose cached UUIDs include the client UUID; a
                            // device with no cached UUIDs is skipped.
                            ParcelUuid[] uuids = device.getUuids();
                            if (uuids == null) return;
                            for (ParcelUuid parcelUuid : uuids) {
                                if (parcelUuid.getUuid().equals(CLIENT_UUID)) {
                                    // Manufacturer data is parsed from the raw advertisement
                                    // because this API gives only the bytes.
                                    onDeviceScanned(device, getManufacturerData(scanRecord));
                                    break;
                                }
                            }
                        }
                    };
            mAdapter.startLeScan(mLeScanCallback);
        } else {
            if(mAdapter != null)
                mAdapter.stopLeScan(mLeScanCallback);
        }
    }

    @TargetApi(21)
    private void scanForDevicesLollipop(boolean start) {
        if(start) {
            // As with the older path, one callback instance is reused so stopScan can match it.
            if(mScanCallback == null)
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        if(result.getScanRecord() != null) {
                            List<ParcelUuid> parcelUuids = result.getScanRecord().getServiceUuids();
                            // The scan filter already limits results to the client service UUID,
                            // so any non-empty UUID list is accepted here.
                            if ( parcelUuids != null && parcelUuids.size() != 0) {
                                // The data is null when no manufacturer entry has ID 10;
                                // onDeviceScanned then drops the result.
                                byte[] data = (byte[]) result.getScanRecord().getManufacturerSpecificData().get(MANUFACTURER_ID);
                                onDeviceScanned(result.getDevice(), data);
                            }
                        }
                    }
                };
            // Low-latency mode finds timers fastest at the cost of battery while scanning.
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            List<ScanFilter> filter = new ArrayList<ScanFilter>();
            filter.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(CLIENT_UUID)).build());
            mAdapter.getBluetoothLeScanner().startScan(filter, scanSettings, mScanCallback);
        } else {
            // Both the adapter and the LE scanner are checked, since the scanner is null while
            // Bluetooth is off.
            if(mAdapter != null)
                if(mAdapter.getBluetoothLeScanner() != null)
                    mAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
    }

    /**
     * Walks the advertisement's length-type-value records and returns the payload stored under
     * MANUFACTURER_ID, but only if a 16-bit service UUID record lists the client UUID; otherwise
     * it returns null.
     */
    private byte[] getManufacturerData(byte[] scanRecord) {
        int currentPos = 0;
        List<UUID> serviceUuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();

        // Each record is one length byte, then a type byte, then length minus one data bytes; a
        // zero length marks the end of the used part.
        while (currentPos < scanRecord.length) {
            int length = scanRecord[currentPos++] & 0xFF;
            if (length == 0) {
                break;
            }
            int dataLength = length - 1;
            int fieldType = scanRecord[currentPos++] & 0xFF;
            switch (fieldType) {
                // For example the record 03 03 70 6C gives the 16-bit value 0x6C70, which expands
                // to the client UUID.
                case 0x03: // Complete 16-bit UUID
                case 0x02: // Incomplete 16-bit UUID
                    parseServiceUuid(scanRecord, currentPos, dataLength, serviceUuids);
                    break;
                case 0xFF: //Manufacturer
                    // The ID is little-endian: bytes 0A 00 give 10, matching MANUFACTURER_ID, and
                    // the payload is the remaining dataLength minus 2 bytes.
                    int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF);
                    byte[] bytes = extractBytes(scanRecord, currentPos + 2, dataLength - 2);
                    manufacturerData.put(manufacturerId, bytes);
                    break;
                default:
                    break;
            }

            // Skips the data bytes whatever the type, so unknown record types are passed over.
            currentPos += dataLength;
        }

        // Manufacturer data is returned only for advertisements that also list the client UUID
        // among their 16-bit service UUIDs.
        for (UUID uuid : serviceUuids) {
            if (uuid.equals(CLIENT_UUID)) {
                return manufacturerData.get(MANUFACTURER_ID);
            }
        }
        return null;
    }

    /**
     * Provisioned when the top bit of the second byte is clear: data[1] is promoted to a signed
     * int, so 0x05 shifts to 0 while 0x85, being negative, shifts to a nonzero value.
     */
    private boolean checkIfProvisioned(byte[] data) {
        return (data != null && data.length > 1 && data[1] >>> 7 == (byte)0);
    }

    /**
     * Uses the low seven bits of the first byte, so the top bit does not affect the type; 0x83
     * masks to 3 and gives WT_25_G2, and codes outside 1 to 6 or empty data give ERROR.
     */
    private @BluetoothTimerType int getTimerType(byte[] data) {
        int type = BluetoothTimerType.ERROR;
        if(data != null && data.length >= 1) {
            switch (data[0] & 0x7F){
                case 0x01:
                    type = BluetoothTimerType.WT_25_G1;
                    break;
                case 0x02:
                    type = BluetoothTimerType.HRC_400_G1;
                    break;
                case 0x03:
                    type = BluetoothTimerType.WT_25_G2;
                    break;
                case 0x04:
                    type = BluetoothTimerType.HRC_400_G2;
                    break;
                case 0x05:
                    type = BluetoothTimerType.BH1;
                    break;
                case 0x06:
                    type = BluetoothTimerType.HT_25;
                    break;
            }
        }
        return type;
    }

    /**
     * Reads the record two bytes at a time as little-endian 16-bit UUIDs and widens each to a full
     * UUID with the fixed suffix in the format string; it returns the position just past the last
     * pair.
     */
    private static int parseServiceUuid(byte[] scanRecord, int currentPos, int dataLength,
                                        List<UUID> serviceUuids) {
        while (dataLength > 0) {
            byte[] uuidBytes = extractBytes(scanRecord, currentPos, 2);
            // For bytes 70 6C the value is 0x6C70, formatted as 00006c70 followed by the fixed
            // suffix.
            UUID temp = UUID.fromString(String.format(
                    "%08x-0000-1000-8000-00805f9b34fb", (uuidBytes[0] & 0xFF) + ((uuidBytes[1] & 0xFF) << 8)));
            serviceUuids.add(temp);
            dataLength -= 2;
            currentPos += 2;
        }

        return currentPos;
    }

    /**
     * Copies a slice; a record whose length runs past the array makes arraycopy throw.
     */
    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }

    private void onDeviceScanned(BluetoothDevice device, byte[] data) {
        // While a timer is being paired, only advertisements from that same address are handled;
        // with no pairing timer every device is.
        if(mPairingTimer == null || device.getAddress().equals(mPairingTimer.device.getAddress())) {
            if(data == null) {
                return;
            }
            boolean found = false;
            boolean provisioned = checkIfProvisioned(data);
            // A provisioned timer is reported only when a timer in the Model has the same
            // unformatted MAC, compared case-insensitively; otherwise it is ignored.
            if(provisioned) { // if we pre-provisioned then we need to make sure its in the model and not purged
                for(Timer timer : Model.getInstance().getAllTimers()) {
                    if(timer.getMacAddress().toLowerCase().equals(Timer.unformatMacAddress(device.getAddress()).toLowerCase())) {
                        found = true;
                        break;
                    }
                }
                if(!found) return;
            }

            BluetoothTimer timer = new BluetoothTimer(device, getTimerType(data), provisioned);

            for(OnTimerUpdatedListener listener : mTimerUpdatedListeners) {
                listener.onDeviceFound(timer);
            }
            // Seeing the pairing timer again, as after a disconnect restarted the scan, reconnects
            // to it using the stored context.
            if(mPairingTimer != null && mContextReference != null && mContextReference.get() != null) {
                connectToDevice(mPairingTimer, mContextReference.get());
            }
        }
    }

    /**
     * Does nothing if either argument is null. Any open connection is closed first, which also
     * resets the queue and packet manager, then a fresh random key is set before the GATT connect
     * so the setup messages use it.
     */
    public void connectToDevice(BluetoothTimer timer, Context context) {
        if(timer != null && context != null) {
            if(mGatt != null) close();
            mPairingTimer = timer;
            mContextReference = new WeakReference<>(context);
            mPacketManager.setKey(generateKey(Timer.unformatMacAddress(timer.device.getAddress())));
            // Scanning is stopped before connecting, and the connect call reports through this
            // object's callbacks.
            scanForDevices(false);
            mGatt = timer.device.connectGatt(context, false, this);
        }
    }

    /**
     * Each send method appends its chunks and then starts the writer; if a write is already in
     * flight, the chunks wait until the next write callback reaches them.
     */
    public void sendGetApList() {
        queuePacketsToSend(buildGetApList(), MESSAGE_GET_AP_LIST);
        sendNextPacket();
    }

    public void sendHostname() {
        queuePacketsToSend(buildSetHostname(), MESSAGE_SET_HOSTNAME);
        sendNextPacket();
    }

    public void sendGetWifiStatus() {
        queuePacketsToSend(buildGetWifiStatus(), MESSAGE_GET_WIFI_STATUS);
        sendNextPacket();
    }

    /**
     * Queues three messages in order, so the timer gets the server host name before joining the
     * network, and the Wi-Fi status is asked for afterwards.
     */
    public void connectDeviceToAccessPoint(TimerJsonSocket.AccessPointDescription ap, TimerJsonSocket.AccessPointManualNetwork manualNetwork, boolean useDhcp) {
        queuePacketsToSend(buildSetHostname(), MESSAGE_SET_HOSTNAME);
        queuePacketsToSend(buildApConnect(ap, manualNetwork, useDhcp), MESSAGE_AP_CONNECT);
        queuePacketsToSend(buildGetWifiStatus(), MESSAGE_GET_WIFI_STATUS);
        sendNextPacket();
    }

    public void sendGetDeviceInfo() {
        queuePacketsToSend(buildGetDeviceInfo(), MESSAGE_GET_DEVICE_INFO);
        sendNextPacket();
    }

    public void sendSetDateTime() {
        queuePacketsToSend(buildSetDateTime(), MESSAGE_SET_DATE_TIME);
        sendNextPacket();
    }

    /**
     * Takes an already-serialized message and only chunks and queues it.
     */
    public void sendEvent(byte[] eventBytes) {
        queuePacketsToSend(mPacketManager.chunkMessages(eventBytes), MESSAGE_EVENT);
        sendNextPacket();
    }

    /**
     * Inactive programs are not sent; an active one is followed by the active-program flags so the
     * timer's set stays in step.
     */
    public void sendProgram(Timer timer, Program program) {
        if(program.isActive()) {
            queuePacketsToSend(buildSetProgram(program), MESSAGE_SET_PROGRAM);
            queuePacketsToSend(buildSetActivePrograms(timer), MESSAGE_SET_ACTIVE_PROGRAMS);
            sendNextPacket();
        }
    }

    public void sendActivePrograms(Timer timer) {
        queuePacketsToSend(buildSetActivePrograms(timer), MESSAGE_SET_ACTIVE_PROGRAMS);
        sendNextPacket();
    }

    /**
     * Every chunk goes to the incoming characteristic and carries the same label.
     */
    private void queuePacketsToSend(List<byte[]> packets, String debugMessage) {
        synchronized (mQueuedPackets) {
            for(byte[] packet : packets) {
                mQueuedPackets.add(new BleMessage(INCOMING_CHARACTERISTIC_UUID, packet, debugMessage));
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // A new connection discovers services first, since characteristics can be looked up only
        // after discovery.
        if(newState == BluetoothGatt.STATE_CONNECTED) {
            gatt.discoverServices();
        } else {
            // Any other state, including a disconnect, resets the session and restarts the scan;
            // the still-set pairing timer lets onDeviceScanned reconnect.
            scanForDevices(true);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Once services are known, the key exchange packets can be queued.
        setupTimerConnection();
    }

    /**
     * Queues the network packet carrying the session key, then the AES setup message, ahead of
     * anything else, and starts writing.
     */
    private void setupTimerConnection() {
        byte[] aesMessage = mPacketManager.buildAesMessage();
        if(mPairingTimer.provisioned) {
        }
        byte[] networkMessage = buildNetworkInfoMessage();
        // These two go to their own characteristics, not the incoming one, and are queued behind
        // any packets already waiting.
        synchronized (mQueuedPackets) {
            if(networkMessage != null)
                mQueuedPackets.add(new BleMessage(NETWORK_CHARACTERISTIC_UUID, networkMessage, "network"));
            mQueuedPackets.add(new BleMessage(AES_INIT_CHARACTERISTIC_UUID, aesMessage, "aes"));
        }
        sendNextPacket();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Incoming chunks are buffered in arrival order and parsed off the binder thread.
        byte[] packet = characteristic.getValue();
        synchronized (mReceivedPackets) {
            mReceivedPackets.add(packet);
        }
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Each task takes one packet from the front under the list lock, so packets are
                // handed to the packet manager in the order they were added.
                synchronized (mReceivedPackets) {
                    if(mReceivedPackets.size() != 0) {
                        byte[] receivedBytes = mReceivedPackets.remove(0);
                        try {
                            // Returns a message only when the chunk completes one; otherwise null
                            // and nothing else happens.
                            OrbitPbApi_Message msg = mPacketManager.handlePacket(receivedBytes);
                            if(msg != null) {
                                for(OnTimerUpdatedListener listener : mTimerUpdatedListeners) {
                                    listener.onDeviceCommFinished(mGatt.getDevice(), msg);
                                }

                                // Only program schedules and active-program flags are merged into
                                // the Model here; other messages reach listeners alone.
                                switch (msg.getMessageCase()) {
                                    case SETPROGRAMSCHEDULE: updateModelWithProgram(msg.getSetProgramSchedule()); break;
                                    case SETACTIVEPROGRAMS: updateModelActivePrograms(msg); break;
                                    default: break;
                                }
                            }
                        } catch (IllegalStateException|IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            // A malformed stream drops the connection and reconnects to the same
                            // timer, which restarts the key exchange with a new key.
                            BluetoothTimer timer = mPairingTimer;
                            close();
                            connectToDevice(timer, mContextReference.get());
                        }
                    }
                }
                return null;
            }
        };
        task.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Each completed write moves the queue on; this is what paces the queue to one outstanding
        // write at a time.
        sendNextPacket();
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Runs after the notification descriptor write, so the timer can answer date-time and
        // device-info requests through notifications.
        super.onDescriptorWrite(gatt, descriptor, status);
        queuePacketsToSend(buildSetDateTime(), MESSAGE_SET_DATE_TIME);
        queuePacketsToSend(buildGetDeviceInfo(), MESSAGE_GET_DEVICE_INFO);
        sendNextPacket();
    }

    /**
     * Writes the head of the queue on a background thread; an empty queue instead triggers the
     * one-time notification registration.
     */
    private void sendNextPacket() {
        if(mGatt != null) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Reads the field once, so a close on another thread between the check and use
                    // cannot null it mid-write.
                    BluetoothGatt gatt = mGatt;
                    if (gatt != null) {
                        synchronized (mQueuedPackets) {
                            if (mQueuedPackets.size() > 0) {
                                BleMessage msg = mQueuedPackets.get(0);
                                BluetoothGattCharacteristic characteristic = gatt.getService(CONTROL_SERVICE_UUID)
                                        .getCharacteristic(msg.characteristicUuid);
                                characteristic.setValue(msg.packet);
                                // The head is removed only when the write is accepted; a refused
                                // write leaves it queued for the next call to retry.
                                boolean write = gatt.writeCharacteristic(characteristic);
                                if (write) {
                                    mQueuedPackets.remove(0);
                                }
                            } else {
                                registerForNotifications();
                            }
                        }
                    }
                    return null;
                }
            };
            task.executeOnExecutor(Executors.newSingleThreadExecutor());
        }
    }

    /**
     * Enables notifications on the outgoing characteristic; the flag is set first so later
     * empty-queue calls do not register again on this connection.
     */
    private void registerForNotifications() {
        if(mGatt != null && !mRegisteredNotify) {
            mRegisteredNotify = true;
            BluetoothGattCharacteristic characteristic = mGatt.getService(CONTROL_SERVICE_UUID).getCharacteristic(OUTGOING_CHARACTERISTIC_UUID);
            mGatt.setCharacteristicNotification(characteristic, true);
            // Notifications are switched on at the peripheral by writing the enable value into
            // this descriptor; if it is missing, no write occurs and onDescriptorWrite never
            // queues the follow-up requests.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if(descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mGatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Every outgoing message starts from this builder, stamped with the current time in
     * DATE_FORMAT.
     */
    @SuppressWarnings("ConstantConditions")
    public static OrbitPbApi_Message.Builder newMessageBuilder() {
        OrbitPbApi_Message.Builder builder = OrbitPbApi_Message.newBuilder();
        builder.setTimestampIso8601(new DateTime().toString(DATE_FORMAT));
        return builder;
    }

    /**
     * Builds 18 bytes: two bytes from PacketManager.intToByteArray(0), then the session key from
     * byte 2; a 16-byte key from generateKey fills exactly the rest.
     */
    private byte[] buildNetworkInfoMessage() {
        byte[] bytes = new byte[18];
        byte[] key = mPacketManager.getKey();
        System.arraycopy(PacketManager.intToByteArray(0), 0, bytes, 0, 2);
        System.arraycopy(key, 0, bytes, 2, key.length);
        return bytes;
    }

    /**
     * Each builder below wraps one protobuf payload in a timestamped message, serializes it, and
     * returns PacketManager's chunks ready for the queue.
     */
    private ArrayList<byte[]> buildSetHostname() {
        OrbitPbApi_SetSettings.Builder setSettings = OrbitPbApi_SetSettings.newBuilder();
        setSettings.setServerHostName(NetworkConstants.TIMER_SERVER_HOST_NAME);
        OrbitPbApi_SetSettings settings = setSettings.build();
        OrbitPbApi_Message.Builder messageBuilder = newMessageBuilder();
        messageBuilder.setSetSettings(settings);
        byte[] message = messageBuilder.build().toByteArray();
        return mPacketManager.chunkMessages(message);
    }

    private ArrayList<byte[]> buildGetApList() {
        OrbitPbApi_GetApList.Builder getApList = OrbitPbApi_GetApList.newBuilder();
        OrbitPbApi_GetApList ap = getApList.build();
        OrbitPbApi_Message.Builder messageBuilder = newMessageBuilder();
        messageBuilder.setGetApList(ap);
        byte[] message = messageBuilder.build().toByteArray();
        return mPacketManager.chunkMessages(message);
    }

    private ArrayList<byte[]> buildSetDateTime() {
        OrbitPbApi_SetDateTime.Builder setDateTime = OrbitPbApi_SetDateTime.newBuilder();
        setDateTime.setCurrentTimeIso8601(new DateTime().toString(DATE_FORMAT));
        OrbitPbApi_SetDateTime dateTime = setDateTime.build();
        OrbitPbApi_Message.Builder messageBuilder = newMessageBuilder();
        messageBuilder.setSetDateTime(dateTime);
        byte[] message = messageBuilder.build().toByteArray();
        return mPacketManager.chunkMessages(message);
    }

    private ArrayList<byte[]> buildGetDeviceStatusInfo() {
        OrbitPbApi_GetDeviceStatusInfo.Builder statusBuilder = OrbitPbApi_GetDeviceStatusInfo.newBuilder();
        OrbitPbApi_GetDeviceStatusInfo status = statusBuilder.build();
        OrbitPbApi_Message.Builder messageBuilder = newMessageBuilder();
        messageBuilder.setGetDeviceStatusInfo(status);
        byte[] message = messageBuilder.build().toByteArray();
        return mPacketManager.chunkMessages(message);
    }

    private ArrayList<byte[]> buildGetDeviceInfo() {
        OrbitPbApi_GetDeviceInfo.Builder infoBuilder = OrbitPbApi_GetDeviceInfo.newBuilder();
        OrbitPbApi_GetDeviceInfo info = infoBuilder.build();
        OrbitPbApi_Message.Builder messageBuilder = newMessageBuilder();
        messageBuilder.setGetDeviceInfo(info);
        byte[] message = messageBuilder.build().toByteArray();
        return mPacketManager.chunkMessages(message);
    }

    private ArrayList<byte[]> buildApDisconnect() {
        OrbitPbApi_ApDisconnect.Builder disconnectBuilder = OrbitPbApi_ApDisconnect.newBuilder();
        OrbitPbApi_ApDisconnect disconnect = disconnectBuilder.build();
        OrbitPbApi_Message.Builder messageBuilder = newMessageBuilder();
        messageBuilder.setApDisconnect(disconnect);
        byte[] msg = messageBuilder.build().toByteArray();
        return mPacketManager.chunkMessages(msg);
    }

    private ArrayList<byte[]> buildGetWifiStatus() {
        OrbitPbApi_GetWifiServerStatus.Builder statusBuilder = OrbitPbApi_GetWifiServerStatus.newBuilder();
        OrbitPbApi_GetWifiServerStatus status = statusBuilder.build();
        OrbitPbApi_Message.Builder messageBuilder = newMessageBuilder();
        messageBuilder.setGetWifiServerStatus(status);
        byte[] message = messageBuilder.build().toByteArray();
        return mPacketManager.chunkMessages(message);
    }

    /**
     * SSID and passphrase are sent as UTF-8; the static IPv4 fields are set only when manual
     * network settings are given.
     */
    private ArrayList<byte[]> buildApConnect(TimerJsonSocket.AccessPointDescription ap, TimerJsonSocket.AccessPointManualNetwork network, boolean useDhcp) {
        OrbitPbApi_ApConnect.Builder connectBuilder = OrbitPbApi_ApConnect.newBuilder();
        connectBuilder.setSsid(ByteString.copyFromUtf8(ap.ssid));
        connectBuilder.setPassphrase(ByteString.copyFromUtf8(ap.passPhrase));
        connectBuilder.setUseDhcp(useDhcp);
        if(network != null) {
            connectBuilder.setIpv4Address(network.convertAddressStringToInt(network.ipAddress));
            connectBuilder.setIpv4Gateway(network.convertAddressStringToInt(network.gateway));
            connectBuilder.setIpv4SubnetMask(network.convertAddressStringToInt(network.subnetMask));
            connectBuilder.setIpv4PrimaryDns(network.convertAddressStringToInt(network.primaryDns));
            connectBuilder.setIpv4SecondaryDns(network.convertAddressStringToInt(network.secondaryDns));
        }
        // Unrecognised security strings leave the type unset; a null string throws in the switch.
        switch (ap.securityMode){
            case "open": connectBuilder.setSecType(OrbitPbApi_SecType.open); break;
            case "wpa1": connectBuilder.setSecType(OrbitPbApi_SecType.wpa1); break;
            case "wpa2": connectBuilder.setSecType(OrbitPbApi_SecType.wpa2); break;
            case "wep": connectBuilder.setSecType(OrbitPbApi_SecType.wep); break;
            case "unknown": connectBuilder.setSecType(OrbitPbApi_SecType.unknown); break;
        }
        OrbitPbApi_ApConnect connect = connectBuilder.build();
        OrbitPbApi_Message.Builder messageBuilder = newMessageBuilder();
        messageBuilder.setApConnect(connect);
        byte[] message = messageBuilder.build().toByteArray();
        return mPacketManager.chunkMessages(message);
    }

    private ArrayList<byte[]> buildLoadPrograms() {
        OrbitPbApi_SyncRequest.Builder syncRequest = OrbitPbApi_SyncRequest.newBuilder();
        OrbitPbApi_SyncRequest request = syncRequest.build();
        OrbitPbApi_Message.Builder messageBuilder = newMessageBuilder();
        messageBuilder.setSyncRequest(request);
        byte[] message = messageBuilder.build().toByteArray();
        return mPacketManager.chunkMessages(message);
    }

    /**
     * Clears a program slot by sending its ID with the not-set program type.
     */
    private ArrayList<byte[]> buildDeleteProgram(String programLetter) {
        OrbitPbApi_SetProgramSchedule.Builder programBuilder = OrbitPbApi_SetProgramSchedule.newBuilder();
        programBuilder.setProgramId(getProgramId(programLetter));
        programBuilder.setProgramTypeNotSet(OrbitPbApi_ProgramType_NotSet.getDefaultInstance());
        OrbitPbApi_SetProgramSchedule program = programBuilder.build();
        OrbitPbApi_Message.Builder messageBuilder = newMessageBuilder();
        messageBuilder.setSetProgramSchedule(program);
        byte[] message = messageBuilder.build().toByteArray();
        return mPacketManager.chunkMessages(message);
    }

    /**
     * The schedule type is chosen by priority: even days, then odd days, then interval, then
     * weekdays, else not set.
     */
    private ArrayList<byte[]> buildSetProgram(Program program) {
        OrbitPbApi_SetProgramSchedule.Builder programBuilder = OrbitPbApi_SetProgramSchedule.newBuilder();
        programBuilder.setProgramId(getProgramId(program.getActiveLetter()));
        programBuilder.setBudgetPercent(program.getWateringBudget(null));
        if(program.isEvenEnabled()) {
            programBuilder.setProgramTypeEven(OrbitPbApi_ProgramType_Even.getDefaultInstance());
        } else if(program.isOddEnabled()) {
            programBuilder.setProgramTypeOdd(OrbitPbApi_ProgramType_Odd.getDefaultInstance());
        } else if(program.isIntervalEnabled()) {
            OrbitPbApi_ProgramType_Interval.Builder intervalBuilder = OrbitPbApi_ProgramType_Interval.newBuilder();
            intervalBuilder.setIntervalDays(program.getInterval());
            intervalBuilder.setIntervalStartTimeIso8601(program.getIntervalStart(null).toString());
            programBuilder.setProgramTypeInterval(intervalBuilder);
        } else if(program.isWeekdaysEnabled()) {
            OrbitPbApi_ProgramType_DayOfWeek.Builder dayBuilder = OrbitPbApi_ProgramType_DayOfWeek.newBuilder();
            int dayFlags = 0;
            boolean[] days = program.getWeekdays();
            // Bit i is set when day i is on; days true, false, true and the rest false give flags
            // 5.
            for(int i = 0; i < days.length; i++) {
                dayFlags |= days[i] ? (1 << i) : 0;
            }
            dayBuilder.setDayFlags(dayFlags);
            programBuilder.setProgramTypeDayOfWeek(dayBuilder);
        } else {
            programBuilder.setProgramTypeNotSet(OrbitPbApi_ProgramType_NotSet.getDefaultInstance());
        }
        for(ZoneDurationItem item : program.getRunTimes()) {
            OrbitPbApi_StationInfo.Builder infoBuilder = OrbitPbApi_StationInfo.newBuilder();
            // Zones are numbered from 1 in the app and stations from 0 on the timer, so zone 1
            // becomes station 0; minutes become seconds, so 5 gives 300.
            infoBuilder.setStationId(item.zone.getStation() - 1);
            infoBuilder.setRunTimeSec(item.duration * 60);
            programBuilder.addStationInfo(infoBuilder);
        }
        for(DateTime startTime : program.getStartTimes()) {
            // Start times go as minutes after midnight, so 06:30 is sent as 390.
            programBuilder.addStartTimesMinsFromMidnight(startTime.getMinuteOfDay());
        }
        OrbitPbApi_SetProgramSchedule setProgramSchedule = programBuilder.build();
        OrbitPbApi_Message.Builder messageBuilder = newMessageBuilder();
        messageBuilder.setSetProgramSchedule(setProgramSchedule);
        byte[] message = messageBuilder.build().toByteArray();
        return mPacketManager.chunkMessages(message);
    }

    private ArrayList<byte[]> buildSetActivePrograms(Timer timer) {
        OrbitPbApi_SetActivePrograms.Builder programBuilder = OrbitPbApi_SetActivePrograms.newBuilder();
        int activeFlags = 0;
        // Bit i is set when slot i has a program, for slots 0 to 5; programs in slots 0 and 2 give
        // flags 5.
        for(int i = 0; i < 6; i++)
            activeFlags |= (timer.getActiveProgram(i) == null ? 0 : 1) << i;
        programBuilder.setActiveProgramFlags(activeFlags);
        OrbitPbApi_SetActivePrograms messageProgram = programBuilder.build();
        OrbitPbApi_Message.Builder messageBuilder = newMessageBuilder();
        messageBuilder.setSetActivePrograms(messageProgram);
        byte[] message = messageBuilder.build().toByteArray();
        return mPacketManager.chunkMessages(message);
    }

    /**
     * Two lowercase hex digits per byte; bytes 0x0A and 0xFF give "0aff".
     */
    public static String convertByteStringToString(ByteString bs) {
        String ret = "";
        for (byte b : bs) {
            ret += String.format("%02x", b);
        }
        return ret;
    }

    /**
     * Letters a to f map to their IDs and any other string to manual; a null letter throws in the
     * string switch.
     */
    public static OrbitPbApi_ProgramId getProgramId(String programLetter) {
        OrbitPbApi_ProgramId id;
        switch (programLetter) {
            case "a": id = OrbitPbApi_ProgramId.a; break;
            case "b": id = OrbitPbApi_ProgramId.b; break;
            case "c": id = OrbitPbApi_ProgramId.c; break;
            case "d": id = OrbitPbApi_ProgramId.d; break;
            case "e": id = OrbitPbApi_ProgramId.e; break;
            case "f": id = OrbitPbApi_ProgramId.f; break;
            default: id = OrbitPbApi_ProgramId.manual; break;
        }
        return id;
    }

    /**
     * Only IDs a to f have letters; manual and any other ID give null.
     */
    public static String getProgramLetterFromId(OrbitPbApi_ProgramId id) {
        String letter = null;
        switch (id) {
            case a: letter = "a"; break;
            case b: letter = "b"; break;
            case c: letter = "c"; break;
            case d: letter = "d"; break;
            case e: letter = "e"; break;
            case f: letter = "f"; break;
        }
        return letter;
    }

    /**
     * Looks up the connected timer in the Model and, for slots 0 to 2, sets the enabled state from
     * the matching flag bit, updating only programs whose state differs; flags 2 turn slot 1 on
     * and slots 0 and 2 off.
     */
    private void updateModelActivePrograms(OrbitPbApi_Message msg) {
        Timer modelTimer = Model.getInstance().getTimerByMac(Timer.unformatMacAddress(mGatt.getDevice().getAddress()));
        if(modelTimer != null) {
            OrbitPbApi_SetActivePrograms message = msg.getSetActivePrograms();
            int flags = message.getActiveProgramFlags();
            for(int i = 0; i < 3; i++) {
                Program program = modelTimer.getActiveProgram(i);
                if(program != null) {
                    boolean isActive = (((flags >>> i) & 1) == 1);
                    if((isActive && program.isEnabled()) || !isActive && !program.isEnabled())
                        continue;
                    else {
                        program.setEnabled(isActive);
                        Model.getInstance().updateProgram(program, null);
                    }
                }
            }
        }
    }

    /**
     * Merges a schedule from the timer into the Model. Work is done on a copy of the existing
     * program or a new one, and the Model is told only when the result differs from the original.
     */
    private void updateModelWithProgram(OrbitPbApi_SetProgramSchedule setProgramSchedule) {
        Timer modelTimer = Model.getInstance().getTimerByMac(Timer.unformatMacAddress(mGatt.getDevice().getAddress()));
        if(modelTimer != null) {
            Program modelProgram = null;
            String programLetter = getProgramLetterFromId(setProgramSchedule.getProgramId());
            Program originalProgram = modelTimer.getActiveProgram(programLetter);
            if(originalProgram != null)
                modelProgram = originalProgram.generateCopy();
            if(modelProgram == null) {
                modelProgram = new Program();
                modelProgram.setActiveLetter(programLetter);
                modelProgram.setName(BLUETOOTH_PROGRAM_NAME);
                modelProgram.setDeviceId(modelTimer.getId());
            }
            // Start times and run times are rebuilt from the message rather than merged, so
            // entries the timer dropped disappear.
            modelProgram.clearStartTimes();
            // Start times are rebuilt as today's midnight plus the minutes; 390 becomes 06:30
            // today.
            DateTime now = new DateTime().withTimeAtStartOfDay();
            for(int i = 0; i < setProgramSchedule.getStartTimesMinsFromMidnightCount(); i++) {
                modelProgram.addStartTime(now.plusMinutes(setProgramSchedule.getStartTimesMinsFromMidnight(i)));
            }
            int oldStationCount = modelTimer.getStationCount();
            modelProgram.clearRunTimes();
            for(int i = 0; i < setProgramSchedule.getStationInfoCount(); i++) {
                OrbitPbApi_StationInfo info = setProgramSchedule.getStationInfo(i);
                // Station IDs count from 0, so station 0 is zone 1; unknown zones are created on
                // the timer as they appear.
                int zoneNumber = info.getStationId() + 1;
                Zone zone = modelTimer.getZone(zoneNumber);
                if(zone == null) {
                    zone = new Zone(zoneNumber, null);
                    modelTimer.addZone(zone);
                }
                // Seconds are turned into whole minutes by integer division, so 90 seconds becomes
                // 1 minute.
                modelProgram.addRunTime(new ZoneDurationItem(zone, info.getRunTimeSec() / 60));
            }
            // The timer is saved only when new zones raised its station count.
            if (oldStationCount != modelTimer.getStationCount()) {
                Model.getInstance().updateTimer(modelTimer);
            }
            // Budget is optional in the message; when absent the copied program keeps its previous
            // value.
            if(setProgramSchedule.hasBudgetPercent()) {
                modelProgram.setWateringBudget(setProgramSchedule.getBudgetPercent());
            }

            switch (setProgramSchedule.getProgramTypeCase()) {
                case PROGRAMTYPE_EVEN:
                    modelProgram.setEvenEnabled(true);
                    break;
                case PROGRAMTYPE_ODD:
                    modelProgram.setOddEnabled(true);
                    break;
                case PROGRAMTYPE_INTERVAL:
                    modelProgram.setIntervalEnabled(true);
                    OrbitPbApi_ProgramType_Interval interval = setProgramSchedule.getProgramTypeInterval();
                    if(interval != null) {
                        modelProgram.setInterval(interval.getIntervalDays());
                        modelProgram.setIntervalStart(new DateTime(interval.getIntervalStartTimeIso8601()));
                    }
                    break;
                case PROGRAMTYPE_DAYOFWEEK:
                    modelProgram.setWeekdaysEnabled(true);
                    OrbitPbApi_ProgramType_DayOfWeek dayOfWeek = setProgramSchedule.getProgramTypeDayOfWeek();
                    if(dayOfWeek != null) {
                        boolean[] weekdays = new boolean[7];
                        for(int i = 0; i < weekdays.length; i++) {
                            weekdays[i] = ((dayOfWeek.getDayFlags() >> i) & 1) == 1;
                        }
                        modelProgram.setWeekdays(weekdays);
                    }
                    break;
                // A not-set type means the slot is empty: an existing program is removed, and the
                // method returns without creating one.
                case PROGRAMTYPE_NOT_SET:
                case PROGRAMTYPE_NOTSET:
                    if(originalProgram != null) {
                        Model.getInstance().removeProgram(modelProgram, null);
                    }
                    return;
            }

            // A null original never equals the new program here, which leads to creation;
            // otherwise an update is sent only on a real change.
            if(!modelProgram.equalsForTimer(originalProgram)) {
                if(originalProgram == null) {
                    Model.getInstance().createProgram(modelProgram);
                } else {
                    Model.getInstance().updateProgram(modelProgram, null);
                }
            }
        }
    }

    /**
     * Turns a protobuf status message into the JSON of an app event; messages of other kinds, or
     * ones lacking the needed fields, return null.
     */
    public static String convertPbMessageToEventJSON(String deviceId, OrbitPbApi_Message msg) {
        String event = null;
        switch (msg.getMessageCase()) {
            case DEVICESTATUSINFO: {
                OrbitPbApi_DeviceStatusInfo deviceStatusInfo = msg.getDeviceStatusInfo();
                if (deviceStatusInfo.hasTimerMode()) {
                    event = getTimerModeString(deviceId, msg.getTimestampIso8601(), deviceStatusInfo.getTimerMode());
                }
            }
                break;
            case TIMERMODE:
                if(msg.hasTimerMode()) {
                    event = getTimerModeString(deviceId, msg.getTimestampIso8601(), msg.getTimerMode());
                }
                break;
            case WATERINGSTATUS:
                if(msg.hasWateringStatus()) {
                    OrbitPbApi_WateringStatus wateringStatus = msg.getWateringStatus();
                    if(wateringStatus.hasStatus()) {
                        switch (wateringStatus.getStatus()) {
                            case wateringInProgress:
                                // Station IDs count from 0, so the event's zone adds 1; the
                                // timestamp is moved back by the Model's server offset, cast to
                                // int milliseconds.
                                event = new WateringProgressEvent(deviceId,
                                        convertProgramIdToProgramLetter(wateringStatus),
                                        wateringStatus.getCurrentStationId() + 1,
                                        wateringStatus.getCurrentTimeRemainingSec(),
                                        new DateTime(msg.getTimestampIso8601()).minusMillis((int)Model.getInstance().getServerMillisOffset()))
                                        .getJSON().toString();
                                break;
                            case wateringComplete:
                                event = new WateringCompleteEvent(deviceId).getJSON().toString();
                                break;
                        }
                    }
                }
                break;
            case SETRAINDELAY:
                if(msg.hasSetRainDelay()) {
                    // Minutes are turned into whole hours by integer division, so 90 minutes gives
                    // 1 hour.
                    event = new RainDelayEvent(deviceId, msg.getSetRainDelay().getRainDelayTimeMins() / 60).getJSON().toString();
                }
        }
        return event;
    }

    /**
     * Only a, b, c and manual have letters here; any other ID or an absent ID gives null.
     */
    private static String convertProgramIdToProgramLetter(OrbitPbApi_WateringStatus wateringStatus) {
        if (wateringStatus.hasCurrentProgramId()) {
            switch (wateringStatus.getCurrentProgramId()) {
                case a:
                    return "a";
                case b:
                    return "b";
                case c:
                    return "c";
                case manual:
                    return "manual";
            }
        }
        return null;
    }

    /**
     * Builds a mode-change event whose mode defaults to auto. The active program comes from
     * manual-mode flags, and manual-mode stations become zones numbered from 1 with whole-minute
     * durations.
     */
    private static String getTimerModeString(String deviceId, String dateTime, OrbitPbApi_TimerMode timerMode) {
        String programMode = "auto";
        String programActive = null;
        ArrayList<ZoneDurationItem> zones = new ArrayList<>();
        switch (timerMode.getMode()) {
            case autoMode: programMode = "auto"; break;
            case manualMode: programMode = "manual"; break;
            case offMode: programMode = "off"; break;
        }

        if(timerMode.hasManualModeParams()) {
            OrbitPbApi_ManualModeParams manualModeParams = timerMode.getManualModeParams();
            if(manualModeParams.hasActiveProgramFlags()) {
                // Only exact flag values map: 1, 2 and 4 to single programs and 7 to all; a
                // combination such as 3 leaves the active program null.
                switch (manualModeParams.getActiveProgramFlags()) {
                    case 1: programActive = "a"; break;
                    case 2: programActive = "b"; break;
                    case 4: programActive = "c"; break;
                    case 7: programActive = "all"; break;
                }
            }
            List<OrbitPbApi_StationInfo> infoList = manualModeParams.getStationInfoList();
            for(OrbitPbApi_StationInfo info : infoList) {
                ZoneDurationItem stationItem = new ZoneDurationItem(new Zone(info.getStationId() + 1, ""), info.getRunTimeSec() / 60);
                zones.add(stationItem);
            }
        }
        return new TimerModeChangedEvent(deviceId, programMode, programActive, zones, dateTime).getJSON().toString();
    }

    /**
     * Returns 16 fresh bytes from SecureRandom, so each connection gets a new session key.
     */
    private byte[] generateKey(String macAddress) {
        byte[] bytes = new byte[16];
        Model.getInstance().getTimerByMac(macAddress);
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
