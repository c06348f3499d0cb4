/*
 * Binds one zone row of the smart watering list: station number, name, a switch for the zone's
 * smart flag, and a radial picker. The zone from the last bind is held in mZone, which the switch
 * callback edits directly. Each real change redraws the number cell's colors and tells the
 * adapter, so the header's all-zones switch is rebound. Turning a zone on may also change the
 * active timer's water mode and send the timer to the model.
 */
package com.mivirel.orbitsmarthome.timer.smart;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.shared.views.CellView;
import com.mivirel.orbitsmarthome.shared.views.OrbitRadialView;

class SmartWateringViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener
{
    private CellView mZoneNumberCellView;
    private TextView mZoneNameTextView;
    private Switch mSmartSwitch;
    private OrbitRadialView mRadialView;
    private Zone mZone;
    /**
     * Full and half white are resolved once per holder and used for smart and non-smart zones.
     */
    private int mEnabledColor;
    private int mDisabledColor;
    private OnZoneSmartChangedListener mListener;

    SmartWateringViewHolder(View itemView, OnZoneSmartChangedListener listener)
    {
        super(itemView);
        mZoneNumberCellView = (CellView) itemView.findViewById(R.id.smart_watering_zone_number);
        mZoneNameTextView = (TextView) itemView.findViewById(R.id.smart_watering_zone_name);
        mSmartSwitch = (Switch) itemView.findViewById(R.id.smart_watering_zone_switch);
        mRadialView = (OrbitRadialView) itemView.findViewById(R.id.smart_watering_moist_good_dry_picker);
        mEnabledColor = ContextCompat.getColor(itemView.getContext(), R.color.white);
        mDisabledColor = ContextCompat.getColor(itemView.getContext(), R.color.half_white);
        mListener = listener;
    }

    public void onBindViewHolder(Zone zone)
    {
        mZone = zone;

        String zoneNumberText = String.format("%d", mZone.getStation());
        String zoneNameText = mZone.getName();
        boolean smartEnabled = mZone.isSmart();

        // Views are written only when the shown value differs from the zone's.
        if (!mZoneNumberCellView.getContentText().equals(zoneNumberText))
        {
            mZoneNumberCellView.setContentText(zoneNumberText);
        }
        if (!mZoneNameTextView.getText().equals(zoneNameText))
        {
            mZoneNameTextView.setText(zoneNameText);
        }

        if (mSmartSwitch.isChecked() != smartEnabled)
        {
            mSmartSwitch.setChecked(smartEnabled);
        }
        // Attached after setChecked, so the first bind does not fire the callback. On a recycled
        // holder the listener is already set, but mZone is already the new zone, so the guard in
        // onCheckedChanged ignores the call.
        mSmartSwitch.setOnCheckedChangeListener(this);

        // Every row gets the same selected item, whatever the zone.
        mRadialView.setSelectedItem(1);

        updateCell();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Acts only when the switch disagrees with the zone's own flag.
        if (mZone.isSmart() != isChecked)
        {
            mZone.setSmart(isChecked);
            updateCell();
            if (mListener != null)
            {
                mListener.onZoneSmartChanged();
            }

            // if the user turns on one zone, make sure that the timer's water mode is smart watering
            if (isChecked)
            {
                // A failing cast or model call is printed and ignored, and the zone's new smart
                // flag stays in place.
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
        }
    }

    /**
     * Number cell text and border follow the smart flag: full white when smart, half white when
     * not.
     */
    private void updateCell()
    {
        if (mZone.isSmart())
        {
            mZoneNumberCellView.setContentColor(mEnabledColor);
            mZoneNumberCellView.setBorderColor(mEnabledColor);
        }
        else
        {
            mZoneNumberCellView.setContentColor(mDisabledColor);
            mZoneNumberCellView.setBorderColor(mDisabledColor);
        }
    }

    interface OnZoneSmartChangedListener
    {
        void onZoneSmartChanged();
    }
}
