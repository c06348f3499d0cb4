/*
 * Lists each zone of the model's active timer with the time it last watered, and passes a tapped
 * zone on to the hosting activity. The host context must implement
 * SettingsFragment.OnShowSettingsOptionListener. onAttach stores it and onDetach clears it, so
 * taps reach the host only while the fragment is attached. The adapter and view holder read
 * Model.getInstance() on every count, bind and click rather than keeping a copy, so rows follow
 * the timer's current zones and history.
 */
package com.mivirel.orbitsmarthome.settings.history;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.WateringHistory;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.settings.SettingsFragment;

import java.util.Locale;

import org.joda.time.DateTime;

public class WateringHistoryFragment extends Fragment implements View.OnClickListener{
    private SettingsFragment.OnShowSettingsOptionListener mSettingsListener;

    /**
     * One row per zone of the active timer, in getZones() order. The row position is used directly
     * as the zone index, both when binding and when handling a click.
     */
    public class HistoryRecyclerAdapter extends RecyclerView.Adapter<WateringHistoryFragment.HistoryViewHolder> {
        private int mStationCount = 0;

        @Override
        public WateringHistoryFragment.HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_history, parent, false);
            return new WateringHistoryFragment.HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(WateringHistoryFragment.HistoryViewHolder holder, int position) {
            Model model = Model.getInstance();
            if (!model.hasActiveTimer()) {
                holder.onBindView(null, null);
            } else {
                BaseTimer timer = model.getActiveTimer();
                Zone zone = timer.getZones().get(position);
                // Stays null when the timer has no watering history, and onBindView then shows the
                // 'never' text instead of a date.
                DateTime lastWateredDate = null;
                WateringHistory history = timer.getWateringHistory();
                if (history != null) {
                    lastWateredDate = history.getLastWateringTime(zone.getStation());
                }
                holder.onBindView(zone, lastWateredDate);
            }
        }

        /**
         * Returns 0 when there is no active timer, so no rows are bound. Otherwise it re-reads the
         * zone count on every call.
         */
        @Override
        public int getItemCount() {
            if (!Model.getInstance().hasActiveTimer()) {
                return 0;
            } else {
                mStationCount = Model.getInstance().getActiveTimer().getZones().size();
                return mStationCount;
            }
        }
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mZoneName;
        private TextView mLastWateredDate;

        HistoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mZoneName = (TextView) itemView.findViewById(R.id.history_zone_name);
            mLastWateredDate = (TextView) itemView.findViewById(R.id.history_zone_last_watered_date);
        }

        /**
         * Builds the text in two steps. The date ("MMM d") and time ("h:mm aa") go into one string
         * resource, or the 'never' string is used when date is null. That result is then wrapped
         * in a second resource. Both formats use the default locale.
         */
        public void onBindView(Zone zone, DateTime date) {
            Context context = itemView.getContext();
            String lastWateredDate;
            if (date != null) {
                lastWateredDate = context.getString(R.string.water_history_zone_last_watered_date,
                        date.toString("MMM d", Locale.getDefault()), date.toString("h:mm aa", Locale.getDefault()));
            } else {
                lastWateredDate = context.getString(R.string.device_never);
            }
            // This getString is the enclosing fragment's method, not the row context's.
            lastWateredDate = getString(R.string.water_history_zone_last_watered, lastWateredDate);

            mZoneName.setText(context.getString(R.string.water_history_zone_name, zone.getStation(), zone.getName()));
            mLastWateredDate.setText(lastWateredDate);
        }

        @Override
        public void onClick(View view) {
            if (mSettingsListener != null) {
                Model model = Model.getInstance();
                if (model.hasActiveTimer()) {
                    BaseTimer currentTimer = model.getActiveTimer();
                    // getAdapterPosition gives the row's current index, which matches the zone
                    // index used at bind time.
                    Zone zone = currentTimer.getZones().get(this.getAdapterPosition());

                    // Passes option code 7, null and the tapped zone's station to the host.
                    mSettingsListener.onShowSettings(7, null, zone.getStation());
                }
            }
        }
    }

    public static WateringHistoryFragment newInstance() {

        Bundle args = new Bundle();
        WateringHistoryFragment fragment = new WateringHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watering_history, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.history_toolbar);
        toolbar.setTitle(R.string.settings_watering_history);
        toolbar.setNavigationOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.history_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new WateringHistoryFragment.HistoryRecyclerAdapter());

        return view;
    }

    /**
     * Rethrows with the context's name when the host does not implement the listener, so the
     * fragment fails at attach time rather than on the first tap.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mSettingsListener = (SettingsFragment.OnShowSettingsOptionListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnShowSettingsOptionListener");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        mSettingsListener = null;
    }

    /**
     * The switch has only a default branch, so any view routed here, here the toolbar navigation
     * button, triggers a back press. The back press is skipped if the activity is gone or
     * destroyed, or if the fragment is detached.
     */
    @Override
    public void onClick(View view){
        switch (view.getId()) {
            default:
                Activity activity = getActivity();
                if(activity != null && !activity.isDestroyed() && !isDetached()) {
                    activity.onBackPressed();
                }
                break;
        }
    }
}
