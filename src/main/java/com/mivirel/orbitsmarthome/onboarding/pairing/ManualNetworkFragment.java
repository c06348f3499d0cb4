/*
 * Collects manual Wi-Fi settings for a timer: the SSID, a security type chosen in a spinner, a
 * passphrase and, when DHCP is off, a static IP, subnet, gateway and two DNS servers. On connect
 * it checks the static addresses, starts the host's countdown and then sends the settings in one
 * of two ways. If BluetoothModel reports a connection, the settings go over Bluetooth and status
 * messages come back through onDeviceCommFinished. Otherwise they go through TimerJsonSocket,
 * while a broadcast receiver watches for the phone leaving the network whose SSID is stored in
 * Model. Results reach the host activity through two listener interfaces taken from the context in
 * onAttach, and the Bluetooth listener is registered only between onResume and onPause.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi;
import com.mivirel.orbitsmarthome.onboarding.pairing.socket.TimerJsonSocket;

public class ManualNetworkFragment extends Fragment implements View.OnClickListener, BluetoothModel.OnTimerUpdatedListener {
    /**
     * Argument key for the boolean passed to newInstance; it is read back in the receiver's UI
     * runnable to decide whether to call setWifiEnabled(false).
     */
    private static final String ENABLED_WIFI_KEY = "wifi";

    /**
     * Host callback, set in onAttach and cleared in onDetach; it is told true after a join
     * confirmed over Bluetooth, and false after the phone leaves the SSID stored in Model.
     */
    private TimerWiFiFragment.OnTimerNetworkAssignedListener mOnTimeNetworkAssignedListener = null;
    /**
     * Host callback that starts the countdown (true) when a connect begins and stops it (false)
     * when the timer reports it cannot join the access point.
     */
    private TimerWiFiFragment.OnCountdownRunListener mOnCountdownRunListener = null;

    /**
     * Built by setupReceiver on a connect attempt and registered only on the socket path. It is
     * set back to null after it unregisters itself, so a later attempt builds a fresh one.
     */
    private BroadcastReceiver mReceiver = null;

    /**
     * The flag goes into the arguments Bundle, so it is restored with the fragment if the system
     * recreates it.
     */
    public static ManualNetworkFragment newInstance(boolean enabledWifi) {
        ManualNetworkFragment fragment = new ManualNetworkFragment();

        Bundle args = new Bundle();
        args.putBoolean(ENABLED_WIFI_KEY, enabledWifi);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The context is cast to both listener interfaces, so the host activity must implement
        // both or attaching fails with a ClassCastException that names the missing one.
        super.onAttach(context);
        // Disconnect websocket while we're doing timer setup
        Model.getInstance().disconnectWebSocketUntilFurtherNotice();

        try {
            mOnTimeNetworkAssignedListener = (TimerWiFiFragment.OnTimerNetworkAssignedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnTimerNetworkAssignedListener.");
        }

        // Set OnCountdownRunListener
        try {
            mOnCountdownRunListener = (TimerWiFiFragment.OnCountdownRunListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnCountdownRunListener.");
        }
    }

    @Override
    public void onDetach() {
        // With the callbacks cleared, the null checks at the call sites keep later Bluetooth
        // callbacks from reaching a detached activity.
        mOnTimeNetworkAssignedListener = null;
        mOnCountdownRunListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_network_manual, container, false);

        root.findViewById(R.id.manual_network_connect).setOnClickListener(this);

        // Setup the security spinner.
        ((Spinner) root.findViewById(R.id.manual_network_security)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the live view through getView() and does nothing once the view is gone.
                View root = getView();
                if (root != null) {
                    // Hides the password field when the selected entry equals the open security
                    // string, and shows it for any other entry.
                    boolean openSecurity = isOpenSecurityType(position);
                    root.findViewById(R.id.manual_network_password_container).setVisibility(openSecurity ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Setup the show password checkbox
        ((AppCompatCheckBox) root.findViewById(R.id.manual_network_password_show)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                View view = getView();
                if (view != null) {
                    int inputType = InputType.TYPE_CLASS_TEXT;
                    // TYPE_CLASS_TEXT combined with the visible-password variation shows the
                    // characters; the password variation masks them.
                    inputType |= isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    EditText password = ((EditText) view.findViewById(R.id.manual_network_password));
                    password.setInputType(inputType);
                    // Puts the cursor after the last character, so typing continues at the end
                    // after the input type changes.
                    password.setSelection(password.getText().length());
                }
            }
        });

        // Setup the DHCP value listener
        ((Switch) root.findViewById(R.id.manual_network_dhcp)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The static address fields are shown only while the DHCP switch is off.
                showDHCPInfo(!isChecked);
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenActivityManager.getInstance().startScreen(this);
        // Adding here and removing in onPause means timer status updates arrive only while this
        // screen is resumed.
        BluetoothModel.getInstance().addOnTimerUpdatedListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        BluetoothModel.getInstance().removeOnTimerUpdatedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manual_network_connect:
                connectToNetwork();
                break;
        }
    }

    private boolean isOpenSecurityType(int position) {
        String securityType = getSecurityType(position);

        // The spinner position is mapped through the same array whose text is sent as the security
        // mode, so this match needs that array to hold the exact open string.
        return securityType != null && securityType.equals(getString(R.string.security_open));
    }

    private String getSecurityType(int position) {
        String[] types = getSecurityTypes();

        // The position must be a valid index into wifi_security_values; a negative or too large
        // value throws ArrayIndexOutOfBoundsException.
        return types[position];
    }

    private String[] getSecurityTypes() {
        return getResources().getStringArray(R.array.wifi_security_values);
    }

    private boolean isIPValid(String ip) {
        return Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    private void showDHCPInfo(boolean show) {
        View root = getView();
        if (root != null) {
            root.findViewById(R.id.manual_network_dhcp_info_container).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private String getTextViewstring(View root, @IdRes int id) {
        // Returns the field text as typed, with no trimming, so surrounding spaces are sent as
        // they are or make an address check fail.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    private void showToast(int messageId) {
        Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
    }

    private void setupReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();

                // A broadcast can arrive after the fragment has left its activity, so it returns
                // before getActivity() is used below.
                if (getActivity() == null || isDetached()) {
                    return;
                }

                final WifiManager wifiManager = ((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE));

                if (wifiManager == null) {
                    return;
                }

                // Get SSID of currently connected network
                String networkSSID = wifiManager.getConnectionInfo().getSSID();

                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    // Any network state change whose SSID differs from the quoted SSID stored in
                    // Model counts as having left that network; an exact quoted match keeps the
                    // receiver waiting.
                    if (!networkSSID.equals("\"" + Model.getInstance().getSSID() + "\"")) {
                        // Unregister the broadcast that's listening for this network
                        // connectivity event, as we only need to react to this event once.
                        getActivity().unregisterReceiver(this);
                        // Clearing the field lets the next connectToNetwork call create a new
                        // receiver.
                        mReceiver = null;

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If the user originally had Wifi turned on we won't turn it off.
                                    if (getArguments() != null && getArguments().getBoolean(ENABLED_WIFI_KEY, false)) {
                                        // Runs only when the argument flag is true; a false flag
                                        // or missing arguments leave Wi-Fi as it is.
                                        wifiManager.setWifiEnabled(false);
                                    }

                                    // Notify parent activity that we have changed networks
                                    mOnTimeNetworkAssignedListener.onTimerNetworkAssigned(false);
                                }
                            });

                        }
                    }
                }

            }

        };
    }

    private void connectToNetwork() {

        // Returns silently when there is no view, so nothing is sent.
        View root = getView();

        if (root != null) {
            // Gather data
            TimerJsonSocket.AccessPointDescription accessPoint = new TimerJsonSocket.AccessPointDescription();
            // Stays null while DHCP is on, and the Bluetooth and socket calls below receive it
            // that way, with no static settings.
            TimerJsonSocket.AccessPointManualNetwork manualNetwork = null;

            int securitySpinnerPosition = ((Spinner) root.findViewById(R.id.manual_network_security)).getSelectedItemPosition();
            boolean dhcp = ((Switch) root.findViewById(R.id.manual_network_dhcp)).isChecked();

            // Assume the user has typed in valid strings - we don't do
            // validation except for IP addresses.
            accessPoint.ssid = getTextViewstring(root, R.id.manual_network_ssid);
            accessPoint.securityMode = getSecurityType(securitySpinnerPosition);
            accessPoint.passPhrase = getTextViewstring(root, R.id.manual_network_password);

            // The fields are checked in this order: IP, subnet, gateway, primary DNS, secondary
            // DNS. The first invalid one shows its toast and returns, so the countdown and the
            // connect steps never run; for example, a valid IP with subnet "255.255.0" stops at
            // the subnet toast.
            if (!dhcp) {
                // Get the IP information
                manualNetwork = new TimerJsonSocket.AccessPointManualNetwork();

                manualNetwork.ipAddress = getTextViewstring(root, R.id.manual_network_ip);
                if (!isIPValid(manualNetwork.ipAddress)) {
                    showToast(R.string.invalid_ip);
                    return;
                }

                manualNetwork.subnetMask = getTextViewstring(root, R.id.manual_network_subnet);
                if (!isIPValid(manualNetwork.subnetMask)) {
                    showToast(R.string.invalid_subnet);
                    return;
                }

                manualNetwork.gateway = getTextViewstring(root, R.id.manual_network_gateway);
                if (!isIPValid(manualNetwork.gateway)) {
                    showToast(R.string.invalid_gateway);
                    return;
                }

                manualNetwork.primaryDns = getTextViewstring(root, R.id.manual_network_dns_primary);
                if (!isIPValid(manualNetwork.primaryDns)) {
                    showToast(R.string.invalid_dns_primary);
                    return;
                }

                manualNetwork.secondaryDns = getTextViewstring(root, R.id.manual_network_dns_secondary);
                if (!isIPValid(manualNetwork.secondaryDns)) {
                    showToast(R.string.invalid_dns_secondary);
                    return;
                }

            }

            // Start running countdown UI switching off the button
            if (mOnCountdownRunListener != null) {
                // The countdown starts only after every check has passed.
                mOnCountdownRunListener.onCountdownRun(true);
            }

            // Keeps a receiver still pending from an earlier attempt instead of building another.
            if (mReceiver == null) {
                setupReceiver();
            }

            BluetoothModel btModel = BluetoothModel.getInstance();

            if (btModel.isConnected()) {
                // On the Bluetooth path the timer's answer arrives through onDeviceCommFinished;
                // the receiver built above is not registered here.
                btModel.connectDeviceToAccessPoint(accessPoint, manualNetwork, dhcp);
            } else {
                // Detect when the user has entered the wrong password whilst having an active timer connection.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

                // Listening for NETWORK_STATE_CHANGED_ACTION lets the receiver notice the phone
                // dropping off the network stored in Model while the socket call runs.
                getActivity().registerReceiver(mReceiver, intentFilter);

                // The socket listener reports networkChanged; a value of false is treated as a
                // rejected password.
                TimerJsonSocket.connectTimerToNetwork(accessPoint, dhcp, manualNetwork, new TimerJsonSocket.OnTimerConnectedListener() {
                    @Override
                    public void onTimerConnected(final boolean networkChanged) {
                        if (getActivity() != null) {
                            if (!networkChanged) {
                                // View work is posted with runOnUiThread because this callback may
                                // not run on the main thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), R.string.timer_password_wrong, Toast.LENGTH_LONG).show();
                                        // When the view still exists, the network spinner and the
                                        // connect button are re-enabled with their connect text
                                        // and white border, so the user can try again.
                                        if (getView() != null) {
                                            Spinner networkSpinner = (Spinner) getView().findViewById(R.id.network_spinner);
                                            networkSpinner.setEnabled(true);

                                            Button connectButton = (Button) getView().findViewById(R.id.connect_button);
                                            connectButton.setEnabled(true);
                                            connectButton.setText(getString(R.string.connect_to_network));
                                            getView().findViewById(R.id.connect_button_container).setBackgroundResource(R.drawable.white_border);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Device discovery needs no action on this screen.
     */
    @Override
    public void onDeviceFound(BluetoothModel.BluetoothTimer device) {

    }

    @Override
    public void onDeviceCommFinished(BluetoothDevice device, OrbitPbApi.OrbitPbApi_Message message) {
        // Each status message is read for its Wi-Fi server status, and the branches below are
        // taken in order. An unable-to-join error stops the countdown and shows the wrong-password
        // toast. Any interface state other than connected asks the controller for its Wi-Fi status
        // again, so messages keep arriving until it connects or fails. A connected state reports
        // success.
        OrbitPbApi.OrbitPbApi_WifiServerStatus wifiServerStatus = message.getWifiServerStatus();

        if (wifiServerStatus.getWifiInterfaceStatus() == OrbitPbApi.OrbitPbApi_WifiServerStatus.WifiInterfaceStatus.wifiInterfaceStatus_error_unableToJoinAp) {
            if (mOnCountdownRunListener != null) {
                mOnCountdownRunListener.onCountdownRun(false);
            }

            // The toast is posted to the main thread because this callback may arrive on another
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.timer_password_wrong, Toast.LENGTH_LONG).show();
                }
            });

        } else if (wifiServerStatus.getWifiInterfaceState() != OrbitPbApi.OrbitPbApi_WifiServerStatus.WifiInterfaceState.wifiInterfaceState_connected) {
            // Get the status from the directly connected controller
            BluetoothModel.getInstance().sendGetWifiStatus();

        } else {
            // Notify parent activity that we have changed networks
            if (mOnTimeNetworkAssignedListener != null) {
                // Reached only when there is no join error and the interface state is connected;
                // passing true tells the host that the join was confirmed over Bluetooth.
                mOnTimeNetworkAssignedListener.onTimerNetworkAssigned(true);
            }
        }
    }
}
