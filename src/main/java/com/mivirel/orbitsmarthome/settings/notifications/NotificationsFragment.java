/*
 * Binds three preference switches and an event list to Model's shared user and event data. Each
 * switch carries its preference key as its view tag. The single onCheckedChanged sends that key
 * and the new value to Model.updateUserNotificationPrefs and shows any error as a toast. The list
 * adapter reads Model.getInstance().getEvents() on every bind and every count, so it keeps no copy
 * of its own.
 */
package com.mivirel.orbitsmarthome.settings.notifications;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.User;
import com.mivirel.orbitsmarthome.model.networking.NetworkConstants;
import com.mivirel.orbitsmarthome.settings.NotificationsViewHolder;

/**
 * Notification preferences of the user (push, rain delay, watering complete) above the list of
 * timer events received so far.
 */
public class NotificationsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    public static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notifications, container, false);

        Toolbar toolbar = root.findViewById(R.id.notifications_toolbar);
        toolbar.setTitle(R.string.notifications_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a click arriving after the fragment has left its activity.
                if (getActivity() != null && !isDetached()) {
                    getActivity().onBackPressed();
                }
            }
        });

        User user = Model.getInstance().getUser();
        // The three switches share one setup path and differ only in their NetworkConstants key.
        setUpSwitch(root, R.id.notifications_push_switch, user, NetworkConstants.PUSH_NOTIFICATION);
        setUpSwitch(root, R.id.notifications_rain_delay_switch, user, NetworkConstants.NOTIFY_RAIN_DELAY);
        setUpSwitch(root, R.id.notifications_watering_complete_switch, user, NetworkConstants.NOTIFY_WATERING_COMPLETE);

        RecyclerView recycler = root.findViewById(R.id.notifications_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(new NotificationsAdapter());
        return root;
    }

    private void setUpSwitch(View root, int id, User user, String key) {
        Switch preferenceSwitch = root.findViewById(id);
        Object value = user.getPreference(key);
        // The key travels with the view, so one listener serves all three switches.
        preferenceSwitch.setTag(key);
        // A missing or non-Boolean value shows the switch off; the state is set before the
        // listener, so this initial check sends no update.
        preferenceSwitch.setChecked(value instanceof Boolean && (Boolean) value);
        preferenceSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag set in setUpSwitch is the preference key; nothing here moves the switch back if
        // the request fails.
        Model.getInstance().updateUserNotificationPrefs(getContext(), (String) buttonView.getTag(), isChecked,
                new Model.ModelNetworkCallback() {
                    @Override
                    public void onNetworkRequestFinished(boolean success, @Nullable String errorMessage) {
                        // getActivity is checked because the request can finish after the fragment
                        // is detached; failures with an empty message stay silent.
                        if (!success && errorMessage != null && errorMessage.length() != 0 && getActivity() != null) {
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Rows follow the model's event order, since NotificationsViewHolder reads the tapped event
     * back from the model by position.
     */
    private static class NotificationsAdapter extends RecyclerView.Adapter<NotificationsViewHolder> {
        @Override
        public NotificationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NotificationsViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_holder_notification, parent, false));
        }

        @Override
        public void onBindViewHolder(NotificationsViewHolder holder, int position) {
            // Positions index straight into the model's list, so the list must not shrink without
            // the adapter being told.
            holder.onBindView(Model.getInstance().getEvents().get(position));
        }

        @Override
        public int getItemCount() {
            return Model.getInstance().getEvents().size();
        }
    }
}
