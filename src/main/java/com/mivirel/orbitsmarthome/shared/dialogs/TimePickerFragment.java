/*
 * Shows a time picker dialog seeded from its arguments and reports the result on the default
 * EventBus as a TimePickerFinishedEvent. newInstance stores hour, minute, a flag saying whether a
 * time was given, a caller key and optionally an index. onCreateDialog reads these back, falling
 * back to the current time. Setting a time posts the chosen hour and minute with the flag false,
 * while the delete button posts -1, -1 with the flag true; key and index travel with every event
 * so the receiver can match it to its field.
 */
package com.mivirel.orbitsmarthome.shared.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.program.TimePickerFinishedEvent;
import com.mivirel.orbitsmarthome.shared.Utilities;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import org.joda.time.DateTime;

/**
 *  A time picker.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener {
    private static final String TIME_HOUR_KEY = "hour";
    private static final String TIME_MIN_KEY = "min";
    private static final String KEY_KEY = "key";
    private static final String INDEX_KEY = "index";
    /**
     * A separate flag is needed because missing hour and minute entries alone would just fall back
     * to the current time.
     */
    private static final String TIME_NULL_KEY = "null";

    public static TimePickerFragment newInstance(DateTime deferredTime, String key) {
        TimePickerFragment newFragment = new TimePickerFragment();

        Bundle args = new Bundle();

        if(deferredTime != null) {
            args.putInt(TIME_HOUR_KEY, deferredTime.getHourOfDay());
            args.putInt(TIME_MIN_KEY, deferredTime.getMinuteOfHour());
        }
        // For example, a null deferredTime stores only this flag as true plus the key, so the
        // dialog opens at the current time with no delete button.
        args.putBoolean(TIME_NULL_KEY, deferredTime == null);

        args.putString(KEY_KEY, key);

        newFragment.setArguments(args);

        return newFragment;
    }

    public static TimePickerFragment newInstance(DateTime deferredTime, String key, int index) {
        TimePickerFragment newFragment = new TimePickerFragment();

        Bundle args = new Bundle();

        if(deferredTime != null) {
            args.putInt(TIME_HOUR_KEY, deferredTime.getHourOfDay());
            args.putInt(TIME_MIN_KEY, deferredTime.getMinuteOfHour());
        }
        args.putBoolean(TIME_NULL_KEY, deferredTime == null);

        args.putString(KEY_KEY, key);
        // Only this overload stores an index, so fragments built with the other one report -1 from
        // getIndex.
        args.putInt(INDEX_KEY, index);

        newFragment.setArguments(args);

        return newFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        boolean timeNull = false;

        final Bundle args = getArguments();

        if(args != null){
            // Each default keeps the current-time value when the entry is absent.
            hour = args.getInt(TIME_HOUR_KEY, hour);
            minute = args.getInt(TIME_MIN_KEY, minute);
            timeNull = args.getBoolean(TIME_NULL_KEY, timeNull);
        }

        int themeId = R.style.AppTheme_PickerDialog;
        if(Utilities.isLollipopOrGreater()){
            themeId = R.style.AppTheme_PickerDialog_Lollipop;
        }

        // The final false selects a 12-hour clock rather than 24-hour.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), themeId, this, hour, minute, false);

        // Delete is offered only when an existing time was passed in.
        if(!timeNull){
            timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.delete), this);
        }

        return timePickerDialog;
    }

    private String getKey(){
        // Relies on the arguments bundle set by newInstance; a missing key yields an empty string.
        return getArguments().getString(KEY_KEY, "");
    }

    private int getIndex(){
        return getArguments().getInt(INDEX_KEY, -1);
    }

    @Override
    public void onTimeSet(final TimePicker view, int hourOfDay, int minute) {
        // The event is posted only while the picker view is on screen.
        if(view.isShown()) {
            TimePickerFinishedEvent timePickerFinishedEvent = new TimePickerFinishedEvent(hourOfDay, minute, false, getKey(), getIndex());

            EventBus.getDefault().post(timePickerFinishedEvent);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This listener is registered only for the neutral delete button, so which is not checked
        // and every click is reported as a deletion.
        TimePickerFinishedEvent timePickerFinishedEvent = new TimePickerFinishedEvent(-1, -1, true, getKey(), getIndex());

        EventBus.getDefault().post(timePickerFinishedEvent);
    }
}
