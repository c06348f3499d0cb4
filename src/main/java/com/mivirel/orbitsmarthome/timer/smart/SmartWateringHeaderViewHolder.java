/*
 * Binds the header row of the smart watering list. It shows the active timer's suggested start
 * time, opens a time picker when that time is tapped, and opens the water restrictions screen. It
 * also drives a switch that turns smart watering on or off for every zone of the active timer. The
 * switch state is always derived from the zones through areAllZonesSmart, so each rebind re-reads
 * it from the model. A user toggle writes every zone and then calls the adapter's listener so the
 * zone rows are rebound. The fragment manager arrives as a weak reference shared with the adapter,
 * and each use checks that it still resolves.
 */
package com.mivirel.orbitsmarthome.timer.smart;

import android.app.TimePickerDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ScreenActivityManager;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.settings.WaterRestrictionsFragment;
import com.mivirel.orbitsmarthome.shared.dialogs.TimePickerFragment;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

class SmartWateringHeaderViewHolder extends RecyclerView.ViewHolder implements TimePickerDialog.OnTimeSetListener,
                                                                               View.OnClickListener,
                                                                               CompoundButton.OnCheckedChangeListener
{
    private TextView mTimeTextView;
    private Switch mSwitch;
    /**
     * Cached copy of the active timer's suggested start time; null is shown as an empty label.
     */
    private DateTime mSuggestedStartTime;
    private WeakReference<FragmentManager> mFragmentManager;
    private OnAllSwitchChangedListener mAllListener;

    SmartWateringHeaderViewHolder(View itemView, WeakReference<FragmentManager> fragmentManager, OnAllSwitchChangedListener listener)
    {
        super(itemView);

        mAllListener = listener;
        mTimeTextView = (TextView) itemView.findViewById(R.id.smart_watering_suggested_start_time);
        mTimeTextView.setOnClickListener(this);

        mSwitch = (Switch) itemView.findViewById(R.id.smart_watering_enable_all);
        // The initial state is set before the listener is attached, so it does not run
        // onCheckedChanged.
        mSwitch.setChecked(areAllZonesSmart());
        mSwitch.setOnCheckedChangeListener(this);

        mFragmentManager = fragmentManager;

        View restrictionsView = itemView.findViewById(R.id.smart_watering_restrictions);
        restrictionsView.setOnClickListener(this);
    }

    /**
     * Passes the cached time and the key constant to the picker;
     * ZonesSmartWateringFragment.onEvent matches that key to accept the result. If the manager is
     * no longer reachable, the tap does nothing.
     */
    private void showTimePicker()
    {
        FragmentManager fragmentManager = mFragmentManager.get();
        if (fragmentManager != null)
        {
            TimePickerFragment timePicker = TimePickerFragment.newInstance(mSuggestedStartTime, ZonesSmartWateringFragment.SMART_WATERING_SUGGESTED_START_TIME);
            timePicker.show(fragmentManager, ZonesSmartWateringFragment.SMART_WATERING_TIME_PICKER);
        }
    }

    /**
     * Refreshes from the model only when at least one timer exists, and keeps the last cached
     * start time when there is no active timer. setChecked here may fire onCheckedChanged, but it
     * passes areAllZonesSmart() itself, so the guard there makes that call a no-op.
     */
    public void onBindViewHolder()
    {
        if (Model.getInstance().getTimerCount() > 0) {
            BaseTimer timer = Model.getInstance().getActiveTimer();
            if (timer != null)
            {
                mSuggestedStartTime = timer.getSuggestedStartTime();
            }

            mSwitch.setChecked(areAllZonesSmart());
            showTime();
        }
    }

    private void showTime()
    {
        if (mSuggestedStartTime != null)
        {
            // For example, 14:05 renders as 2:05 PM, with the AM/PM marker taken from the default
            // locale.
            mTimeTextView.setText(mSuggestedStartTime.toString("h:mm a", Locale.getDefault()));
        }
        else
        {
            mTimeTextView.setText("");
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.smart_watering_suggested_start_time:
            {
                showTimePicker();
            }
            break;
            case R.id.smart_watering_restrictions:
            {
                // Needs a live fragment manager and an active timer, since the restrictions screen
                // is built for that timer's id.
                if (mFragmentManager != null && mFragmentManager.get() != null && Model.getInstance().hasActiveTimer())
                {
                    Fragment restrictions = WaterRestrictionsFragment.newInstance(Model.getInstance().getActiveTimer().getId());
                    ScreenActivityManager.getInstance().startScreen(restrictions);
                    FragmentTransaction transaction = mFragmentManager.get().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    transaction.replace(R.id.home_frame_layout, restrictions, "settings");
                    // The back-stack entry lets back navigation return to this list with the
                    // reverse slide animations.
                    transaction.addToBackStack("settings");
                    transaction.commit();
                }
            }
            break;
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        if (Model.getInstance().getTimerCount() > 0) {
            // Uses today's date with the picked hour and minute and zeroed seconds, stores it on
            // the active timer if there is one, then redraws the label.
            mSuggestedStartTime = new DateTime().withTime(hourOfDay, minute, 0, 0);
            BaseTimer timer = Model.getInstance().getActiveTimer();
            if (timer != null)
            {
                timer.setSuggestedStartTime(mSuggestedStartTime);
            }
            showTime();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // A programmatic setChecked from binding always matches areAllZonesSmart, so only a real
        // change reaches the loop. Example: with three zones, two of them smart, switching on
        // compares true with false, so all three become smart and the adapter rebinds the zone
        // rows. Switching off while all are smart clears every zone.
        if (isChecked != areAllZonesSmart())
        {
            List<Zone> zoneList = getActiveTimerZones();
            if (zoneList != null)
            {
                for (Zone zone : zoneList)
                {
                    zone.setSmart(isChecked);
                }
                if (mAllListener != null)
                {
                    mAllListener.onAllSwitchChanged(isChecked);
                }
            }
        }
    }

    /**
     * Returns false when there is no zone list and true for an empty list. Otherwise it returns
     * true only if every zone is smart, stopping at the first zone that is not.
     */
    private boolean areAllZonesSmart()
    {
        boolean toReturn = false;
        List<Zone> zoneList = getActiveTimerZones();
        if (zoneList != null)
        {
            for (Zone zone : zoneList)
            {
                if (!zone.isSmart())
                {
                    return false;
                }
            }
            toReturn = true;
        }
        return toReturn;
    }

    /**
     * Any exception from getActiveTimer is printed and treated like no active timer, giving null.
     */
    private List<Zone> getActiveTimerZones()
    {
        BaseTimer baseTimer = null;
        List<Zone> zoneList = null;
        try
        {
            baseTimer = Model.getInstance().getActiveTimer();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        if (baseTimer != null)
        {
            zoneList = baseTimer.getZones();
        }
        return zoneList;
    }

    /**
     * Implemented by the adapter to refresh the zone rows after the header switch rewrites all
     * zones.
     */
    interface OnAllSwitchChangedListener
    {
        void onAllSwitchChanged(boolean isChecked);
    }
}
