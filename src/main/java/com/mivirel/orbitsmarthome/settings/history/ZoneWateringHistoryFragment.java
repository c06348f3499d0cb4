/*
 * Shows the watering events of one zone of the active timer. Each event gets a dated header and
 * one line per irrigation giving its run time and start time. The zone is named by a station
 * number that newInstance stores in the arguments and getStation reads back, where 0 means none
 * was given. onCreateView chooses between the list and a no-data message by the same model lookups
 * the adapter repeats. The adapter reloads its events on each getItemCount call, and binding reads
 * that list.
 */
package com.mivirel.orbitsmarthome.settings.history;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.WateringHistory;
import com.mivirel.orbitsmarthome.model.Zone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class ZoneWateringHistoryFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument key for the station number. getStation falls back to 0 when the key is absent.
     */
    private static final String ZONE_STATION = "station";

    public class ZoneHistoryAdapter extends RecyclerView.Adapter<ZoneWateringHistoryFragment.ZoneHistoryViewHolder> {
        /**
         * Assigned only in getItemCount, so binding reads whatever list the latest count loaded.
         * It stays null until the first count.
         */
        private List<WateringHistory.Event> mHistoryList;

        @Override
        public ZoneWateringHistoryFragment.ZoneHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_zone_history, parent, false);
            return new ZoneWateringHistoryFragment.ZoneHistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ZoneWateringHistoryFragment.ZoneHistoryViewHolder holder, int position) {
            // A position outside the loaded list binds an empty list. onBindView ignores an empty
            // list, so the row keeps whatever it showed before.
            if (position >= 0 && position < mHistoryList.size()) {
                WateringHistory.Event event = mHistoryList.get(position);
                // Only the event's irrigations for this fragment's station are passed to the row.
                holder.onBindView(event.getIrrigationsWithStation(getStation()));
            } else {
                holder.onBindView(new ArrayList<>());
            }
        }


        @Override
        public int getItemCount() {
            mHistoryList = getEvents();
            return mHistoryList.size();
        }

        /**
         * Returns an empty list when there is no active timer, the station is 0, or the timer has
         * no watering history. Otherwise it returns the model's events for the station.
         */
        private List<WateringHistory.Event> getEvents() {
            int station = getStation();
            Model model = Model.getInstance();
            BaseTimer timer = model.hasActiveTimer() ? model.getActiveTimer() : null;
            if (timer == null || station == 0 || timer.getWateringHistory() == null) {
                return new ArrayList<>();
            } else {
                return timer.getWateringHistory().getWateringEvents(station);
            }
        }
    }

    public class ZoneHistoryViewHolder extends RecyclerView.ViewHolder {

        private TextView mHeaderDate;
        private LinearLayout mPrecipitationLinearLayout;

        ZoneHistoryViewHolder(View itemView) {
            super(itemView);

            mHeaderDate = (TextView) itemView.findViewById(R.id.view_holder_zone_history_watered_at);
            mPrecipitationLinearLayout = (LinearLayout) itemView.findViewById(R.id.view_holder_zone_history_precipitation);
        }

        /**
         * An empty list changes nothing. The header date comes from the first irrigation's start
         * time, and if that is null the row is left untouched. The container is cleared before
         * lines are added, because view holders are reused and would otherwise keep a previous
         * event's lines.
         */
        public void onBindView(List<WateringHistory.Irrigation> irrigationsWithStation) {
            if (irrigationsWithStation.isEmpty()) {
                return;
            }
            DateTime date = irrigationsWithStation.get(0).getStartTime();
            if (date != null) {
                mHeaderDate.setText(date.toString("MMMM d, yyyy", Locale.getDefault()));
                mPrecipitationLinearLayout.removeAllViews();

                /*
                    Add a text view including the irrigation information for each zone
                    irrigation that has the given station
                 */
                for(WateringHistory.Irrigation irrigation : irrigationsWithStation) {
                    // A TextView is created for every irrigation, but it is added only when the
                    // irrigation has a start time.
                    TextView textView = new TextView(getContext());
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_white));
                    DateTime startTime = irrigation.getStartTime();
                    if (startTime != null) {

                        /*
                            Set the text of our textview to relevant values
                         */
                        textView.setText(String.format(getContext().getString(R.string.water_zone_history_duration),
                                getRunTimeString(irrigation.getRunTime(), getContext()),
                                startTime.toString("h:mm:ssa", Locale.getDefault())));

                        mPrecipitationLinearLayout.addView(textView);
                    }
                }
            }
        }

        /*
            Format a run time given in minutes as hours and/or minutes text
         */
        private String getRunTimeString(int minutes, Context context) {
            // Values above 60 split into hours and remainder. For example, 150 gives 2 and 30 for
            // the hour-and-minute string, and 120 gives 2 for the hour-only string. Exactly 60 is
            // not above 60, so it uses the minute string with 60, and 0 uses the
            // less-than-one-minute string.
            final String runtime;
            if (minutes > 60) {
                if((minutes % 60) == 0){
                    runtime = context.getString(R.string.water_zone_history_hr, minutes / 60);
                } else {
                    runtime = context.getString(R.string.water_zone_history_hr_min, minutes / 60, minutes % 60);
                }
            } else if (minutes == 0) {
                runtime = context.getString(R.string.water_zone_history_less_than_one_minute);
            } else {
                runtime = context.getString(R.string.water_zone_history_min, minutes);
            }
            return runtime;
        }
    }

    public static ZoneWateringHistoryFragment newInstance(int station) {
        ZoneWateringHistoryFragment zoneHistoryFragment = new ZoneWateringHistoryFragment();
        Bundle bundle = new Bundle();
        // Storing the station in the arguments bundle keeps it available when the framework
        // recreates the fragment.
        bundle.putInt(ZONE_STATION, station);
        zoneHistoryFragment.setArguments(bundle);

        return zoneHistoryFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int station = getStation();
        View view  = inflater.inflate(R.layout.fragment_watering_history_zone, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.zone_history_toolbar);
        toolbar.setTitle(R.string.settings_zone_history);
        // The subtitle is set only when the active timer has a zone for this station.
        if(Model.getInstance().hasActiveTimer()) {
            Zone zone = Model.getInstance().getActiveTimer().getZone(station);
            if (zone != null) {
                toolbar.setSubtitle(zone.getName());
            }
        }
        toolbar.setNavigationOnClickListener(this);

        Model model = Model.getInstance();
        BaseTimer timer = model.hasActiveTimer() ? model.getActiveTimer() : null;
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.zone_history_recycler);
        // With no active timer or no station, no adapter is set and only the no-data text is
        // visible.
        if (timer == null || station == 0) {
            View noDataText = view.findViewById(R.id.zone_history_no_data);
            noDataText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            List<WateringHistory.Event> events = (timer.getWateringHistory() == null) ?
                    new ArrayList<>() : timer.getWateringHistory().getWateringEvents(station);
            /*
                if there are no watering events, show the no data text
             */
            if (events.size() == 0) {
                View noDataText = view.findViewById(R.id.zone_history_no_data);
                noDataText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            // This runs even when the list was hidden for having no events, so the adapter is
            // attached either way.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(new ZoneHistoryAdapter());
        }
        return view;
    }



    @Override
    public void onClick(View view){
        // Any view routed here triggers a back press, unless the activity is gone or destroyed, or
        // the fragment is detached.
        switch (view.getId()) {
            default:
                Activity activity = getActivity();
                if(activity != null && !activity.isDestroyed() && !isDetached()) {
                    activity.onBackPressed();
                }
                break;
        }
    }

    /**
     * Returns 0 when there are no arguments or no station key. The class treats 0 as meaning no
     * zone.
     */
    private int getStation() {
        return getArguments() != null ? getArguments().getInt(ZONE_STATION, 0) : 0;
    }
}
