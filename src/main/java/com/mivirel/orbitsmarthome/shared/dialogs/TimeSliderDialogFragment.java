/*
 * Lets the user pick a run time in whole minutes with a seek bar, then hands the choice back to
 * the host activity together with the button that closed the dialog. newInstance stores the zone's
 * station, the starting duration and which buttons to show in the arguments. onCreateDialog reads
 * those arguments and builds the layout and buttons, and from then on the seek bar drives
 * mDuration and the label. Every close path, a button or a cancel, goes through finish, which
 * resolves the zone again and calls the host's callback if one was attached.
 */
package com.mivirel.orbitsmarthome.shared.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;

/**
 * Minutes picker for one zone (or all zones when the zone is null). The result goes to the host
 * activity as an action: 0 cancel, 1 add and start, 2 add / update.
 */
public class TimeSliderDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
    private static final String STATION_KEY = "zone station";
    private static final String DURATION_KEY = "duration";
    private static final String PLAY_KEY = "show play";
    private static final String ADD_KEY = "show add";

    /**
     * The seek bar runs from 0 to MAX_MINUTES - MIN_MINUTES, so progress p means p + MIN_MINUTES
     * minutes: progress 0 is 1 minute and progress 239 is 240.
     */
    private static final int MIN_MINUTES = 1;
    private static final int MAX_MINUTES = 240;

    public static final int ACTION_CANCEL = 0;
    public static final int ACTION_START = 1;
    public static final int ACTION_ADD = 2;

    /**
     * Set only when the host activity implements the callback, and cleared on detach so no result
     * goes to an activity that is gone.
     */
    private OnDurationPickerFinishedCallback mCallback;
    /**
     * Held in memory only; after recreation it is null, and getZone finds it again from the
     * station in the arguments.
     */
    private Zone mZone;
    private TextView mDurationText;
    private int mDuration;

    // The dialog builder holds button listeners weakly, so the fragment keeps them.
    private final View.OnClickListener mCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish(ACTION_CANCEL);
        }
    };
    private final View.OnClickListener mStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish(ACTION_START);
        }
    };
    private final View.OnClickListener mAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish(ACTION_ADD);
        }
    };

    /**
     * A null zone is stored as station -1, the all-zones case; the duration is clamped later in
     * onCreateDialog, not here.
     */
    public static TimeSliderDialogFragment newInstance(ZoneDurationItem item, boolean showPlayButton, boolean showAddButton) {
        TimeSliderDialogFragment fragment = new TimeSliderDialogFragment();
        fragment.mZone = item.zone;
        Bundle args = new Bundle();
        args.putInt(STATION_KEY, item.zone == null ? -1 : item.zone.getStation());
        args.putInt(DURATION_KEY, item.duration);
        args.putBoolean(PLAY_KEY, showPlayButton);
        args.putBoolean(ADD_KEY, showAddButton);
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnDurationPickerFinishedCallback {
        void onDurationPickerFinished(ZoneDurationItem item, int action);
    }

    public interface OnShowDurationPickerListener {
        void onShowDurationPicker(ZoneDurationItem zone, boolean showPlayButton);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the callback (zone setup during onboarding) gets no result.
        if (context instanceof OnDurationPickerFinishedCallback) {
            mCallback = (OnDurationPickerFinishedCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The starting value is clamped to the slider's range: 0 becomes 1, 300 becomes 240, and a
        // missing argument gives 10.
        mDuration = Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, args.getInt(DURATION_KEY, 10)));
        if (savedInstanceState != null) {
            // A recreated dialog keeps the value the user had moved to instead of the starting
            // one.
            mDuration = savedInstanceState.getInt(DURATION_KEY, mDuration);
        }

        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_time_slider, null, false);
        mDurationText = (TextView) layout.findViewById(R.id.time_slider_duration_text);
        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.time_slider_seek_bar);
        seekBar.setMax(MAX_MINUTES - MIN_MINUTES);
        // The progress is set before the listener is attached, so it fires no change callback;
        // updateText then draws the first label itself, which needs mDurationText assigned first.
        seekBar.setProgress(mDuration - MIN_MINUTES);
        seekBar.setOnSeekBarChangeListener(this);
        updateText();

        Zone zone = getZone();
        OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getContext(), "zone", "input", "duration");
        builder.setContentView(layout);
        // A zone with station -1 is treated like no zone and gets the all-zones title.
        if (zone != null && zone.getStation() != -1) {
            builder.setTitle(zone.getName());
        } else {
            builder.setTitleId(R.string.time_slider_all_zones);
        }

        // Cancel is always added; Done and Start follow only when their argument flags were set,
        // in that order.
        builder.addButton(R.string.cancel, R.color.background_dialog_red, mCancelListener);
        if (args.getBoolean(ADD_KEY)) {
            builder.addButton(R.string.done, R.color.background_dialog_blue, mAddListener);
        }
        if (args.getBoolean(PLAY_KEY)) {
            builder.addButton(R.string.time_slider_start, R.color.background_dialog_green, mStartListener);
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DURATION_KEY, mDuration);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside the dialog reports the same action as the Cancel button.
        finish(ACTION_CANCEL);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and programmatic changes alike; fromUser is ignored.
        mDuration = progress + MIN_MINUTES;
        updateText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updateText() {
        mDurationText.setText(getString(R.string.minute_abr, mDuration));
    }

    /**
     * After the fragment is recreated the zone is looked up again by station on the active timer.
     * Station -1 means all zones.
     */
    private Zone getZone() {
        int station = getArguments().getInt(STATION_KEY, -1);
        if (mZone == null && station != -1 && Model.getInstance().hasActiveTimer()) {
            mZone = Model.getInstance().getActiveTimer().getZone(station);
        }
        return mZone;
    }

    private void finish(int action) {
        Zone zone = getZone();
        // A zone that no longer exists must not come back as null, which means all zones.
        if (mCallback != null && (zone != null || getArguments().getInt(STATION_KEY, -1) == -1)) {
            mCallback.onDurationPickerFinished(new ZoneDurationItem(zone, mDuration), action);
        }
    }
}
