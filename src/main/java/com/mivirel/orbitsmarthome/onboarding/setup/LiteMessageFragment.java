/*
 * Shows the last onboarding screen, with a toolbar, a programs button and a notification switch.
 * The programs button is passed to the host activity through OnDoneWithCompletionMessageListener,
 * which onAttach requires the context to implement. The switch turns the reminder alarm in
 * LiteNotificationReceiver on or off, and turning it off also shows an informational dialog.
 */
package com.mivirel.orbitsmarthome.onboarding.setup;

import android.content.Context;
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
import com.mivirel.orbitsmarthome.notification.LiteNotificationReceiver;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;

public class LiteMessageFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached; onClick calls it without a null check.
     */
    private OnDoneWithCompletionMessageListener mOnDoneWithCompletionMessage;

    /**
     * Factory method to create fragment.
     *
     * @return a new instance of this fragment
     */
    public static Fragment newInstance() {
        LiteMessageFragment fragment = new LiteMessageFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the listener, the cast fails and is rethrown with a
            // message naming the required interface, so attaching to any other activity crashes at
            // once.
            mOnDoneWithCompletionMessage = (OnDoneWithCompletionMessageListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDoneWithCompletionMessageListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnDoneWithCompletionMessage = null;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_lite_onboarding_message, container, false);
        Toolbar toolbar = root.findViewById(R.id.setup_finished_toolbar);
        toolbar.setTitle(R.string.onboarding_zone_finished_toolbar);
        // The toolbar navigation click goes to the same onClick as the programs button; since it
        // is not programs_button, it takes the default branch and acts as back.
        toolbar.setNavigationOnClickListener(this);
        root.findViewById(R.id.programs_button).setOnClickListener(this);
        ((Switch)root.findViewById(R.id.notification_switch)).setOnCheckedChangeListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.programs_button:
                mOnDoneWithCompletionMessage.onDoneWithCompletionMessage();
                break;
            default:
                // After detaching, getActivity() can be null, so back is only forwarded while the
                // fragment is still attached.
                if (getActivity() != null && !isDetached()) {
                    getActivity().onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked reschedules the alarm. Unchecked shows the note dialog and then stops the alarm,
        // and the alarm stops whether or not the user taps okay.
        if (isChecked) {
            LiteNotificationReceiver.resetNotificationAlarm(getContext());
        } else {
            // The three string arguments are passed to the builder exactly as given.
            OrbitAlertDialogBuilder alertDialog = new OrbitAlertDialogBuilder(getActivity(),
                    "zonesetup",
                    "info",
                    "incomplete_zone_setup");
            alertDialog.setTitleId(R.string.note);
            alertDialog.setMessageId(R.string.notifications_lite_disabled);
            // The okay button is added with a null listener, so pressing it runs no code of its
            // own here.
            alertDialog.addButton(R.string.okay, null);
            alertDialog.show();
            LiteNotificationReceiver.stopNotificationAlarm(getContext());
        }
    }

    /**
     * Implemented by LiteOnboardingZoneSetupActivity, which answers by creating a program and
     * opening the home screen.
     */
    public interface OnDoneWithCompletionMessageListener {
        void onDoneWithCompletionMessage();
    }

}
