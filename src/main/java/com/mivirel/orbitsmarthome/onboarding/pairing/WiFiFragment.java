/*
 * Lets the user find and join an open timer Wi-Fi network during pairing. onCreateView and
 * onResume check coarse location permission. They either start a scan or go through the
 * explanation and request flow. scanForWiFiNetworks turns Wi-Fi on if needed, registers
 * mWifiReceiver and starts a scan. The receiver passes results to showWiFiNetworks, which fills a
 * spinner with matching networks, strongest first, or rescans when none match. A selection arms
 * the connect button, and connectToWiFiNetwork retries the join on a background thread, then
 * reports success to the host through OnTimerWiFiNetworkConnectedListener. The mConnected,
 * mConnecting and mEnabledWifi flags are shared between UI callbacks and that thread.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.shared.Utilities;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WiFiFragment extends Fragment implements View.OnClickListener {

    /**
     * Set by the connection thread once the timer network is joined. While it is true, spinner
     * selections no longer arm the connect button. onAttach and every scan reset it.
     */
    private boolean mConnected = false;
    /**
     * True from a connect tap until the attempt fails. While it is true, a spinner selection does
     * not re-arm the button.
     */
    private boolean mConnecting = false;
    /**
     * Matched against ScanResult.SSID, which carries no surrounding quotes.
     */
    public static final String WIFI_NETWORK_FILTER_PREFIX = "Orbit_SmartHome";
    /**
     * Prevents a second GPS dialog while one is showing. Either dialog button clears it.
     */
    private boolean mWarningGPS = false;
    /**
     * True only when this fragment switched Wi-Fi on. onBackPress uses it to switch Wi-Fi off
     * again, and the connect callback passes it to the host.
     */
    private boolean mEnabledWifi = false;

    //permissions
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 101;
    private static final String LOCATION_EXPLANATION_TAG = "location";
    /**
     * Set when the permission is denied. The denial dialog is then shown on the next onResume
     * instead of inside the permission callback.
     */
    private boolean mShowDeniedDialog = false;

    public static WiFiFragment newInstance() {
        WiFiFragment fragment = new WiFiFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnTimerWiFiNetworkConnectedListener {
        /**
         * oldSSID is the network in use before joining, or null. enabledByApp reports whether this
         * fragment turned Wi-Fi on.
         */
        void onTimerWiFiNetworkConnected(String oldSSID, boolean enabledByApp);
    }

    OnTimerWiFiNetworkConnectedListener mOnTimerWiFiNetworkConnectedListener = null;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hides the list until the new scan results rebuild it.
            case R.id.network_spinner_refresh:
                if(getView() != null) {
                    View spinnerCardHolder = getView().findViewById(R.id.network_spinner_card_holder);
                    spinnerCardHolder.setVisibility(View.GONE);
                }
                scanForWiFiNetworks();
                break;
            default:
                break;
        }
    }

    /**
     * Undoes this screen's network change. If this fragment turned Wi-Fi on, it turns it off
     * again. Otherwise, if the phone is on the SSID stored in Model, that network is disabled and
     * reconnect lets the phone move to another network. The stored SSID has no quotes, so they are
     * added to match getSSID's quoted form.
     */
    public void onBackPress() {
        Activity activity = getActivity();
        if(activity != null) {
            WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            if (mEnabledWifi) {
                if(wifi != null) {
                    wifi.setWifiEnabled(false);
                }
            } else {
                if(wifi != null &&  wifi.getConnectionInfo() != null && wifi.getConnectionInfo().getSSID().equals("\""+ Model.getInstance().getSSID() +"\"")){
                    wifi.disableNetwork(wifi.getConnectionInfo().getNetworkId());
                    wifi.reconnect();
                }
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mConnected = false;
        try {
            mOnTimerWiFiNetworkConnectedListener = (OnTimerWiFiNetworkConnectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTimerWiFiNetworkConnectedListener.");
        }
        WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // getSSID returns the name in quotes, so the prefix test includes the leading quote. If
        // the phone is already on a timer network, its unquoted name is stored in Model and the
        // host is told at once, with enabledByApp false because nothing was changed.
        if (wifi.getConnectionInfo().getSSID().startsWith("\"Orbit_SmartHome_") && mOnTimerWiFiNetworkConnectedListener != null) {
            Model.getInstance().setSSID(wifi.getConnectionInfo().getSSID().replace("\"", ""));
            mOnTimerWiFiNetworkConnectedListener.onTimerWiFiNetworkConnected(wifi.getConnectionInfo().getSSID(), false);
        }
    }

    @Override
    public void onDetach() {
        mOnTimerWiFiNetworkConnectedListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View po = inflater.inflate(R.layout.fragment_wifi, container, false);

        // Scan results need location permission. If it is granted, the scan starts now. If a
        // rationale should be shown, the explanation dialog goes first. Otherwise the permission
        // is requested directly.
        int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if(permission == PackageManager.PERMISSION_GRANTED){
            scanForWiFiNetworks();
        } else {
            if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                LocationExplanationDialog locationExplanationDialog = LocationExplanationDialog.newInstance(false, false);
                locationExplanationDialog.show(getChildFragmentManager(), LOCATION_EXPLANATION_TAG);
            } else {
                if(getActivity() != null && !getActivity().isDestroyed()) {
                    onLocationDialogDismissed(false);
                }
            }
        }

        View refreshButton = po.findViewById(R.id.network_spinner_refresh);
        refreshButton.setOnClickListener(this);

        return po;
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example after a successful connect has already removed it.
        try {
            getActivity().unregisterReceiver(mWifiReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The denial dialog is shown once per denial. Otherwise every resume with permission held
        // starts a new scan, including the return from location settings.
        if(mShowDeniedDialog){
            mShowDeniedDialog = false;
            LocationExplanationDialog locationExplanationDialog = LocationExplanationDialog.newInstance(true, false);
            locationExplanationDialog.show(getChildFragmentManager(), LOCATION_EXPLANATION_TAG);
        } else {
            int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                scanForWiFiNetworks();
            }
        }

        ScreenActivityManager.getInstance().startScreen(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                // Empty grantResults means the request was cut off; it is treated like a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    scanForWiFiNetworks();
                } else {
                    mShowDeniedDialog = true;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * With denied false, this requests the permission, and the answer arrives in
     * onRequestPermissionsResult under LOCATION_PERMISSION_REQUEST_CODE. With true, it does
     * nothing.
     */
    public void onLocationDialogDismissed(boolean denied){
        if(!denied){
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Each completed scan rebuilds the network list from the full result set.
     */
    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Scan complete
                WifiManager wifii = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> results = wifii.getScanResults();
                if (results != null) {
                    showWiFiNetworks(results);
                }
            }
        }
    };

    /**
     * Resets both connection flags, so any selection after this scan can arm the connect button
     * again.
     */
    private void scanForWiFiNetworks(){
        mConnected = false;
        mConnecting = false;
        final WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // mEnabledWifi is set only here and in connectToWiFiNetwork, and only when Wi-Fi was off.
        if (!wifi.isWifiEnabled()) {
            mEnabledWifi = true;
            wifi.setWifiEnabled(true);
        }

        final WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // Any earlier registration of the receiver is removed first, so it is registered only
        // once. onDestroy and a successful connect unregister it.
        try {
            getActivity().unregisterReceiver(mWifiReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered yet.
        }
        getActivity().registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();

        // The button stays disabled with no click listener until a spinner selection arms it.
        if(getView() != null) {
            final TextView connectButton = (TextView) getView().findViewById(R.id.connect_button);
            getView().findViewById(R.id.connect_button_container).setBackground(null);
            connectButton.setEnabled(false);
            connectButton.setText(getString(R.string.scanning_for_networks));
            connectButton.setOnClickListener(null);
        }
    }

    /**
     * Returns true only when the GPS provider is on. Otherwise it shows the GPS dialog, unless one
     * is already showing, and returns false. Cancel goes back; accept opens location settings, and
     * the resume that follows scans again.
     */
    private boolean isLocationOn(){
        boolean retVal = false;
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            if (!mWarningGPS) {
                mWarningGPS = true;
                Log.d("pixio", "GPS off");
                new OrbitAlertDialogBuilder(getActivity(), "pairing", "info", "enable_gps")
                        .setTitleId(R.string.gps_title)
                        .setMessageId(R.string.gps_message)
                        .addButton(R.string.cancel, R.color.background_dialog_red,
                                new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                mWarningGPS = false;
                                // The dialog can outlive the fragment, so the activity and attach
                                // state are checked before using them.
                                if(getActivity() != null && !getActivity().isDestroyed() && !isDetached()) {
                                    getActivity().onBackPressed();
                                }
                            }
                        })
                        .addButton(R.string.gps_accept,
                                new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v){
                                        mWarningGPS = false;
                                        if (!isDetached() && getActivity() != null && !getActivity().isDestroyed()) {
                                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        }
                                    }
                        }).show();
            }
        } else {
            retVal = true;
        }
        return retVal;
    }

    private void showWiFiNetworks(List<ScanResult> scanResults) {

        if (getView() != null ) {
            // Keeps only scan results whose SSID starts with the timer prefix.
            List<ScanResult> scanResults2 = new ArrayList<ScanResult>();
            for (ScanResult scanResult : scanResults) {
                if (scanResult.SSID.startsWith(WIFI_NETWORK_FILTER_PREFIX)) {
                    scanResults2.add(scanResult);
                }
            }

            // Sort by signal level.
            Collections.sort(scanResults2, new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult lhs, ScanResult rhs) {
                    return rhs.level < lhs.level ? -1: (lhs.level == rhs.level ? 0 : 1);
                }
            });

            // The button is reset to disabled "no networks" until a selection arms it.
            TextView connectButton = (TextView) getView().findViewById(R.id.connect_button);
            getView().findViewById(R.id.connect_button_container).setBackground(null);
            connectButton.setEnabled(false);
            connectButton.setText(getString(R.string.no_networks_found));
            connectButton.setOnClickListener(null);

            final Spinner networkSpinner = (Spinner) getView().findViewById(R.id.network_spinner);
            // With no match, the list is hidden. If the fragment is resumed and visible, it
            // rescans while location is on, so scanning repeats until a timer network appears. If
            // location is off, it logs an analytics event and the GPS dialog is left to the user.
            if (scanResults2.size() <= 0) {
                View spinnerCardHolder = getView().findViewById(R.id.network_spinner_card_holder);
                spinnerCardHolder.setVisibility(View.GONE);
                if (isResumed() && isVisible()) {
                    if(!isLocationOn()){
                        CustomEvent event = new CustomEvent("Location Not Enabled");
                        event.putCustomAttribute("Installation", Model.getAppId());
                        event.putCustomAttribute("OS", Build.VERSION.SDK_INT);
                        Answers.getInstance().logCustom(event);
                    } else {
                        Log.d("pixio", "rescanning for wifi");
                        scanForWiFiNetworks();
                    }
                }
            } else {

                ArrayAdapter<ScanResult> networkSpinnerAdapter = new ArrayAdapter<ScanResult>(this.getActivity(),
                        android.R.layout.simple_spinner_item, scanResults2) {

                    @Override
                    @NonNull
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                        if (convertView == null) {
                            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                            convertView = inflater.inflate(R.layout.view_wifi_network_cell, parent, false);
                        }
                        ScanResult scanResult = getItem(position);
                        if(scanResult != null) {
                            String ssid = scanResult.SSID;
                            int numberOfLevels = 4;
                            int imageResourceId;
                            // calculateSignalLevel maps the RSSI to 0 through 3 for four levels; 3
                            // gets the strongest icon.
                            int level = WifiManager.calculateSignalLevel(scanResult.level, numberOfLevels);
                            switch (level) {
                                case 3:
                                    imageResourceId = R.drawable.wifi_high;
                                    break;
                                case 2:
                                    imageResourceId = R.drawable.wifi_medium;
                                    break;
                                case 1:
                                    imageResourceId = R.drawable.wifi_low;
                                    break;
                                default:
                                    imageResourceId = R.drawable.wifi_none;
                                    break;
                            }
                            TextView ssidTextView = (TextView) convertView.findViewById(R.id.ssid_label);
                            ssidTextView.setText(ssid);
                            ImageView networkStrengthImageView = (ImageView) convertView.findViewById(R.id.network_strength_icon);
                            networkStrengthImageView.setImageResource(imageResourceId);
                        }

                        return convertView;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                        // The drop-down list uses the same row layout as the closed spinner.
                        return getView(position, convertView, parent);
                    }
                };
                networkSpinner.setAdapter(networkSpinnerAdapter);
                View spinnerCardHolder = getView().findViewById(R.id.network_spinner_card_holder);
                spinnerCardHolder.setVisibility(View.VISIBLE);

                // A Spinner also reports its first selection after the adapter is set, so the
                // button is armed for the strongest network as soon as the list appears.
                networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {
                        if (!mConnected) {
                            Spinner networkSpinner = (Spinner) parent;
                            @SuppressWarnings("unchecked")
                            ArrayAdapter<ScanResult> networkSpinnerAdapter = (ArrayAdapter<ScanResult>) networkSpinner.getAdapter();
                            // Captured for this selection only. Each selection replaces the
                            // button's listener, so a tap connects to the latest choice.
                            final ScanResult networkScan = networkSpinnerAdapter.getItem(pos);
                            if (!mConnecting && getView() != null) {
                                Log.d("pixio","item selected, show: connect");
                                getView().findViewById(R.id.connect_button_container)
                                        .setBackgroundResource(R.drawable.white_border);
                                TextView connectButton = (TextView) getView()
                                        .findViewById(R.id.connect_button);
                                connectButton.setEnabled(true);
                                connectButton.setText(getString(R.string.connect_to_timer_network));
                                connectButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The spinner and button are locked before the connection
                                        // thread starts, so a second attempt cannot begin while
                                        // one runs.
                                        mConnecting = true;
                                        Spinner networkSpinner = (Spinner) getView().findViewById(R.id.network_spinner);
                                        networkSpinner.setEnabled(false);
                                        TextView connectButton = (TextView) v;
                                        connectButton.setEnabled(false);
                                        connectButton.setText(R.string.connecting_to_timer_network);
                                        getView().findViewById(R.id.connect_button_container).setBackground(null);
                                        if (networkScan != null) {
                                            connectToWiFiNetwork(networkScan.SSID);
                                        }
                                    }
                                });
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });
            }
        }
    }

    /**
     * The SSID is stored in Model before the thread starts. The thread reads it back, and
     * onBackPress uses it later. The work runs off the main thread because it can sleep for about
     * 20 seconds.
     */
    void connectToWiFiNetwork(String ssid) {
        Log.d("pixio","connect to wifi netowrk");
        Model.getInstance().setSSID(ssid);

        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            mEnabledWifi = true;
            wifiManager.setWifiEnabled(true);
        }

        Thread connectionCheckThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String networkSSID = Model.getInstance().getSSID();
                WifiConfiguration wifiConfig = new WifiConfiguration();
                // WifiConfiguration expects the SSID in quotes. KeyMgmt.NONE describes an open
                // network.
                wifiConfig.SSID = String.format("\"%s\"", networkSSID);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                // -2 means no saved configuration was found. It is kept apart from -1, which
                // addNetwork returns on failure.
                int netId = -2;

                final WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

                WifiInfo wifiInfo = wifi.getConnectionInfo();
                String oldSSID = null;
                if (wifiInfo != null) {
                    oldSSID = wifi.getConnectionInfo().getSSID();
                    if (oldSSID != null && oldSSID.startsWith(WIFI_NETWORK_FILTER_PREFIX)) {
                        oldSSID = null; // We are already on an Orbit network.
                    }
                }

                // A saved configuration for the same quoted SSID is reused, so addNetwork is
                // called only when none exists.
                List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
                if(networks != null) {
                    for (WifiConfiguration network : networks) {
                        if (network.SSID != null && network.SSID.equals(wifiConfig.SSID)) {
                            wifiConfig = network;
                            netId = wifiConfig.networkId;
                            break;
                        }
                    }
                }

                if(netId == -2) {
                    netId = wifi.addNetwork(wifiConfig);
                }

                if(netId != -1) {
                    boolean connected = false;
                    boolean connectedToSSID = false;
                    // Up to 10 tries, 2 seconds apart, about 20 seconds in all. Association is
                    // forced only while the phone is not on the timer SSID.
                    for (int i = 0; i < 10; ++i) {
                        connectedToSSID = (wifi.getConnectionInfo().getSSID().equals("\"" + networkSSID + "\""));
                        if (!connectedToSSID) {
                            wifi.disconnect();
                            wifi.enableNetwork(netId, true);
                            wifi.reassociate();
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Stops if the fragment was detached during the sleep, since later steps
                        // need the activity.
                        if(getActivity() == null)
                        {
                            return;
                        }

                        ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                        // From Lollipop, it looks for a network whose extra info is the quoted
                        // SSID in CONNECTED state. Before that, any connected Wi-Fi counts, and
                        // the SSID check below narrows it down.
                        if(Utilities.isLollipopOrGreater()) {
                            // Get a list of the current networks.
                            for (Network network : conMan.getAllNetworks()) {
                                NetworkInfo networkInfo = conMan.getNetworkInfo(network);
                                if (networkInfo != null && networkInfo.getExtraInfo() != null) {
                                    if (networkInfo.getExtraInfo().equals("\"" + networkSSID + "\"")
                                            && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                                        connected = true;
                                    } else {
                                        connected = false;
                                    }

                                    if (connected) {
                                        // Found the connected timer network.
                                        break;
                                    }
                                }
                            }
                        } else {
                            connected = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                        }

                        // Both the connectivity state and the current SSID must match before
                        // success is reported.
                        if (connected && wifi.getConnectionInfo().getSSID().equals("\"" + networkSSID + "\"")) {

                            // Set before the callback, so any later spinner selection no longer
                            // arms the connect button.
                            mConnected = true;

                            try {
                                getActivity().unregisterReceiver(mWifiReceiver);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }

                            // The host is called from this background thread, not the main thread.
                            mOnTimerWiFiNetworkConnectedListener.onTimerWiFiNetworkConnected(oldSSID, mEnabledWifi);
                            return;
                        }
                    }

                    // After all 10 tries fail, the toast and control reset run on the UI thread.
                    // Clearing mConnecting lets a new selection arm the button again.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), R.string.unable_to_connect, Toast.LENGTH_LONG).show();

                                if(getView() != null) {
                                    mConnecting = false;
                                    mConnected = false;
                                    Log.d("pixio","unable to connect, show: connect");
                                    Spinner networkSpinner =(Spinner) getView().findViewById(R.id.network_spinner);
                                    networkSpinner.setEnabled(true);
                                    TextView connectButton = (TextView) getView()
                                            .findViewById(R.id.connect_button);
                                    connectButton.setEnabled(true);
                                    connectButton.setText(getString(R.string.connect_to_timer_network));
                                    getView().findViewById(R.id.connect_button_container)
                                            .setBackgroundResource(R.drawable.white_border);
                                }
                            }
                        });
                    }
                } else {
                    // netId is -1 here, so addNetwork could not add the configuration, and no join
                    // was tried.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), R.string.timer_network_fail, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
        connectionCheckThread.start();
    }
}
