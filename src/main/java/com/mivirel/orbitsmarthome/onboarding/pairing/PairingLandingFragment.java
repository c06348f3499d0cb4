package com.mivirel.orbitsmarthome.onboarding.pairing;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.BluetoothModel;
import com.mivirel.orbitsmarthome.model.networking.bluetooth.OrbitPbApi;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The first screen of the Pairing flow.  In this screen, the user is required
 * to enable BLE network pairing on their timer and this fragment looks for the
 * BLE timers that are nearby.  If the user clicks on the device, the fragment
 * makes a connection with the device and extracts info about the timer that
 * is required for the pairing.
 * <p>
 * If the user clicks on a "skip" button, this fragment hands control over to
 * another fragment to skip BLE pairing and pair with WiFi instead.
 */
public class PairingLandingFragment extends Fragment implements View.OnClickListener,
        BluetoothModel.OnTimerUpdatedListener {
    private final static int LOCATION_PERMISSION_REQUEST_CODE = 101;
    private static final String LOCATION_EXPLANATION_TAG = "location";
    private static final String NEARBY_ARGUMENT = "nearby";

    // View objects
    private ProgressDialog mProgressDialog;

    // Data objects
    private BleTimerRecyclerAdapter mAdapter;

    // Listener objects
    private OnPairingLandingScreenListener mListener;

    // State objects
    private boolean mShowDeniedDialog;

    /**
     * Static creator for the fragment.
     *
     * @return An instance of the PairingLandingFragment
     */
    public static PairingLandingFragment newInstance() {
        PairingLandingFragment fragment = new PairingLandingFragment();
        Bundle args = new Bundle();
        // Without the flag, the fragment opens as the pairing screen rather than the nearby list.
        args.putBoolean(NEARBY_ARGUMENT, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creator for the fragment from the "Nearby Timers" screen.
     *
     * @param nearby Whether the fragment is shown as the nearby timers list
     *               instead of the pairing screen.
     * @return An instance of the PairingLandingFragment
     */
    public static PairingLandingFragment newInstance(boolean nearby) {
        PairingLandingFragment fragment = new PairingLandingFragment();
        Bundle args = new Bundle();
        args.putBoolean(NEARBY_ARGUMENT, nearby);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnPairingLandingScreenListener. A clear message
        // replaces the bare cast failure.
        try {
            mListener = ((OnPairingLandingScreenListener) context);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement OnPairingLandingScreenListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared on detach, so callbacks check for null before use.
        mListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pairing_landing, container, false);

        // Nearby mode replaces the pairing header with a toolbar. The enable-pairing and WiFi
        // buttons never get a click listener in that mode.
        if (getArguments().getBoolean(NEARBY_ARGUMENT)){
            root.findViewById(R.id.pairing_landing_pair_header).setVisibility(View.GONE);
            root.findViewById(R.id.pairing_landing_nearby_header).setVisibility(View.VISIBLE);
            root.findViewById(R.id.pairing_landing_background).setVisibility(View.VISIBLE);

            Toolbar toolbar = root.findViewById(R.id.pairing_landing_nearby_toolbar);
            toolbar.setTitle(R.string.settings_devices_nearby_title);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back arrow may be pressed after detach, when mListener has been cleared.
                    if (mListener != null){
                        mListener.onPairingLandingBackPressed();
                    }
                }
            });
        } else {
            root.findViewById(R.id.pairing_landing_enable_pairing_button).setOnClickListener(this);
            root.findViewById(R.id.pairing_landing_wifi_button).setOnClickListener(this);
        }

        mAdapter = new BleTimerRecyclerAdapter();
        RecyclerView recycler = root.findViewById(R.id.pairing_landing_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(mAdapter);



        // Android Marshmallow - check for location permission before scanning for BLE devices.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown when the system says the user needs an explanation
            // first. Otherwise the permission is requested directly, as long as the activity is
            // still alive.
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_COARSE_LOCATION)){
                LocationExplanationDialog dialog = LocationExplanationDialog
                        .newInstance(false, true);
                dialog.show(getChildFragmentManager(), LOCATION_EXPLANATION_TAG);
            } else if (getActivity() != null) {
                if (!getActivity().isDestroyed())
                    onLocationDialogDismissed(false);
            }
        }

        mProgressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_AlertDialog);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
        // Cancelling the connecting dialog closes the Bluetooth connection, so a tap that stalls
        // can be abandoned.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                BluetoothModel.getInstance().close();
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter and dialog belong to the view and are released with it.
        mAdapter = null;
        mProgressDialog = null;
    }

    public interface OnPairingLandingScreenListener {
        void onSkipToWiFiPairing();

        void onTimerConnected();

        void onPairingLandingBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop looking for devices in the background
        BluetoothModel model = BluetoothModel.getInstance();
        // The listener is removed and the scan stopped when the screen pauses, so no found devices
        // are delivered to a hidden fragment.
        model.removeOnTimerUpdatedListener(this);
        model.scanForDevices(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A refusal recorded in onRequestPermissionsResult is shown here, in onResume, and not
        // from that callback. The flag is cleared first so the dialog appears only once per
        // refusal.
        if (mShowDeniedDialog) {
            mShowDeniedDialog = false;
            LocationExplanationDialog dialog = LocationExplanationDialog
                    .newInstance(true, true);
            dialog.show(getChildFragmentManager(), LOCATION_EXPLANATION_TAG);
        } else if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Start looking for devices
            mAdapter.mDevices.clear();
            mAdapter.notifyDataSetChanged();
            scanForTimers();
        }

        // Report the screen to the activity manager
        ScreenActivityManager.getInstance().startScreen(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    mShowDeniedDialog = true;
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle activity results
        switch (requestCode) {
            // A request to enable Bluetooth finished.
            case 1020: {
                // If the user refuses to turn on Bluetooth, pairing continues over WiFi. This call
                // uses mListener with no null check.
                if (resultCode == Activity.RESULT_OK) {
                    // Start looking for timers
                    scanForTimers();
                } else {
                    // User denied the request.  Capitulate and skip to Wifi
                    mListener.onSkipToWiFiPairing();
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pairing_landing_enable_pairing_button: {
                // Display instructions on how to put a nearby timer into Pairing mode
                OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getActivity(),
                        "pairing", "help", "learn_more");
                builder.setMessageId(R.string.pairing_landing_enable_pairing_popup);
                builder.addButton(R.string.okay, null);
                builder.show();
                break;
            }
            case R.id.pairing_landing_wifi_button: {
                // The user is skipping out on Bluetooth.
                if (mListener != null) {
                    mListener.onSkipToWiFiPairing();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public void onLocationDialogDismissed(boolean denied) {
        // A true value means the user declined in the explanation dialog, so the system prompt is
        // not shown again.
        if (!denied) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE
            );
        }
    }

    private void scanForTimers() {
        BluetoothModel model = BluetoothModel.getInstance();
        if (model != null) {
            // If Bluetooth isn't ready, initBluetooth is given this fragment. The enable request
            // can then finish in onActivityResult (case 1020), which calls this method again.
            if (model.isBluetoothReady() || model.initBluetooth(this)) {
                // Any open connection is closed before a new scan. Listeners are added here and
                // removed in onPause, so each resume registers exactly once.
                model.close();
                model.addOnTimerUpdatedListener(this);
                model.scanForDevices(true);
            }
        }
    }


    @Override
    public void onDeviceFound(final BluetoothModel.BluetoothTimer timer) {
        mAdapter.addDevices(timer);
    }

    @Override
    public void onDeviceCommFinished(final BluetoothDevice device, OrbitPbApi.OrbitPbApi_Message message) {
        if (message.getMessageCase() == OrbitPbApi.OrbitPbApi_Message.MessageCase.DEVICEINFO) {
            // Only a DEVICEINFO reply that arrives while the connecting dialog is up counts as a
            // finished connection. Replies from other traffic are ignored, so the flow advances
            // only after a row was tapped. Once the view is destroyed, mProgressDialog is null and
            // the check also passes.
            if (mProgressDialog == null || mProgressDialog.isShowing()){
                // The station count is stored before the listener is told, so the next screen can
                // read it.
                Model.getInstance().setStationCount(message.getDeviceInfo().getNumStations());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dismiss runs later on the UI thread, when the dialog or the view may
                        // already be gone. Any exception is caught and printed so it can't crash
                        // the app.
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (mListener != null) {
                    mListener.onTimerConnected();
                } 
            }
        }
    }

    /**
     * A View holder for when we display nearby BLE timer devices.
     */
    private class BleTimerViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        BluetoothModel.BluetoothTimer timer;
        TextView nameTextView;
        TextView infoTextView;

        /**
         * Constructor for our holder.
         *
         * @param itemView The View for the viewholder.
         */
        BleTimerViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            nameTextView = itemView.findViewById(R.id.holder_pairing_landing_device_name);
            infoTextView = itemView.findViewById(R.id.holder_pairing_landing_device_info);
        }


        @Override
        public void onClick(View view) {
            // The first tap while Bluetooth is off only starts initialization. The user must tap
            // the row again to connect.
            if (!BluetoothModel.getInstance().isBluetoothReady()) {
                BluetoothModel.getInstance().initBluetooth(PairingLandingFragment.this);
            } else {
                connectToDevice();
            }
        }

        private void connectToDevice() {
            // Mark the mac address of the device that we're pairing with
            Model.getInstance().setPairingTimerMac(Timer.unformatMacAddress(
                    timer.device.getAddress()));

            BluetoothModel.getInstance().connectToDevice(timer, itemView.getContext());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The runnable may run after the fragment is gone, so the dialog is shown only
                    // while the activity is alive and the fragment is attached.
                    if(getActivity() != null && !getActivity().isDestroyed() && !isDetached()) {
                        mProgressDialog.show();
                    }
                }
            });
        }
    }

    /**
     * An adapter class for the RecyclerView that displays the scanned
     * BLE devices.
     */
    private class BleTimerRecyclerAdapter extends RecyclerView.Adapter<BleTimerViewHolder> {

        List<BluetoothModel.BluetoothTimer> mDevices = new ArrayList<>();

        /**
         * Creates a viewholder to display the BLE devices.
         *
         * @param parent   The parent ViewGroup that contains the view
         * @param viewType The type of view being passed
         * @return A new BleTimerViewHolder
         */
        @Override
        public BleTimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BleTimerViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_pairing_landing_device, parent, false));
        }

        @Override
        public void onBindViewHolder(BleTimerViewHolder holder, int position) {
            holder.timer = mDevices.get(position);
            String nameText = holder.timer.device.getName();

            // In nearby mode the name is wrapped in a state label. A provisioned timer is labelled
            // paired. An unprovisioned timer whose MAC is already in the model is labelled
            // orphaned. Anything else is labelled unpaired.
            if (getArguments().getBoolean(NEARBY_ARGUMENT)){
                int stateRes = R.string.pairing_landing_unpaired;

                if (holder.timer.provisioned){
                    stateRes = R.string.pairing_landing_paired;
                } else if (Model.getInstance().getTimerByMac(
                        Timer.unformatMacAddress(holder.timer.device.getAddress())) != null){
                    stateRes = R.string.pairing_landing_orphaned;
                }

                nameText = getString(stateRes, nameText);
            }

            holder.nameTextView.setText(nameText);

            // Every row shows the same model label, whatever the device reports.
            int typeRes = R.string.pairing_landing_hrc_400_g1;
            holder.infoTextView.setText(typeRes);
        }

        @Override
        public int getItemCount() {
            return mDevices.size();
        }

        /**
         * Adds or updates a BLE timer in the current list of
         * nearby devices.
         *
         * @param timer The timer we found during the scan
         */
        void addDevices(BluetoothModel.BluetoothTimer timer) {
            // A null timer from the scan is ignored.
            if (timer == null){
                return;
            }

            // Check to see if we have already added the device
            for (int i = 0; i < mDevices.size(); i++) {
                BluetoothModel.BluetoothTimer existingTimer = mDevices.get(i);
                // Timers are matched by Bluetooth address. A repeat sighting keeps the first
                // stored object and only rebinds its row, so the list never holds the same address
                // twice.
                if (existingTimer.device.getAddress().equals(timer.device.getAddress())) {
                    notifyItemChanged(i);
                    return;
                }
            }

            // If we get to this point, the timer wasn't added previously.
            int count = mDevices.size();
            mDevices.add(timer);
            notifyItemInserted(count);
        }
    }
}
