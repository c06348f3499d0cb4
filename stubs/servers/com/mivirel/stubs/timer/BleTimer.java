// Stand-in for the sprinkler timer's Bluetooth LE side: it advertises, offers its GATT service and answers through Robolectric's Bluetooth shadows.
package com.mivirel.stubs.timer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.protobuf.ByteString;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi.*;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.PacketManager;
import com.mivirel.stubs.api.ApiServer;

import org.joda.time.DateTime;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleTimer {

    private static final UUID SERVICE_UUID = UUID.fromString("2aa5af3e-6C70-4f58-8b78-98e42b2cc414");
    private static final UUID AES_INIT_UUID = UUID.fromString("2aa5af3e-6C71-4f58-8b78-98e42b2cc414");
    private static final UUID INCOMING_UUID = UUID.fromString("2aa5af3e-6C72-4f58-8b78-98e42b2cc414");
    private static final UUID OUTGOING_UUID = UUID.fromString("2aa5af3e-6C73-4f58-8b78-98e42b2cc414");
    private static final UUID NETWORK_UUID = UUID.fromString("2aa5af3e-6C76-4f58-8b78-98e42b2cc414");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int ADVERTISED_UUID = 0x6C70;
    private static final int MANUFACTURER_ID = 10;
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZ";
    // One notification per connection event.
    private static final long CONNECTION_INTERVAL_MS = 8;

    private final String mMac;
    private final String mAddress;
    private final int mStations;
    private final String mName;
    private final List<WifiTimer.AccessPoint> mAccessPoints;
    private final PacketManager mPackets = new PacketManager();
    private final ExecutorService mRadio = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ble-timer");
        thread.setDaemon(true);
        return thread;
    });

    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mOutgoing;

    // Link state
    private byte[] mKey;
    private boolean mKeyConfirmed;
    private boolean mNotifying;

    // What the timer keeps
    private final List<OrbitPbApi_Message> mReceived = new ArrayList<>();
    private String mServerHostName;
    private OrbitPbApi_ApConnect mApConnect;
    private boolean mWifiJoined;
    private final Map<OrbitPbApi_ProgramId, OrbitPbApi_SetProgramSchedule> mPrograms = new EnumMap<>(OrbitPbApi_ProgramId.class);
    private int mActiveProgramFlags;
    private OrbitPbApi_TimerMode mTimerMode = OrbitPbApi_TimerMode.newBuilder().setMode(OrbitPbApi_TimerMode.Mode.autoMode).build();
    private OrbitPbApi_TimerMode.Mode mModeBeforeManual = OrbitPbApi_TimerMode.Mode.autoMode;
    private final Deque<OrbitPbApi_WateringStatus> mRuns = new ArrayDeque<>();
    private int mRainDelayMins;

    public BleTimer(String macAddress, int stations, String name, WifiTimer.AccessPoint... accessPoints) {
        mMac = WifiTimer.plainMac(macAddress);
        mAddress = mMac.replaceAll("(..)(?!$)", "$1:");
        mStations = stations;
        mName = name;
        mAccessPoints = new ArrayList<>(Arrays.asList(accessPoints));
    }

    /**
     * Turns on the current test's Bluetooth adapter and puts this timer in its range: scans find
     * it (also those already running) and connectGatt reaches it.
     */
    public void install() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);

        mDevice = adapter.getRemoteDevice(mAddress);
        ShadowBluetoothDevice device = Shadow.extract(mDevice);
        device.setName(mName);
        device.setType(BluetoothDevice.DEVICE_TYPE_LE);
        device.setGattConnectionInterceptor(this::onNewGattConnection);

        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisement()), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    public String mac() {
        return mMac;
    }

    public BluetoothDevice device() {
        return mDevice;
    }

    /** Every complete message the app sent, in order. */
    public synchronized List<OrbitPbApi_Message> received() {
        return new ArrayList<>(mReceived);
    }

    public synchronized byte[] linkKey() {
        return mKey == null ? null : mKey.clone();
    }

    /** True when the AES-init packet matched the link key the app wrote. */
    public synchronized boolean keyConfirmed() {
        return mKeyConfirmed;
    }

    public synchronized String serverHostName() {
        return mServerHostName;
    }

    public synchronized OrbitPbApi_ApConnect apConnect() {
        return mApConnect;
    }

    public synchronized boolean wifiJoined() {
        return mWifiJoined;
    }

    public synchronized Map<OrbitPbApi_ProgramId, OrbitPbApi_SetProgramSchedule> programs() {
        return new EnumMap<>(mPrograms);
    }

    public synchronized int activeProgramFlags() {
        return mActiveProgramFlags;
    }

    public synchronized OrbitPbApi_TimerMode timerMode() {
        return mTimerMode;
    }

    public synchronized int rainDelayMins() {
        return mRainDelayMins;
    }

    // Flags, the 16-bit service UUID and the manufacturer data [timer type, not provisioned].
    private byte[] advertisement() {
        return new byte[] {
                2, 0x01, 0x06,
                3, 0x03, (byte) ADVERTISED_UUID, (byte) (ADVERTISED_UUID >> 8),
                5, (byte) 0xFF, (byte) MANUFACTURER_ID, (byte) (MANUFACTURER_ID >> 8),
                (byte) BluetoothModel.BluetoothTimerType.HRC_400_G1, (byte) 0x80
        };
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void onNewGattConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        mGatt = gatt;
        mAppCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Relay(mAppCallback));

        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {AES_INIT_UUID, INCOMING_UUID, NETWORK_UUID}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        mOutgoing = new BluetoothGattCharacteristic(OUTGOING_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mOutgoing.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mOutgoing);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(mOutgoing);
        linkDown();

        // connectGatt has not returned yet: the link comes up once the caller holds the gatt.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!shadowGatt.isClosed()) {
                shadowGatt.notifyConnection(mAddress);
            }
        });
    }

    private synchronized void linkDown() {
        mKey = null;
        mKeyConfirmed = false;
        mNotifying = false;
        mPackets.reset();
    }

    private synchronized void onWrite(UUID uuid, byte[] value) {
        if (value == null) {
            return;
        }
        if (NETWORK_UUID.equals(uuid)) {
            // Two bytes of network info, then the 16-byte link key.
            mKey = Arrays.copyOfRange(value, 2, value.length);
            mKeyConfirmed = false;
            mPackets.setKey(mKey);
        } else if (AES_INIT_UUID.equals(uuid)) {
            if (mKey != null) {
                PacketManager check = new PacketManager();
                check.setKey(mKey);
                mKeyConfirmed = Arrays.equals(value, check.buildAesMessage());
            }
        } else if (INCOMING_UUID.equals(uuid) && mKeyConfirmed) {
            try {
                OrbitPbApi_Message message = mPackets.handlePacket(value);
                if (message != null) {
                    mReceived.add(message);
                    answer(message);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void answer(OrbitPbApi_Message message) {
        switch (message.getMessageCase()) {
            case GETDEVICEINFO:
                send(reply().setDeviceInfo(OrbitPbApi_DeviceInfo.newBuilder().setNumStations(mStations)));
                break;
            case SETSETTINGS:
                mServerHostName = message.getSetSettings().getServerHostName();
                break;
            case GETAPLIST: {
                OrbitPbApi_ApList.Builder list = OrbitPbApi_ApList.newBuilder();
                for (WifiTimer.AccessPoint accessPoint : mAccessPoints) {
                    list.addEntries(OrbitPbApi_ApListEntry.newBuilder()
                            .setSsid(ByteString.copyFromUtf8(accessPoint.ssid))
                            .setName(accessPoint.ssid)
                            .setChannelNumber(accessPoint.channel)
                            .setRssi(-accessPoint.rssi)
                            .setSecType(secType(accessPoint.security)));
                }
                send(reply().setApList(list));
                break;
            }
            case APCONNECT: {
                mApConnect = message.getApConnect();
                WifiTimer.AccessPoint accessPoint = WifiTimer.AccessPoint.find(mAccessPoints, mApConnect.getSsid().toStringUtf8());
                mWifiJoined = accessPoint != null && accessPoint.accepts(mApConnect.getPassphrase().toStringUtf8());
                if (mWifiJoined) {
                    ApiServer.shared().deviceOnline(mMac, true);
                }
                break;
            }
            case APDISCONNECT:
                if (mWifiJoined) {
                    mWifiJoined = false;
                    ApiServer.shared().deviceOnline(mMac, false);
                }
                break;
            case GETWIFISERVERSTATUS:
                send(reply().setWifiServerStatus(OrbitPbApi_WifiServerStatus.newBuilder()
                        .setWifiInterfaceStatus(mApConnect != null && !mWifiJoined
                                ? OrbitPbApi_WifiServerStatus.WifiInterfaceStatus.wifiInterfaceStatus_error_unableToJoinAp
                                : OrbitPbApi_WifiServerStatus.WifiInterfaceStatus.wifiInterfaceStatus_ok)
                        .setWifiInterfaceState(mWifiJoined
                                ? OrbitPbApi_WifiServerStatus.WifiInterfaceState.wifiInterfaceState_connected
                                : OrbitPbApi_WifiServerStatus.WifiInterfaceState.wifiInterfaceState_disconnected)));
                break;
            case GETDEVICESTATUSINFO:
                sendStatusInfo();
                break;
            case SYNCREQUEST:
                for (OrbitPbApi_SetProgramSchedule program : mPrograms.values()) {
                    send(reply().setSetProgramSchedule(program));
                }
                send(reply().setSetActivePrograms(OrbitPbApi_SetActivePrograms.newBuilder().setActiveProgramFlags(mActiveProgramFlags)));
                break;
            case SETPROGRAMSCHEDULE: {
                OrbitPbApi_SetProgramSchedule program = message.getSetProgramSchedule();
                switch (program.getProgramTypeCase()) {
                    case PROGRAMTYPE_NOTSET:
                    case PROGRAMTYPE_NOT_SET:
                        mPrograms.remove(program.getProgramId());
                        break;
                    default:
                        mPrograms.put(program.getProgramId(), program);
                }
                break;
            }
            case SETACTIVEPROGRAMS:
                mActiveProgramFlags = message.getSetActivePrograms().getActiveProgramFlags();
                break;
            case TIMERMODE:
                changeMode(message.getTimerMode());
                break;
            case SKIPCURRENTSTATION:
                if (!mRuns.isEmpty()) {
                    mRuns.poll();
                    sendWateringStep();
                }
                break;
            case SETRAINDELAY:
                mRainDelayMins = message.getSetRainDelay().getRainDelayTimeMins();
                send(reply().setSetRainDelay(OrbitPbApi_SetRainDelay.newBuilder().setRainDelayTimeMins(mRainDelayMins)));
                break;
            default:
                break;
        }
    }

    private void changeMode(OrbitPbApi_TimerMode mode) {
        boolean wasWatering = !mRuns.isEmpty();
        mRuns.clear();
        if (mode.getMode() == OrbitPbApi_TimerMode.Mode.manualMode) {
            if (mTimerMode.getMode() != OrbitPbApi_TimerMode.Mode.manualMode) {
                mModeBeforeManual = mTimerMode.getMode();
            }
            OrbitPbApi_ManualModeParams params = mode.getManualModeParams();
            if (params.getStationInfoCount() > 0) {
                queueRuns(OrbitPbApi_ProgramId.manual, params.getStationInfoList());
            } else {
                // Run programs a, b, c... as flagged.
                for (OrbitPbApi_ProgramId id : OrbitPbApi_ProgramId.values()) {
                    OrbitPbApi_SetProgramSchedule program = mPrograms.get(id);
                    if (id != OrbitPbApi_ProgramId.manual && ((params.getActiveProgramFlags() >> id.ordinal()) & 1) == 1 && program != null) {
                        queueRuns(id, program.getStationInfoList());
                    }
                }
            }
            mTimerMode = mode;
            sendStatusInfo();
            sendWateringStep();
        } else {
            mTimerMode = mode;
            if (wasWatering) {
                send(reply().setWateringStatus(OrbitPbApi_WateringStatus.newBuilder()
                        .setStatus(OrbitPbApi_WateringStatus.Status.wateringComplete)));
            }
            sendStatusInfo();
        }
    }

    private void queueRuns(OrbitPbApi_ProgramId id, List<OrbitPbApi_StationInfo> stations) {
        for (OrbitPbApi_StationInfo station : stations) {
            mRuns.add(OrbitPbApi_WateringStatus.newBuilder()
                    .setStatus(OrbitPbApi_WateringStatus.Status.wateringInProgress)
                    .setCurrentProgramId(id)
                    .setCurrentStationId(station.getStationId())
                    .setCurrentTimeRemainingSec(station.getRunTimeSec())
                    .build());
        }
    }

    // The station now watering, or the end of the manual run and the mode before it.
    private void sendWateringStep() {
        if (!mRuns.isEmpty()) {
            send(reply().setWateringStatus(mRuns.peek()));
        } else {
            send(reply().setWateringStatus(OrbitPbApi_WateringStatus.newBuilder()
                    .setStatus(OrbitPbApi_WateringStatus.Status.wateringComplete)));
            mTimerMode = OrbitPbApi_TimerMode.newBuilder().setMode(mModeBeforeManual).build();
            sendStatusInfo();
        }
    }

    private void sendStatusInfo() {
        send(reply().setDeviceStatusInfo(OrbitPbApi_DeviceStatusInfo.newBuilder().setTimerMode(mTimerMode)));
    }

    private static OrbitPbApi_SecType secType(String security) {
        try {
            return OrbitPbApi_SecType.valueOf(security);
        } catch (IllegalArgumentException e) {
            return OrbitPbApi_SecType.unknown;
        }
    }

    private static OrbitPbApi_Message.Builder reply() {
        return OrbitPbApi_Message.newBuilder().setTimestampIso8601(new DateTime().toString(DATE_FORMAT));
    }

    // Chunks the message and notifies it on the outgoing characteristic, once the app enabled that.
    private void send(OrbitPbApi_Message.Builder message) {
        if (!mNotifying) {
            return;
        }
        final List<byte[]> packets = mPackets.chunkMessages(message.build().toByteArray());
        final BluetoothGatt gatt = mGatt;
        final BluetoothGattCallback app = mAppCallback;
        final BluetoothGattCharacteristic outgoing = mOutgoing;
        mRadio.execute(() -> {
            for (byte[] packet : packets) {
                try {
                    Thread.sleep(CONNECTION_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
                outgoing.setValue(packet);
                app.onCharacteristicChanged(gatt, outgoing, packet);
            }
        });
    }

    /** Sits between the shadow gatt and the app's callback, so the timer sees what is written. */
    private class Relay extends BluetoothGattCallback {
        /**
         * Only the callbacks overridden below reach mApp. Any other callback, such as onMtuChanged
         * or onReadRemoteRssi, runs the empty body inherited from BluetoothGattCallback, so the
         * app never sees it.
         */
        private final BluetoothGattCallback mApp;

        Relay(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                linkDown();
            }
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onWrite(characteristic.getUuid(), characteristic.getValue());
            mApp.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mApp.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD_UUID.equals(descriptor.getUuid()) && OUTGOING_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                synchronized (BleTimer.this) {
                    mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mApp.onDescriptorRead(gatt, descriptor, status);
        }
    }
}
