/*
 * Builds the top-level settings menu and turns each row tap into an option code passed to the host
 * activity through OnShowSettingsOptionListener. onAttach requires the host to implement that
 * listener and onDetach clears it, so clicks and late network replies do nothing while the
 * fragment is detached. Account and notifications first refresh the user from the server behind a
 * blocking progress dialog, then forward the option whatever the result. onResume also asks the
 * Model to reload watering history for the active timer, if there is one.
 */
package com.mivirel.orbitsmarthome.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnShowSettingsOptionListener} interface
 * to handle interaction events.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; while it is null, taps are ignored.
     */
    private OnShowSettingsOptionListener mListener;


    // Use this factory method to create a new instance of this fragment.
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        // An empty arguments Bundle is attached, so getArguments returns a non-null value.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting, container, false);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.settings_toolbar);
        toolbar.setNavigationIcon(R.drawable.settings_nav_icon);
        toolbar.setTitle(R.string.title_settings);

        root.findViewById(R.id.settings_account).setOnClickListener(this);
        root.findViewById(R.id.settings_devices).setOnClickListener(this);
        // These three rows are hidden and get no click listener.
        root.findViewById(R.id.settings_notifications).setVisibility(View.GONE);
        root.findViewById(R.id.settings_watering_history).setVisibility(View.GONE);
        root.findViewById(R.id.settings_pair).setVisibility(View.GONE);
        root.findViewById(R.id.settings_watering_restrictions).setOnClickListener(this);
        root.findViewById(R.id.lite_settings_notifications).setOnClickListener(this);

        if ("lite".equals("prod")) {
            ((TextView) root.findViewById(R.id.settings_build_version)).setText(
                    getString(R.string.settings_build_version, "1.0.0"));
        }
        else {
            ((TextView) root.findViewById(R.id.settings_build_version)).setText(
                    getString(R.string.settings_build_version, String.valueOf(17)));
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Model model = Model.getInstance();
        if (model.hasActiveTimer()) {
            // No callback is passed, so nothing in this fragment waits on or reacts to the load.
            model.loadWateringHistory(model.getActiveTimer().getId(), null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Rethrowing with the host's description makes a host that lacks the interface fail at
            // attach time.
            mListener = (OnShowSettingsOptionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnShowSettingsOptionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            switch (v.getId()) {
                case R.id.settings_devices: {
                    mListener.onShowSettings(DEVICES_LOCATIONS, null, 0);
                    break;
                }
                case R.id.settings_notifications: {
                    synchronizeUser(NOTIFICATIONS);
                    break;
                }
                case R.id.settings_account: {
                    synchronizeUser(ORBIT_ACCOUNT);
                    break;
                }
                case R.id.settings_pair: {
                    mListener.onShowSettings(PAIR_WIFI, null, 0);
                    break;
                }
                // Needs an active timer, whose id is passed as the string argument. Without one, a
                // toast is shown and nothing opens.
                case R.id.settings_watering_restrictions: {
                    BaseTimer timer = Model.getInstance().getActiveTimer();
                    if (timer != null) {
                        ((OnShowSettingsOptionListener)getActivity()).onShowSettings(WATER_RESTRICTIONS, timer.getId(), 0);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.no_timer), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.settings_watering_history: {
                    mListener.onShowSettings(WATERING_HISTORY, null, 0);
                    break;
                }
                case R.id.lite_settings_notifications:
                    mListener.onShowSettings(LITE_NOTIFICATIONS, null, 0);
                    break;
            }
        }
    }

    private void synchronizeUser(@SettingsOption final int option) {
        // The dialog is not cancelable, so the user can't tap further rows until the user refresh
        // returns.
        final ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.AppTheme_AlertDialog);
        dialog.setMessage(getString(R.string.notification_sync_user));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        // The callback holds only a weak reference, so it does not keep the dialog alive. It
        // dismisses the dialog only if it still exists and is showing.
        final WeakReference<ProgressDialog> weakDialog = new WeakReference<>(dialog);

        Model.getInstance().getUserInfo(getContext(), new Model.ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                ProgressDialog progressDialog = weakDialog.get();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The option is forwarded even when the refresh failed, with null and 0 as the
                // unused arguments.
                if (mListener != null) {
                    mListener.onShowSettings(option, null, 0);
                }
            }
        });
    }

    /**
     * Option codes for onShowSettings. They are distinct values from 0 through 11, and all of them
     * are listed in SettingsOption.
     */
    public static final int DEVICES_LOCATIONS = 0;
    public static final int NOTIFICATIONS = 1;
    public static final int GUEST_ACCESS = 2;
    public static final int ORBIT_ACCOUNT = 3;
    public static final int WATER_RESTRICTIONS = 4;
    public static final int PAIR_WIFI = 5;
    public static final int WATERING_HISTORY = 6;
    public static final int ZONE_WATERING_HISTORY = 7;
    public static final int STATION_NUMBER_PICKER = 8;
    public static final int LITE_NOTIFICATIONS = 9;
    public static final int GRANT_ACCESS = 10;
    public static final int DEVICE_DETAILS = 11;
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnShowSettingsOptionListener {
        /**
         * arg and argInt carry per-option data, such as the timer id for WATER_RESTRICTIONS; this
         * fragment passes 0 for argInt on every call.
         */
        void onShowSettings(@SettingsOption int option, String arg, int argInt);
        void showSettingsFragment(Fragment fragment);
    }

    /**
     * Source-retained annotation, so the allowed values are checked by lint at build time and
     * leave nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DEVICES_LOCATIONS, NOTIFICATIONS, GUEST_ACCESS, ORBIT_ACCOUNT, WATER_RESTRICTIONS, PAIR_WIFI, WATERING_HISTORY, ZONE_WATERING_HISTORY, STATION_NUMBER_PICKER, LITE_NOTIFICATIONS, GRANT_ACCESS, DEVICE_DETAILS})
    public @interface SettingsOption {}

}
