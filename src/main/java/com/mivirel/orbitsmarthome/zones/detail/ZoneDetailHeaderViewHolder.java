/*
 * Fills the top row of the zone detail list with the zone's name, a smart or non-smart bulb icon,
 * the zone picture and the next time the zone is due to water. The constructor looks up the views,
 * wires one click listener to the name, picture cell and detail button, and hides the
 * last-watering and smart rows; `onBindView` then fills them for a given zone. The next run time
 * comes from the active timer in the shared `Model`: the earliest upcoming watering among enabled
 * programs that include the zone's station, pushed later by the run times of the zones that water
 * before it in that program.
 */
package com.mivirel.orbitsmarthome.zones.detail;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseProgram;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.shared.Utilities;
import com.mivirel.orbitsmarthome.shared.views.CellView;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Interval;

class ZoneDetailHeaderViewHolder extends RecyclerView.ViewHolder {
    private CellView mDetailCell;
    private CellView mSmartBulbCell;

    private TextView mTitleNameView;
    private TextView mLastWateringView;
    private TextView mNextWateringView;

    /**
     * Joda patterns: the date shows weekday, abbreviated month and day of month with no year, and
     * the hour uses a 12-hour clock with an am/pm marker.
     */
    private static final String DATE_FORMAT = "EEE, MMM d";
    private static final String HOUR_FORMAT = "h:mm aa";

    ZoneDetailHeaderViewHolder(View itemView, View.OnClickListener onClickListener) {
        super(itemView);
        mTitleNameView = (TextView) itemView.findViewById(R.id.zone_detail_zone_name);
        mDetailCell = (CellView) itemView.findViewById(R.id.zone_detail_cell);
        mLastWateringView = (TextView) itemView.findViewById(R.id.zone_last_watering_time);
        mNextWateringView = (TextView) itemView.findViewById(R.id.zone_next_watering_time);
        mSmartBulbCell = (CellView) itemView.findViewById(R.id.zone_detail_smart_cell);

        // The name, the picture cell and the detail button all report to the same listener, so
        // taps on any of them reach the same handler.
        mTitleNameView.setOnClickListener(onClickListener);
        mDetailCell.setOnClickListener(onClickListener);

        // Only the next-watering line stays visible in this header; the last-watering text, its
        // label and the smart layout are hidden once, when the holder is created.
        mLastWateringView.setVisibility(View.GONE);
        itemView.findViewById(R.id.smart_layout).setVisibility(View.GONE);
        itemView.findViewById(R.id.zone_last_watering_label).setVisibility(View.GONE);
        itemView.findViewById(R.id.zone_detail_button).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.zone_detail_button).setOnClickListener(onClickListener);

        // Transition names exist only from API 21, so the call is gated to keep older devices from
        // reaching it.
        if (Utilities.isLollipopOrGreater()) {
            setupTransition();
        }
    }

    public void onBindView(Zone zone) {
        // A null zone leaves every view as it was, so a reused holder keeps showing what it was
        // last bound to.
        if (zone != null) {
            int imageIdentifier;
            if (zone.isSmart()) {
                imageIdentifier = R.drawable.smart_bulb_on;
            } else {
                imageIdentifier = R.drawable.smart_bulb_off;
            }

            mSmartBulbCell.setContentDrawable(ContextCompat.getDrawable(itemView.getContext(), imageIdentifier));

            mTitleNameView.setText(zone.getName());
            Resources resources = itemView.getResources();
            String lastErrorMessage = resources.getString(R.string.zone_no_history);
            String nextScheduledMessage = resources.getString(R.string.zone_not_scheduled);

            // The "not scheduled" text stays unless a run time is found, in which case the date
            // and the hour are passed as the two format arguments of the watering-date string.
            DateTime nextRun = getNextRunTime(zone.getStation());
            if (nextRun != null) {
                nextScheduledMessage = resources.getString(
                        R.string.zone_watering_date,
                        nextRun.toString(DATE_FORMAT, Locale.getDefault()),
                        nextRun.toString(HOUR_FORMAT, Locale.getDefault()));
            }

            mNextWateringView.setText(nextScheduledMessage);

            // A bitmap the zone already holds is shown at once; otherwise the image is fetched
            // from its URL in the background and the callback sets whatever result arrives and
            // invalidates the cell so it redraws.
            Bitmap bitmap = zone.getImage();
            if (bitmap != null) {
                mDetailCell.setContentBitmap(zone.getImage());
            } else if (zone.getImageUrl() != null) {
                Ion.with(mDetailCell.getContext())
                        .load(zone.getImageUrl())
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap result) {
                                mDetailCell.setContentBitmap(result);
                                mDetailCell.invalidate();
                            }
                        });
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupTransition() {
        mDetailCell.setTransitionName("cell");
    }

    /**
     * Returns null when there is no active timer or when no enabled program containing the station
     * waters inside the search window.
     */
    @Nullable
    private DateTime getNextRunTime(int station) {
        DateTime earlyProgramTime = null;

        if (Model.getInstance().hasActiveTimer()) {
            BaseTimer timer = Model.getInstance().getActiveTimer();
            Interval earlyCustomInterval = null;
            BaseProgram earlyCustomProgram = null;

            // "Now" is the device clock shifted by the model's server offset, and the window runs
            // from that moment to the start of the day 64 days later.
            DateTime now = DateTime.now().plusMillis((int) Model.getInstance().getServerMillisOffset());
            Interval zoneRunningInterval = new Interval(now.getMillis(), now.plusDays(64).withTimeAtStartOfDay().getMillis());

            for (int i = 0; i < timer.getAllActiveProgramCount(); i++) {
                BaseProgram program = timer.getActiveProgram(i);

                if (null != program && program.isEnabled()) {
                    if (program.containsZone(station)) {
                        Interval programInterval = program.getNextWateringIntervalDuringInterval(zoneRunningInterval);

                        if (programInterval != null) {
                            // The first interval found is always kept; after that, an interval
                            // replaces it only if it starts earlier and also starts after now.
                            if (earlyCustomInterval == null || (earlyCustomInterval.getStart().isAfter(programInterval.getStart()) && programInterval.getStart().isAfter(now))) {
                                earlyCustomInterval = programInterval;
                                earlyCustomProgram = program;
                            }
                        }
                    }
                }
            }

            // Example: a program starting at 6:00 with zone 1 for 10 minutes, then zone 2 for 15,
            // then this station gives 6:25; if the station is absent from the run times, every
            // duration is added.
            if (null != earlyCustomInterval) {
                earlyProgramTime = earlyCustomInterval.getStart();

                // Zones run one after another, so skip past the durations of the zones before this one.
                for (ZoneDurationItem zone : earlyCustomProgram.getRunTimes()) {
                    if (zone.zone.getStation() == station) {
                        break;
                    }

                    earlyProgramTime = earlyProgramTime.plusMinutes(zone.duration);
                }
            }

        }

        return earlyProgramTime;
    }
}
