/*
 * Binds one row of a zone-duration list: a null item becomes the "add zones" row, and any other
 * item shows its station number, name and duration text. For a remote row whose zone is the active
 * timer's current station, with watering already started, a main-looper Handler posts a tick that
 * replaces the duration text with the station's time left and reposts itself each second.
 * mCountDown gates that loop, and attaching or detaching the row view restarts or clears it. Row
 * clicks and delete-cell clicks both go to one listener, with a flag telling which was clicked.
 */
package com.mivirel.orbitsmarthome.shared;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.shared.views.CellView;

import org.joda.time.DateTime;

public class ZoneDurationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView mZoneDurationTextView;
    private TextView mZoneTitleTextView;
    private CellView mDeleteCell;
    private CellView mZoneCell;
    private boolean mIsRemote;
    private Handler mHandler;
    /**
     * Set by each bind. Both the repeating tick and the attach listener read it to decide whether
     * the countdown should keep running.
     */
    private boolean mCountDown;

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {

        /**
         * isDeleteCell is true when the click came from the delete cell, and false for a click
         * anywhere else on the row.
         */
        void onItemClick(int index, boolean isDeleteCell, Context context);
    }

    public ZoneDurationViewHolder(View itemView) {

        super(itemView);
        itemView.setOnClickListener(this);
        mZoneCell = (CellView) itemView.findViewById(R.id.view_remote_zone_cell);
        mZoneTitleTextView = (TextView) itemView.findViewById(R.id.view_remote_zone_name);
        mZoneDurationTextView = (TextView) itemView.findViewById(R.id.view_remote_zone_duration);
        mDeleteCell = (CellView) itemView.findViewById(R.id.view_remote_zone_delete);
        mDeleteCell.setOnClickListener(this);
        // Reattaching a row restarts the countdown if the last bind asked for it. Detaching
        // removes every posted tick, so a row that has scrolled off screen stops updating.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (mCountDown) {
                    countdown();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }
            }
        });
    }

    /**
     * The one-argument constructor leaves mIsRemote false, so those rows never count down and
     * never hide the delete cell during manual watering.
     */
    public ZoneDurationViewHolder(View itemView, boolean isRemote) {

        this(itemView);
        mIsRemote = isRemote;
    }

    public void onBindView(ZoneDurationItem zoneDurationItem) {

        // A budget of 100 means the row shows plain minutes with no percentage.
        onBindView(zoneDurationItem, 100);
    }

    public void onBindView(ZoneDurationItem zoneDurationItem, int budget) {

        if (zoneDurationItem == null) {

            // zone null indicates that it's the "add a zone" row
            mZoneDurationTextView.setVisibility(View.GONE);
            mDeleteCell.setVisibility(View.GONE);
            mZoneTitleTextView.setText(itemView.getContext().getString(R.string.program_modify_zones));
            mZoneCell.setVisibility(View.VISIBLE);
            mZoneCell.setContentText("");
            mZoneCell.setContentDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.add_button_small));
        }
        else {

            Context context = itemView.getContext();

            String minutes = "";
            // For example, with a duration of 10 and a budget of 80, the percent string is filled
            // with 10 and 80. With a budget of 100, minute_abr is filled with just 10.
            if (budget != 100)
                minutes = context.getString(R.string.program_zone_detail_duration_percent, zoneDurationItem.duration, budget);
            else
                minutes = context.getString(R.string.minute_abr, zoneDurationItem.duration);
            // Any RuntimeException while casting or reading the active timer's status turns the
            // countdown off instead of failing the bind.
            try {
                Timer timer = (Timer) Model.getInstance().getActiveTimer();
                DateTime startTime = timer.getTimerStatus().getStartedWateringTime();

                if (startTime != null && timer.getTimerStatus().getCurrentStation() == zoneDurationItem.zone.getStation() && mIsRemote) {
                    // A rebound holder starts a new posted loop each time, replacing the old one.
                    mCountDown = true;
                    countdown();
                } else {
                    mCountDown = false;
                }
            } catch (RuntimeException e) {
                mCountDown = false;
            }

            // While the timer is watering manually, a remote row hides the delete cell but keeps
            // its space, and it stops taking row clicks.
            if (mIsRemote && Model.getInstance().isTimerManuallyWatering()) {
                mDeleteCell.setVisibility(View.INVISIBLE);
                itemView.setClickable(false);
            } else {
                mDeleteCell.setVisibility(View.VISIBLE);
                mDeleteCell.setCellState(CellView.CellViewState.INACTIVE);
                itemView.setClickable(true);
            }

            // countdown() only posts its first tick, so this static text shows until that tick
            // runs on the main looper and replaces it with the time left.
            mZoneDurationTextView.setVisibility(View.VISIBLE);
            mZoneDurationTextView.setText(minutes);
            mZoneTitleTextView.setText(zoneDurationItem.zone.getName());
            mZoneCell.setContentText("" + zoneDurationItem.zone.getStation());
            mZoneCell.setContentDrawable(null);


        }
    }

    /**
     * Clearing the old Handler's callbacks before making a new one keeps at most one tick loop per
     * holder, even when it is rebound or reattached.
     */
    private void countdown() {

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = itemView.getContext();
                    Timer timer = (Timer) Model.getInstance().getActiveTimer();
                    String minutes = timer.getTimerStatus().getCurrentStationTimeLeft(context);
                    // Checking mCountDown on every tick stops the one-second repeat; detaching
                    // the row also removes it.
                    if (mCountDown) {
                        mZoneDurationTextView.setText(minutes);
                        mHandler.postDelayed(this, 1000);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {

        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {

        // The delete cell is the only CellView given this listener here, so a CellView source
        // means the delete cell was clicked.
        if (v instanceof CellView){
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(getAdapterPosition(), true, itemView.getContext());
            }
        } else if (mOnItemClickListener != null ) {
            mOnItemClickListener.onItemClick(getAdapterPosition(), false, itemView.getContext());
        }
    }
}
