/*
 * Lets the user pick a Wi-Fi network for a timer during onboarding and sends that network's
 * credentials to the timer. Networks are requested from the timer over Bluetooth when
 * BluetoothModel reports a live connection, and otherwise over TimerJsonSocket on the phone's
 * current Wi-Fi. Either path ends in showTimerAccessPoints, which fills the spinner. Choosing an
 * entry stores it in mAccessPoint and arms the connect button, and the connection outcome goes to
 * the host Activity through the two listener interfaces it must implement. Bluetooth replies reach
 * onDeviceCommFinished only while the fragment is resumed, because onResume registers it with
 * BluetoothModel and onPause removes it.
 */
package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.networking.Networker;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi;
import com.mivirel.orbitsmarthome.onboarding.pairing.socket.TimerJsonSocket;
import com.mivirel.orbitsmarthome.shared.Utilities;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

import java.util.concurrent.Executors;

/**
 * The Bluetooth handlers below post their view updates through runOnUiThread instead of touching
 * views directly inside the callback.
 */
public class TimerWiFiFragment extends Fragment implements BluetoothModel.OnTimerUpdatedListener {

    /**
     * Argument keys written by newInstance and read back through getArguments. They hold the Wi-Fi
     * flag that decides whether Wi-Fi is switched off after a failed hand-off, the SSID to
     * preselect, and the update flag that triggers the active-timer check.
     */
    private static final String ENABLED_WIFI_KEY = "wifi";
    private static final String SSID_KEY = "ssid";
    private static final String UPDATE_TIMER_KEY = "update";

    /**
     * The network currently selected in the spinner. It stays null until onItemSelected runs, and
     * connectTimerToNetwork does nothing while it is null.
     */
    private TimerJsonSocket.AccessPoint mAccessPoint;
    /**
     * Both listeners are the host Activity, cast in onAttach and cleared in onDetach, so callbacks
     * that outlive the attachment find null here.
     */
    private OnCountdownRunListener mOnCountdownRunListener = null;
    private OnTimerNetworkAssignedListener mOnTimeNetworkAssignedListener = null;

    /**
     * Connectivity receiver registered by connectTimerToAccessPoint on the socket path. The
     * receiver itself and onPause unregister it and reset this field to null, so the next attempt
     * builds a fresh one.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Told true when a connection attempt starts, and false when the timer reports over Bluetooth
     * that it could not join the access point.
     */
    public interface OnCountdownRunListener {
        void onCountdownRun(boolean shouldRun);
    }

    /**
     * Told true when the timer reports its Wi-Fi interface connected over Bluetooth. Told false
     * when, during a socket-path attempt, the phone lands on a different connected network.
     */
    public interface OnTimerNetworkAssignedListener {
        void onTimerNetworkAssigned(boolean isNetworkAssigned);
    }

    /**
     * Stores the three values in an arguments Bundle so they survive the framework recreating the
     * fragment. oldSSID may be null, in which case the first network in the list is selected.
     */
    public static TimerWiFiFragment newInstance(String oldSSID, boolean enabledWifi, boolean updateTimer) {
        TimerWiFiFragment fragment = new TimerWiFiFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ENABLED_WIFI_KEY, enabledWifi);
        arguments.putString(SSID_KEY, oldSSID);
        arguments.putBoolean(UPDATE_TIMER_KEY, updateTimer);
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The model's web socket is shut down as soon as the fragment attaches, before any timer
        // network work starts. Nothing in this class turns it back on.
        Model.getInstance().disconnectWebSocketUntilFurtherNotice();

        //Make sure the host Activity implements the
        //required listener interface
        try {
            // Each cast fails fast with a ClassCastException naming the missing interface. A host
            // that lacks either interface therefore crashes on attach rather than silently losing
            // pairing results.
            mOnTimeNetworkAssignedListener = (OnTimerNetworkAssignedListener)context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTimerNetworkAssignedListener.");
        }

