/*
 * Hosts the smart watering screen: a toolbar whose navigation button goes back, and a list with
 * one header row followed by one row per zone of the active timer. From onCreate to onDestroy the
 * fragment listens on the EventBus for time picker results. It stores the chosen suggested start
 * time on the active timer and rebinds the header. The inner adapter creates both holder kinds and
 * maps list positions onto the timer's zones. It is the listener for both holders, so a change in
 * either rebinds the other: the all-zones switch refreshes every zone row, and a single zone
 * switch refreshes the header.
 */
package com.mivirel.orbitsmarthome.timer.smart;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.program.TimePickerFinishedEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;

public class ZonesSmartWateringFragment extends Fragment implements View.OnClickListener
{
    /**
     * Key given to the time picker by the header holder and matched in onEvent, so only results
     * from that picker are applied.
     */
    public static final String SMART_WATERING_SUGGESTED_START_TIME = "smart_watering_suggested_start_time";
    /**
     * Tag under which the header holder shows the time picker dialog.
     */
    public static final String SMART_WATERING_TIME_PICKER = "smart_watering_time_picker";

    private RecyclerView mRecycler;

    public static ZonesSmartWateringFragment newInstance()
    {
        ZonesSmartWateringFragment fragment = new ZonesSmartWateringFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration lasts until onDestroy, so picker results are delivered even while this
        // fragment is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reports this screen to ScreenActivityManager each time it returns to the foreground.
        ScreenActivityManager.getInstance().startScreen(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_zone_smart_watering, container, false);

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.zone_smart_watering_toolbar);
        toolbar.setTitle(R.string.title_smart_watering);
        toolbar.setNavigationOnClickListener(this);

        mRecycler = (RecyclerView) root.findViewById(R.id.optimize_smart_watering_recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter keeps only a weak reference to this fragment manager and passes it to the
        // header holder.
        mRecycler.setAdapter(new OptimizeSmartWateringRecyclerAdapter(getFragmentManager()));
        return root;
    }

    /**
     * Called by the EventBus for each TimePickerFinishedEvent; events with other keys, or arriving
     * with no active timer, are ignored. A deleted result clears the start time; otherwise hour 6
     * and minute 30 become today at 6:30:00.000. notifyItemChanged(0) then rebinds the header,
     * which reads the time back from the timer.
     */
    public void onEvent(TimePickerFinishedEvent timePickerEvent)
    {
        if (Model.getInstance().hasActiveTimer() && timePickerEvent.key.equals(SMART_WATERING_SUGGESTED_START_TIME))
        {
            if (timePickerEvent.deleted)
            {
                Model.getInstance().getActiveTimer().setSuggestedStartTime(null);
            }
            else
            {
                DateTime time = new DateTime().withTime(timePickerEvent.hourOfDay, timePickerEvent.minuteOfHour, 0, 0);
                Model.getInstance().getActiveTimer().setSuggestedStartTime(time);
            }
            RecyclerView.Adapter adapter = mRecycler.getAdapter();
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Only the toolbar navigation button registers this listener, so every click is treated as
        // back.
        switch (view.getId())
        {
            default:
            {
                getActivity().onBackPressed();
            }
            break;
        }
    }

    public class OptimizeSmartWateringRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SmartWateringHeaderViewHolder.OnAllSwitchChangedListener,
                                                                                                                      SmartWateringViewHolder.OnZoneSmartChangedListener
    {
        /**
         * Position 0 is always the header; every other position is a zone row.
         */
        static final int HEADER_VIEW_TYPE = 0;
        static final int ZONE_VIEW_TYPE = 1;

        private WeakReference<FragmentManager> mFragmentManager;

        OptimizeSmartWateringRecyclerAdapter(FragmentManager fragmentManager)
        {
            mFragmentManager = new WeakReference<>(fragmentManager);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            switch (viewType)
            {
                case HEADER_VIEW_TYPE:
                {
                    View view = layoutInflater.inflate(R.layout.view_holder_smart_watering_header, parent, false);
                    holder = new SmartWateringHeaderViewHolder(view, mFragmentManager, this);
                }
                break;

                case ZONE_VIEW_TYPE:
                {
                    View view = layoutInflater.inflate(R.layout.view_holder_smart_watering, parent, false);
                    holder = new SmartWateringViewHolder(view, this);
                }
                break;
            }

            return holder;
        }

        @Override
        public int getItemViewType(int position)
        {
            return (position == 0) ? HEADER_VIEW_TYPE : ZONE_VIEW_TYPE;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // With no active timer nothing is bound, and getItemCount reports only the header.
            if (Model.getInstance().hasActiveTimer())
            {
                int viewType = getItemViewType(position);
                switch (viewType)
                {
                    case HEADER_VIEW_TYPE:
                    {
                        ((SmartWateringHeaderViewHolder) holder).onBindViewHolder();
                    }
                    break;

                    case ZONE_VIEW_TYPE:
                    {
                        // position 0 is the header, so zones start at position 1
                        int zonePos = position - 1;
                        // The row at position 3 binds the timer's zone at index 2.
                        BaseTimer activeTimer = Model.getInstance().getActiveTimer();
                        ((SmartWateringViewHolder) holder).onBindViewHolder(activeTimer.getZones().get(zonePos));
                    }
                    break;
                }
            }
        }

        @Override
        public int getItemCount()
        {
            // Header plus one row per zone: a timer with 4 zones gives 5 items, and no active
            // timer gives 1.
            return !Model.getInstance().hasActiveTimer() ? 1 : Model.getInstance().getActiveTimer().getZones().size() + 1;
        }

        /**
         * Called after the header switch has set every zone. Turning all on applies the same water
         * mode change as a single zone row, with failures printed and ignored.
         */
        @Override
        public void onAllSwitchChanged(boolean isChecked)
        {
            if (isChecked)
            {
                try
                {
                    Timer timer = (Timer) Model.getInstance().getActiveTimer();
                    if (timer.getTimerStatus().getWaterMode() != 0)
                    {
                        timer.getTimerStatus().setWaterMode(0);
                        Model.getInstance().updateTimer(timer, null);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            // Rebinds every zone row so their switches and colors show the new state; with 4 zones
            // this covers positions 1 to 4.
            notifyItemRangeChanged(1, getItemCount() - 1);
        }

        /**
         * Rebinds the header so its all-zones switch follows a single zone change. The header's
         * guard keeps that rebind from rewriting the zones.
         */
        @Override
        public void onZoneSmartChanged()
        {
            notifyItemChanged(0);
        }
    }
}
