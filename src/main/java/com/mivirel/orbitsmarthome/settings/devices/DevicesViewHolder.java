/*
 * Binds one row of the devices list, either to a timer or, when given null, to an add-timer
 * placeholder. A tap is routed by which state was bound. Placeholder rows open a dialog offering
 * help or pairing a new timer. Timer rows ask the weakly held settings listener to open that
 * timer's settings. Help presses go back through the adapter as OnHelpClickedListener, and the
 * radial item callback sends an off or auto run mode for the timer at this row's position.
 */
package com.mivirel.orbitsmarthome.settings.devices;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.onboarding.pairing.OnboardingActivity;
import com.mivirel.orbitsmarthome.settings.SettingsFragment;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;
import com.mivirel.orbitsmarthome.shared.views.OrbitRadialView;

import java.lang.ref.WeakReference;

class DevicesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        OrbitRadialView.OnItemSelectedListener{
    /**
     * Set only when a real timer is bound; placeholder taps never read it, so a value left from an
     * earlier bind goes unused.
     */
    private String mTimerId;
    private TextView mDeviceName;
    private TextView mDeviceMac;
    private TextView mDeviceStatus;
    private TextView mDeviceStations;
    private ImageView mDeviceIconView;
    private WeakReference<SettingsFragment.OnShowSettingsOptionListener> mListenerWeakReference;
    private OnHelpClickedListener mOnHelpClickedListener;
    private View mAddTimerLayout;
    private View mContainerView;
    private View mClickContainerView;

    interface OnHelpClickedListener {
        void onHelpClicked();
    }

    /**
     * Views are looked up once here and reused each time the holder is rebound.
     */
    DevicesViewHolder(View itemView, WeakReference<SettingsFragment.OnShowSettingsOptionListener> listenerWeakReference, OnHelpClickedListener onHelpClickedListener) {
        super(itemView);
        mListenerWeakReference = listenerWeakReference;
        mOnHelpClickedListener = onHelpClickedListener;
        mContainerView = itemView.findViewById(R.id.device_row_container);
        mClickContainerView = itemView.findViewById(R.id.device_row_selectable_container);
        mDeviceName = itemView.findViewById(R.id.device_name);
        mDeviceMac = itemView.findViewById(R.id.device_mac);
        mDeviceStatus = itemView.findViewById(R.id.device_image_status);
        mDeviceStations = itemView.findViewById(R.id.device_stations);
        mDeviceIconView = itemView.findViewById(R.id.controller_image_view);
        mAddTimerLayout = itemView.findViewById(R.id.devices_add_timer_layout);
    }

    void onBind(Timer timer) {
        Resources resources = itemView.getResources();
        Context context = itemView.getContext();

        // The tap listener goes on the inner selectable container, not the whole item view.
        mClickContainerView.setOnClickListener(this);

        // Null arrives for positions beyond the filtered list.
        if (timer == null) {
            mAddTimerLayout.setVisibility(View.VISIBLE);
            mDeviceIconView.setColorFilter(ContextCompat.getColor(context, R.color.disabled_gray));
        } else {
            mAddTimerLayout.setVisibility(View.GONE);
            mDeviceIconView.setColorFilter(ContextCompat.getColor(context, R.color.white));

            // Check if this is the active timer already
            BaseTimer activeTimer = Model.getInstance().hasActiveTimer() ?
                    Model.getInstance().getActiveTimer() : null;

            // IDs are compared ignoring case; the else branch clears the background and icon tint
            // so a recycled holder does not keep an earlier highlight.
            if (activeTimer != null && timer.getId().equalsIgnoreCase(activeTimer.getId())) {
                mContainerView.setBackgroundColor(ContextCompat.getColor(context, R.color.yellow_highlight));
                mDeviceIconView.setColorFilter(ContextCompat.getColor(context, R.color.accent));
            } else {
                mContainerView.setBackground(null);
                mDeviceIconView.setColorFilter(ContextCompat.getColor(context, R.color.white));
            }

            mDeviceName.setText(resources.getString(R.string.device_name, timer.getName()));
            // The raw MAC address is formatted by Timer.getFormattedMacAddress before going into
            // the header string.
            mDeviceMac.setText(resources.getString(R.string.device_mac_address_header, Timer.getFormattedMacAddress(timer.getMacAddress())));

            mDeviceStatus.setText(timer.getTimerStatus().getRunModeString());
            mDeviceStations.setText(timer.getStationsConnectedString(itemView.getContext()));
            mTimerId = timer.getId();
        }
    }

    @Override
    public void onClick(View v) {
        // The placeholder's visibility, set in onBind, is what tells this tap whether the row
        // holds a timer.
        if (mAddTimerLayout.getVisibility() == View.VISIBLE) {
            new OrbitAlertDialogBuilder(itemView.getContext(), "devices", "confirmation", "control_timer")
                    .setTitleId(R.string.device_add_device_dialog_title)
                    .setMessageId(R.string.device_add_device_dialog_message)
                    .addButton(R.string.cancel, null)
                    .addButton(R.string.device_add_device_help, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mOnHelpClickedListener.onHelpClicked();
                        }
                    })
                    .addButton(R.string.device_add_timer, R.color.background_dialog_blue, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Close the websocket
                            Model.getInstance().disconnectWebSocketUntilFurtherNotice();

                            // Clear the unable-to-connect watchers
                            Model.getInstance().clearUnableToConnectWatchers();

                            // Open onboarding
                            Intent intent = new Intent(itemView.getContext(), OnboardingActivity.class);
                            intent.putExtra("new timer", true);
                            itemView.getContext().startActivity(intent);

                        }
                    })
                    .show();
        } else if (mListenerWeakReference.get() != null) {
            // 11: device settings page
            mListenerWeakReference.get().onShowSettings(11, mTimerId, 0);
        }
    }

    @Override
    public void onItemSelected(int index) {
        Model model = Model.getInstance();
        // Index 0 maps to "off" and any other index to "auto"; for example index 2 sends "auto".
        String runMode = index == 0 ? "off" : "auto";
        // The timer is looked up by the row's adapter position through Model.getTimerByPosition,
        // not through mTimerId.
        model.sendTimerModeChanged(model.getTimerByPosition(getAdapterPosition()).getId(), runMode);
    }
}