        try {
            mOnCountdownRunListener = (OnCountdownRunListener)context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnCountdownRunListener.");
        }
    }


    @Override
    public void onDetach() {
        // Cleared so that callbacks arriving after detach see null instead of a stale Activity.
        mOnTimeNetworkAssignedListener = null;
        mOnCountdownRunListener = null;
        super.onDetach();
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timer_wifi, container, false);

        //user can manually type in a network.
        rootView.findViewById(R.id.network_spinner_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at click time and passed on, so the manual entry screen gets
                // the same Wi-Fi flag.
                boolean enabledWIFI = getArguments().getBoolean(ENABLED_WIFI_KEY, false);

                // Replaces this fragment in the onboarding frame and adds the change to the back
                // stack, so Back returns here. The four fades cover enter, exit, pop enter and pop
                // exit. On return, onResume requests the network list again.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.onboarding_frame_layout, ManualNetworkFragment.newInstance(enabledWIFI), "manual")
                        .addToBackStack("")
                        .commit();
            }
        });

        //refresh network list.
        rootView.findViewById(R.id.network_spinner_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the whole scan, which hides the current list and the password fields
                // until a new result arrives.
                requestTimerWiFiNetworks();
            }
        });


        //show / hide password text.
        CheckBox passwordVisibilityCheckBox = (CheckBox) rootView.findViewById(R.id.timer_wifi_password_visibility_check);
        // Both input types keep TYPE_CLASS_TEXT, because a variation only takes effect combined
        // with a class. For example, checked gives TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD. The getView check covers a toggle that arrives
        // after the view is gone.
        passwordVisibilityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (getView() != null) {
                    final EditText passwordBox = (EditText) getView().findViewById(R.id.password_text_field);

                    int inputType = (InputType.TYPE_CLASS_TEXT | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    passwordBox.setInputType(inputType);

                    //move the cursor to the end for easier editing.
                    passwordBox.setSelection(passwordBox.getText().length());
                }

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration comes before the network request because, on the Bluetooth path, the
        // access-point list only comes back as an onDeviceCommFinished callback.
        BluetoothModel.getInstance().addOnTimerUpdatedListener(this);

        requestTimerWiFiNetworks();

        ScreenActivityManager.getInstance().startScreen(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is non-null only after a socket-path connection attempt. If
        // unregisterReceiver throws IllegalArgumentException because the receiver was not
        // registered, the exception is logged and ignored.
        if (getActivity() != null && mReceiver != null) {
            try {
                getActivity().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("pixio", "TimerWifiFragment.java - onPause(): Receiver was not registered");
            }
            mReceiver = null;
        }
        // After this the fragment stops receiving Bluetooth replies, so a list or status that
        // arrives while paused is not handled here.
        BluetoothModel.getInstance().removeOnTimerUpdatedListener(this);
    }

    /**
     * Scan results are not used here; the network list comes from the timer itself.
     */
    @Override
    public void onDeviceFound(BluetoothModel.BluetoothTimer bluetoothTimer) {

    }

    @Override
    public void onDeviceCommFinished(BluetoothDevice device, OrbitPbApi.OrbitPbApi_Message message) {
        // Only two reply types are handled. An access-point list fills the spinner, and a Wi-Fi
        // server status drives the connect result. Every other message case is ignored.
        if (message.getMessageCase() == OrbitPbApi.OrbitPbApi_Message.MessageCase.APLIST) {
            final OrbitPbApi.OrbitPbApi_ApList apList = message.getApList();
            handleApList(apList);
        } else if (message.getMessageCase() == OrbitPbApi.OrbitPbApi_Message.MessageCase.WIFISERVERSTATUS) {
            handleWifiServerStatus(message);
        }
    }

    /**
     * Converts each protobuf entry into the same AccessPoint type the socket path returns, so
     * showTimerAccessPoints treats both sources alike. The array length equals the entry count, so
     * an empty list yields an empty array.
     */
    private void handleApList(OrbitPbApi.OrbitPbApi_ApList apList) {
        final TimerJsonSocket.AccessPoint[] accessPoints = new TimerJsonSocket.AccessPoint[apList.getEntriesCount()];
        for (int i = 0; i < apList.getEntriesCount(); i++) {
            OrbitPbApi.OrbitPbApi_ApListEntry entry = apList.getEntries(i);
            TimerJsonSocket.AccessPoint temp = new TimerJsonSocket.AccessPoint();
            temp.channel = entry.getChannelNumber();
            temp.name = entry.getName();
            // The sign is flipped, so an entry value of 60 becomes -60 before
            // WifiManager.calculateSignalLevel buckets it in the spinner cell.
            temp.rssi = entry.getRssi() * -1;
            // securityMode takes the enum constant's string form. onItemSelected compares it with
            // "open" to decide whether to show the password field.
            temp.securityMode = entry.getSecType().toString();
            // The SSID arrives as a byte string and is decoded as UTF-8.
            temp.ssid = entry.getSsid().toStringUtf8();

            accessPoints[i] = temp;
        }
        // Only the spinner update is posted to the UI thread; the conversion above runs on the
        // callback's own thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTimerAccessPoints(accessPoints);
            }
        });
    }

    /**
     * Handles three outcomes. A failure to join the access point stops the countdown and re-arms
     * the form for another try. A connected interface reports success to the host. Any other
     * status asks the timer for its Wi-Fi status again, so each inconclusive reply triggers
     * another request, forming a polling loop driven by the replies.
     */
    private void handleWifiServerStatus(OrbitPbApi.OrbitPbApi_Message message) {
        OrbitPbApi.OrbitPbApi_WifiServerStatus status = message.getWifiServerStatus();
        // This branch tests getWifiInterfaceStatus, while the next branch tests
        // getWifiInterfaceState; they are two distinct fields of the status message.
        if (status.getWifiInterfaceStatus() == OrbitPbApi.OrbitPbApi_WifiServerStatus.WifiInterfaceStatus.wifiInterfaceStatus_error_unableToJoinAp) {
            if (mOnCountdownRunListener != null) {
                mOnCountdownRunListener.onCountdownRun(false);
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The join failure is shown to the user as a wrong password. The form is then
                    // restored to the state onItemSelected leaves it in: bordered container,
                    // enabled spinner and button, connect text and click handler.
                    Toast.makeText(getActivity(), R.string.timer_password_wrong, Toast.LENGTH_LONG).show();
                    View root = getView();
                    if (root != null) {
                        root.findViewById(R.id.connect_button_container).setBackgroundResource(R.drawable.white_border);
                        final Button connectButton = (Button) root.findViewById(R.id.connect_button);
                        final Spinner networkSpinner = (Spinner) root.findViewById(R.id.network_spinner);
                        networkSpinner.setEnabled(true);
                        connectButton.setEnabled(true);
                        connectButton.setText(getString(R.string.connect_to_network));
                        connectButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectTimerToNetwork();
                            }
                        });
                    }
                }
            });
        } else if (status.getWifiInterfaceState() == OrbitPbApi.OrbitPbApi_WifiServerStatus.WifiInterfaceState.wifiInterfaceState_connected) {
            if (mOnTimeNetworkAssignedListener != null) {
                mOnTimeNetworkAssignedListener.onTimerNetworkAssigned(true);
            }
        } else {
            // No final outcome yet, so another status is requested; its reply also comes back
            // through onDeviceCommFinished.
            BluetoothModel.getInstance().sendGetWifiStatus();
        }
    }

    //Request WiFi networks from timer.
    void requestTimerWiFiNetworks() {

        // Called from onResume, from the refresh button and from its own retries. It returns
        // without doing anything when there is no view, so a retry posted after the view is
        // destroyed ends here.
        if (getView() == null) {
            return;
        }

        //remove previous networks.
        getView().findViewById(R.id.password_text_field).setVisibility(View.GONE);
        // Resets the form to a scanning state. The password widgets and the list card are hidden,
        // and the connect button is disabled, loses its border and has no click handler. Nothing
        // can be submitted until showTimerAccessPoints and a selection re-arm it.
        getView().findViewById(R.id.timer_wifi_password_visibility_check).setVisibility(View.GONE);
        getView().findViewById(R.id.network_spinner_card_holder).setVisibility(View.GONE);
        final Button connectButton = (Button) getView().findViewById(R.id.connect_button);
        connectButton.setEnabled(false);
        connectButton.setText(getString(R.string.timer_scanning_for_networks));
        getView().findViewById(R.id.connect_button_container).setBackground(null);
        connectButton.setOnClickListener(null);

        final BluetoothModel bleModel = BluetoothModel.getInstance();
        // A live Bluetooth link is preferred. Otherwise the socket request runs over the phone's
        // current Wi-Fi, and a paired but disconnected timer also gets a Bluetooth scan started
        // alongside it.
        if (bleModel.isConnected()) {
            requestTimerNetworkBluetooth();
        } else {
            if (bleModel.isPaired()) {
                bleModel.scanForDevices(true);
            }
            TimerJsonSocket.getTimerNetworks(new TimerJsonSocket.OnAccessPointsFoundListener() {

                @Override
                public void onAccessPointsFound(final TimerJsonSocket.AccessPoint[] accessPoints) {

                    //wait a second and a half before handling the result.
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The handler is bound to the main looper, so the runnable below runs on the
                    // UI thread 1500 ms after the socket result arrives, whichever thread
                    // delivered that result.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            if (getArguments() != null && getArguments().getBoolean(UPDATE_TIMER_KEY, false)) {

                                //Make sure the active timer is the one being paired.
                                Model model = Model.getInstance();
                                // In update mode the pairing must target the timer already active
                                // in the model. If there is no active timer, or its MAC address
                                // differs from the pairing MAC ignoring case (so "ab" matches
                                // "AB"), a non-cancelable dialog is shown and the list is never
                                // displayed.
                                if (!model.hasActiveTimer() || !((Timer) model.getActiveTimer()).getMacAddress().equalsIgnoreCase(model.getPairingTimerMac())) {
                                    new OrbitAlertDialogBuilder(getActivity(), "pairing", "error", "pair_update_mismatch")
                                            .setTitleId(R.string.pairing_timer_mismatch_title)
                                            .setMessageId(R.string.pairing_timer_mismatch_body)
                                            .setCancelable(false)
                                            .addButton(R.string.okay, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The dialog can outlive the fragment, so the button
                                                    // first checks that the fragment and its Activity
                                                    // are still usable before going back.
                                                    if (isDetached() || getActivity() == null || getActivity().isDestroyed()) {
                                                        return;
                                                    }
                                                    getActivity().onBackPressed();
                                                }
                                            })
                                            .show();
                                    return;
                                }
                            }

                            final Activity activity = getActivity();
                            if (activity != null) {
                                // A null array means the socket request produced no list. That
                                // differs from an empty array, which showTimerAccessPoints shows
                                // as no networks found.
                                if (accessPoints != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTimerAccessPoints(accessPoints);
                                        }
                                    });
                                } else {
                                    boolean stillGood = checkIfWifiIsStillGood();
                                    // If the spinner already holds entries, a list arrived by
                                    // another route, such as Bluetooth, and this failed socket
                                    // result is dropped so it does not hide that list.
                                    if (getView() != null) {
                                        Spinner spinner = (Spinner) getView().findViewById(R.id.network_spinner);
                                        SpinnerAdapter singleSpinnerAdapter = spinner.getAdapter();
                                        if (singleSpinnerAdapter != null && singleSpinnerAdapter.getCount() > 0) {
                                            return;
                                        }
                                    }
                                    // While the phone is still on the timer's Wi-Fi, the request
                                    // is retried at once. Otherwise the phone has left that
                                    // network, and the background task below tries to get back
                                    // onto it.
                                    if (stillGood) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestTimerWiFiNetworks();
                                            }
                                        });
                                    } else {
                                        // Runs on its own single-thread executor so the sleeps
                                        // stay off the UI thread. It polls 20 times at 250 ms,
                                        // about five seconds in all. If the phone returns to the
                                        // timer network during that wait, the task simply ends.
                                        // Only after the full wait does it call
                                        // Utilities.ConnectToTimerNetwork.
                                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                Activity activity = getActivity();
                                                if (activity != null) {
                                                    for (int i = 0; i < 20; i++) {
                                                        try {
                                                            Thread.sleep(250);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (checkIfWifiIsStillGood()) {
                                                            return null;
                                                        }
                                                    }

                                                    final String networkFound = Utilities.ConnectToTimerNetwork(activity);
                                                    // A non-null result retries the scan on the UI
                                                    // thread. A null result ends the attempt with the
                                                    // form still in its scanning state.
                                                    if (networkFound != null) {
                                                        //double check that timer selection is not showing before we mess with buttons
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Same guard as above: the spinner may have been
                                                                // filled while this task waited, and a rescan would
                                                                // hide that list.
                                                                if (getView() != null) {
                                                                    Spinner spinner = (Spinner) getView().findViewById(R.id.network_spinner);
                                                                    SpinnerAdapter singleSpinnerAdapter = spinner.getAdapter();
                                                                    if (singleSpinnerAdapter != null && singleSpinnerAdapter.getCount() > 0) {
                                                                        return;
                                                                    }
                                                                }
                                                                requestTimerWiFiNetworks();
                                                            }
                                                        });
                                                    }
                                                }
                                                return null;
                                            }
                                        };
                                        task.executeOnExecutor(Executors.newSingleThreadExecutor());
                                    }
                                }
                            }
                        }
                    };

                    handler.postDelayed(runnable, 1500);
                }
            });
        }
    }

    private void requestTimerNetworkBluetooth() {
        // Nothing is returned here; a list is shown only when an access-point list message reaches
        // onDeviceCommFinished.
        BluetoothModel.getInstance().sendGetApList();
    }

    private boolean checkIfWifiIsStillGood() {
        // True only while the fragment is attached and Utilities reports the phone's Wi-Fi on the
        // timer network. It is always false once detached.
        return (getActivity() != null && Utilities.isWifiConnectedToTimer(getActivity()));
    }

    //Displaying the networks from the timer.
    void showTimerAccessPoints(final TimerJsonSocket.AccessPoint[] accessPoints) {

        // Touches views, and every caller here reaches it on the UI thread, through runOnUiThread
        // or the main-looper handler. It does nothing without a view. accessPoints is non-null on
        // both paths: the socket path checks it, and handleApList always builds an array.
        View rootView = getView();

        if (rootView != null) {

            final Spinner networkSpinner = (Spinner) rootView.findViewById(R.id.network_spinner);

            // An empty list shows the card with the spinner area invisible rather than gone, so
            // the layout keeps its space. The connect button stays disabled and shows the
            // no-networks text.
            if (accessPoints.length <= 0) {

                rootView.findViewById(R.id.network_spinner_card_holder).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.network_spinner_container).setVisibility(View.INVISIBLE);
                Button connectButton = (Button) rootView.findViewById(R.id.connect_button);
                connectButton.setEnabled(false);
                connectButton.setText(R.string.no_networks_found);


            } else {
                // The closed spinner and its drop-down use the same cell layout. convertView is
                // not reused, so every call inflates a fresh cell.
                ArrayAdapter<TimerJsonSocket.AccessPoint> networkSpinnerAdapter = new ArrayAdapter<TimerJsonSocket.AccessPoint>(
                        getActivity(), android.R.layout.simple_spinner_item, accessPoints) {
                    @Override
                    @NonNull
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                        final View view = inflater.inflate(R.layout.view_wifi_network_cell, parent, false);

                        TimerJsonSocket.AccessPoint network = getItem(position);

                        if (network != null) {

                            //set network level icon.
                            int level = WifiManager.calculateSignalLevel(network.rssi, 4);
                            int strengthImageResource;
                            // calculateSignalLevel with 4 levels returns 0 to 3. Level 0, the
                            // weakest, falls to the default no-signal icon, while a strong reading
                            // such as -50 reaches level 3 and the high icon.
                            switch (level) {
                                case 1: {
                                    strengthImageResource = R.drawable.wifi_low;
                                    break;
                                }
                                case 2: {
                                    strengthImageResource = R.drawable.wifi_medium;
                                    break;
                                }
                                case 3: {
                                    strengthImageResource = R.drawable.wifi_high;
                                    break;
                                }
                                default: {
                                    strengthImageResource = R.drawable.wifi_none;
                                    break;
                                }
                            }

                            //Setting the label for the SSID.
                            TextView ssidTextView = (TextView) view.findViewById(R.id.ssid_label);
                            ssidTextView.setText(network.ssid);

                            // set network strength
                            ImageView networkStrengthImageView = (ImageView) view.findViewById(R.id.network_strength_icon);
                            networkStrengthImageView.setImageResource(strengthImageResource);
                        }
                        return view;
                    }

                    // the view for the opened dropdown list
                    @Override
                    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                        // Delegating to getView makes each row of the opened list look the same as
                        // the closed spinner.
                        return getView(position, convertView, parent);
                    }
                };


                // Preselect the previously used network, if it is in the list.
                int index = 0;
                // The cached SSID carries surrounding quotes, so "\"Home\"" becomes Home before
                // comparison. The first exact match wins when names repeat. With no cached SSID or
                // no match, index 0 is selected.
                String ssid = getArguments().getString(SSID_KEY);
                if (ssid != null) {
                    ssid = ssid.replaceAll("\"", ""); //strip quotes from cached name
                    for (int i = 0; i < accessPoints.length; i++) {
                        TimerJsonSocket.AccessPoint point = accessPoints[i];
                        if (point.ssid.equals(ssid)) {
                            index = i;
                            break;
                        }
                    }
                }


                // add data to the Adapter
                networkSpinner.setAdapter(networkSpinnerAdapter);
                // The adapter is set before the card and container become visible, so the list
                // appears already filled.
                rootView.findViewById(R.id.network_spinner_card_holder).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.network_spinner_container).setVisibility(View.VISIBLE);


                // Setting an event listener in order to select particular network.
                networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Runs for the initial selection made below and for each later choice by the
                    // user. It is the only place mAccessPoint is set and the connect button armed.
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        View root = getView();
                        if (root != null) {
                            Spinner networkSpinner = (Spinner) parent;
                            // The unchecked cast relies on showTimerAccessPoints being the only
                            // code here that sets this spinner's adapter.
                            ArrayAdapter<TimerJsonSocket.AccessPoint> networkSpinnerAdapter = (ArrayAdapter<TimerJsonSocket.AccessPoint>) networkSpinner.getAdapter();
                            mAccessPoint = networkSpinnerAdapter.getItem(position);

                            TextView passwordTextView = (TextView) root.findViewById(R.id.password_text_field);
                            if (mAccessPoint != null) {
                                // Any security mode other than the exact string "open" shows both
                                // the password field and its visibility toggle.
                                passwordTextView.setVisibility(mAccessPoint.securityMode.equals("open") ? View.GONE : View.VISIBLE);
                            }
                            CheckBox passwordCheckBox = (CheckBox) root.findViewById(R.id.timer_wifi_password_visibility_check);
                            if (mAccessPoint != null) {
                                passwordCheckBox.setVisibility(mAccessPoint.securityMode.equals("open") ? View.GONE : View.VISIBLE);
                            }

                            // resets the connect button after the selection of a new network.
                            root.findViewById(R.id.connect_button_container).setBackgroundResource(R.drawable.white_border);
                            final Button connectButton = (Button) root.findViewById(R.id.connect_button);
                            connectButton.setEnabled(true);
                            connectButton.setText(getString(R.string.connect_to_network));
                            connectButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    connectTimerToNetwork();
                                }
                            });
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Called after the listener is installed and with animation off, so the
                // preselected network configures the form through onItemSelected, just as a tap
                // would.
                networkSpinner.setSelection(index, false);

            }
        }
    }


    //connects the timer to the network that was specified by the user.
    void connectTimerToNetwork() {

        View root = getView();

        // Needs both a view and a selected network; otherwise the tap does nothing.
        if (root != null && mAccessPoint != null) {
            final Spinner networkSpinner = (Spinner) root.findViewById(R.id.network_spinner);
            // The spinner and button stay disabled while connecting; handleWifiServerStatus
            // re-enables them if the timer cannot join.
            networkSpinner.setEnabled(false);


            final Button connectButton = (Button) root.findViewById(R.id.connect_button);
            connectButton.setEnabled(false);
            connectButton.setText(R.string.connecting_to_network);
            root.findViewById(R.id.connect_button_container).setBackground(null);

            //get password.
            TextView passwordTextView = (TextView) root.findViewById(R.id.password_text_field);
            // The password is read whether or not the field is shown. It is then passed on with no
            // manual network settings and with DHCP on.
            String password = passwordTextView.getText().toString();

            //connect with DHCP enabled.
            connectTimerToAccessPoint(mAccessPoint, null, password, true);
        }
    }


    //connects the timer to the specified access point.
    void connectTimerToAccessPoint(TimerJsonSocket.AccessPoint accessPoint, TimerJsonSocket.AccessPointManualNetwork manualNetwork, final String password, final boolean dhcp) {

        // Starts the host's countdown before either transport is used. Only the Bluetooth
        // join-failure branch in this class stops it.
        if (mOnCountdownRunListener != null) {
            mOnCountdownRunListener.onCountdownRun(true);
        }

        // The description carries only the SSID, security mode and passphrase; the channel, signal
        // strength and name are not sent.
        TimerJsonSocket.AccessPointDescription accessPointDescription = new TimerJsonSocket.AccessPointDescription();
        accessPointDescription.ssid = accessPoint.ssid;
        accessPointDescription.securityMode = accessPoint.securityMode;
        accessPointDescription.passPhrase = password;

        final BluetoothModel bleModel = BluetoothModel.getInstance();
        // Over Bluetooth, the outcome arrives later as a Wi-Fi server status in
        // handleWifiServerStatus. On the socket path, it is watched through a connectivity
        // receiver instead.
        if (bleModel.isConnected()) {
            bleModel.connectDeviceToAccessPoint(accessPointDescription, manualNetwork, dhcp);
        } else {

            //Watch for the device moving off the timer network onto another connected network.
            if (mReceiver == null) {

                // Created once and kept in mReceiver, so repeated attempts reuse it until it
                // unregisters itself or onPause drops it.
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null && intent.getExtras() != null) {
                            // NetworkInfo comes from the broadcast's EXTRA_NETWORK_INFO extra. Its
                            // extra info holds the Wi-Fi SSID in quotes, which is why the
                            // comparisons below expect or add a leading quote.
                            NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(WifiManager.EXTRA_NETWORK_INFO);
                            if (networkInfo != null) {

                                String ssid = networkInfo.getExtraInfo();

                                final WifiManager wifiManager = ((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE));

                                // A failure is reported only when every condition holds. The
                                // network is not the timer's own, its SSID is known, the model's
                                // SSID is known and differs once quoted, and the phone reports a
                                // connected network. With model SSID Home, "\"Home\"" is ignored,
                                // while "\"Other\"" triggers the report.
                                if (ssid == null || !ssid.startsWith("\"Orbit_SmartHome")) {
                                    if (ssid != null && Model.getInstance().getSSID() != null && !ssid.equals("\"" + Model.getInstance().getSSID() + "\"")) {
                                        if (Networker.isNetworkConnected(context)) {

                                            // Unregistered first, so later connectivity broadcasts
                                            // cannot report the failure a second time.
                                            getActivity().unregisterReceiver(this);
                                            mReceiver = null;

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // When the Wi-Fi flag is set, Wi-Fi is switched off
                                                        // before the host is told the network was not
                                                        // assigned.
                                                        if (getArguments() != null && getArguments().getBoolean(ENABLED_WIFI_KEY, false)) {
                                                            wifiManager.setWifiEnabled(false);
                                                        }
                                                        mOnTimeNetworkAssignedListener.onTimerNetworkAssigned(false);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
            }
            // Only CONNECTIVITY_ACTION is watched. Registration happens on every socket-path
            // attempt, including when the receiver already existed.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(mReceiver, intentFilter);

            // The callback's connected flag is not examined; the only follow-up is moving the
            // phone off the timer network.
            TimerJsonSocket.connectTimerToNetwork(accessPointDescription, dhcp, manualNetwork, new TimerJsonSocket.OnTimerConnectedListener() {
                @Override
                public void onTimerConnected(boolean connected) {
                    if (getActivity() != null) {
                        //still on the timer's network: drop it and reconnect.
                        WifiManager wifiManager = ((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE));
                        // If the phone is still on the timer's own network, Wi-Fi is dropped and
                        // then reconnected after 1500 ms, letting the phone join another network
                        // that the receiver above can see. The sleep blocks whichever thread
                        // delivers this callback.
                        String name = wifiManager.getConnectionInfo().getSSID();
                        if (name.startsWith("\"Orbit_SmartHome_")) {
                            wifiManager.disconnect();
                            try {
                                Thread.sleep(1500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            wifiManager.reconnect();
                        }
                    }

                }
            });
        }
    }
}
