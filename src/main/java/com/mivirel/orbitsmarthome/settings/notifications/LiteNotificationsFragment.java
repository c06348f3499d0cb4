/*
 * Shows one switch, set from the user's notify_lite_monthly_reminder preference, whose changes
 * start or stop the monthly alarm through LiteNotificationReceiver. Turning it off also shows a
 * note dialog explaining the change.
 */
package com.mivirel.orbitsmarthome.settings.notifications;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.notification.LiteNotificationReceiver;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

/**
 * Settings screen with the monthly watering reminder switch.
 */
public class LiteNotificationsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    public static LiteNotificationsFragment newInstance() {
        LiteNotificationsFragment fragment = new LiteNotificationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_lite_notifications, container, false);

        Toolbar toolbar = root.findViewById(R.id.lite_notifications_toolbar);
        toolbar.setTitle(R.string.lite_notifications_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a click arriving after the fragment has left its activity.
                if (getActivity() != null && !isDetached()) {
                    getActivity().onBackPressed();
                }
            }
        });

        // The state is set before the listener, so showing the screen changes nothing.
        Object enabled = Model.getInstance().getUser().getPreference("notify_lite_monthly_reminder");
        Switch reminderSwitch = root.findViewById(R.id.lite_notifications_switch);
        // A missing or non-Boolean preference shows the switch off.
        reminderSwitch.setChecked(enabled instanceof Boolean && (Boolean) enabled);
        reminderSwitch.setOnCheckedChangeListener(this);
        return root;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Turning the switch on asks LiteNotificationReceiver to reset the alarm; no dialog is
            // shown on that path.
            LiteNotificationReceiver.resetNotificationAlarm(getContext());
        } else {
            OrbitAlertDialogBuilder alertDialog = new OrbitAlertDialogBuilder(getActivity(),
                    "settings",
                    "info",
                    "lite_notifications_disabled");
            alertDialog.setTitleId(R.string.note);
            alertDialog.setMessageId(R.string.notifications_lite_disabled);
            // The OK button has no listener attached, so it adds no action of its own.
            alertDialog.addButton(R.string.okay, null);
            alertDialog.show();
            // The alarm is stopped at once; the dialog only informs and cannot undo the change.
            LiteNotificationReceiver.stopNotificationAlarm(getContext());
        }
    }
}
