/*
 * Builds one day's watering history, one row per zone, sorted by station and then by name, with a
 * footer row when any rows exist. The constructor flattens the stacked run times into time
 * intervals grouped by zone, but only when a timer is active and the day is not in the future.
 * Each row loads the zone image asynchronously and lists every run's start and length with a
 * total. It then fills the moisture figures from the device history stored for that day, matched
 * to the zone's station.
 */
package com.mivirel.orbitsmarthome.calendar;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.DeviceHistoryEntry;
import com.mivirel.orbitsmarthome.model.DeviceWateringHistory;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.model.ZoneReport;
import com.mivirel.orbitsmarthome.model.networking.StackedWateringRunTime;
import com.mivirel.orbitsmarthome.shared.views.CellView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Interval;

class CalendarDayHistoryAdapter extends RecyclerView.Adapter {

    private static final int HISTORY_TYPE = 0;
    private static final int FOOTER_TYPE = 1;

    private DateTime mSelectedDay;
    private ArrayList<ZoneHistory> mZones;

    CalendarDayHistoryAdapter(DateTime selectedDay, List<StackedWateringRunTime> stackedWateringRunTimes, DateTime now) {

        mSelectedDay = selectedDay;
        mZones = new ArrayList<>();
        BaseTimer timer = Model.getInstance().getActiveTimer();

        // When there is no active timer, or the selected day is after now, mZones stays empty and
        // the adapter shows no rows.
        if (timer != null && !mSelectedDay.isAfter(now)) {
            for (StackedWateringRunTime runTime : stackedWateringRunTimes) {
                // The running start moves forward by each zone's minutes, so the zones of one run
                // sit back to back. For example, a 6:00 start with durations of 10 and 15 gives
                // 6:00–6:10 and 6:10–6:25.
                DateTime runningStartTime = runTime.getStartTime();
                for (ZoneDurationItem zone : runTime.getProgram().getRunTimes()) {
                    Interval runInterval = new Interval(runningStartTime, runningStartTime.plusMinutes(zone.duration));
                    // A probe object holding only the zone. indexOf finds a match through
                    // ZoneHistory.equals, which compares zones, so a zone watered in several runs
                    // collects all its intervals in one row.
                    ZoneHistory zoneHistory = new ZoneHistory(zone.zone);
                    int index = mZones.indexOf(zoneHistory);

                    if (index >= 0) {
                        mZones.get(mZones.indexOf(zoneHistory)).mStartTimes.add(runInterval);
                    } else {
                        ArrayList<Interval> intervals = new ArrayList<>();
                        intervals.add(runInterval);
                        mZones.add(new ZoneHistory(zone.zone, intervals));
                    }

                    runningStartTime = runningStartTime.plusMinutes(zone.duration);
                }
            }
            // Sorts with ZoneHistory.compareTo, by station number and then by zone name.
            Collections.sort(mZones);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case HISTORY_TYPE:
                viewHolder = new CalendarDayHistoryViewHolder(inflater.inflate(R.layout.holder_calendar_day_history, parent, false));
                break;
            case FOOTER_TYPE:
                viewHolder = new CalendarMonthAdapter.CalendarFooterViewHolder(inflater.inflate(R.layout.view_holder_calendar_footer, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case HISTORY_TYPE:
                ((CalendarDayHistoryViewHolder) holder).onBindView(mZones.get(position), mSelectedDay, position % 2 == 0);
                break;
        }
    }


    @Override
    public int getItemViewType(int position) {
        // 1 is the FOOTER_TYPE value, so the last position is the footer.
        return getItemCount() - 1 == position ? 1 : HISTORY_TYPE;
    }

    @Override
    public int getItemCount() {
        // The footer is added only when at least one zone row exists.
        return mZones.size() == 0 ? 0 : mZones.size() + 1;
    }

    private class CalendarDayHistoryViewHolder extends RecyclerView.ViewHolder {

        private CellView mCellView;
        private LinearLayout mRunTimeLayout;
        private TextView mBeginBal;
        private TextView mIrrigation;
        private TextView mRain;
        private TextView mET;
        /**
         * The zone from the last bind, so a late image load can tell if the holder was reused.
         */
        private Zone mBoundZone;

        private CalendarDayHistoryViewHolder(View v) {
            super(v);
            mCellView = (CellView) v.findViewById(R.id.calendar_history_zone_image);
            mRunTimeLayout = (LinearLayout) v.findViewById(R.id.calendar_history_runtime_linear_layout);
            // Each of these is a split layout whose left text is a fixed label set here and whose
            // right text holds the value filled on bind.
            View beginBalSplit = v.findViewById(R.id.calendar_history_begin_bal_view);
            View irrigationSplit = v.findViewById(R.id.calendar_history_irrigation_view);
            View rainSplit = v.findViewById(R.id.calendar_history_Rain_view);
            View ETSplit = v.findViewById(R.id.calendar_history_evaporation_view);

            ((ShrinkingTextView) beginBalSplit.findViewById(R.id.left_text)).setText(v.getResources().getString(R.string.calendar_beginning_balance));
            ((ShrinkingTextView) irrigationSplit.findViewById(R.id.left_text)).setText(v.getResources().getString(R.string.calendar_irrigation));
            ((ShrinkingTextView) rainSplit.findViewById(R.id.left_text)).setText(v.getResources().getString(R.string.calendar_rain));
            ((ShrinkingTextView) ETSplit.findViewById(R.id.left_text)).setText(v.getResources().getString(R.string.calendar_ET));

            mBeginBal = (TextView) beginBalSplit.findViewById(R.id.right_text);
            mIrrigation = (TextView) irrigationSplit.findViewById(R.id.right_text);
            mRain = (TextView) rainSplit.findViewById(R.id.right_text);
            mET = (TextView) ETSplit.findViewById(R.id.right_text);
        }

        /**
         * Image loading is asynchronous; a bitmap for an earlier zone is dropped once the holder
         * has been rebound.
         */
        public void onBindView(ZoneHistory zoneHistory, DateTime selectedDateTime, boolean highlighted) {
            mCellView.setLabelText(zoneHistory.mZone.getName());
            final Zone loadingZone = zoneHistory.mZone;
            // The zone is recorded before the load starts; the callback compares by reference
            // against whatever zone the holder holds by then.
            mBoundZone = loadingZone;
            Ion.with(mCellView.getContext())
                    .load(zoneHistory.mZone.getImageUrl())
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (mBoundZone != loadingZone) {
                                return;
                            }
                            mCellView.setContentBitmap(result);
                            mCellView.invalidate();
                        }
                    });

            // Keeps the first child and removes every row added by an earlier bind, so rows don't
            // pile up when the holder is reused.
            mRunTimeLayout.removeViews(1, mRunTimeLayout.getChildCount() - 1);
            // Total minutes across all intervals. Under 60 it prints as minutes; otherwise as
            // hours and the remaining minutes, so 95 prints as 1 and 35.
            long totalDuration = 0;
            for (Interval interval : zoneHistory.mStartTimes) {
                View view = LayoutInflater.from(mRunTimeLayout.getContext()).inflate(R.layout.view_split_text, mRunTimeLayout, false);
                TextView startTime = (TextView) view.findViewById(R.id.left_text);
                TextView durationTextView = (TextView) view.findViewById(R.id.right_text);

                // getStandardMinutes drops any leftover seconds, so the total is the sum of whole
                // minutes.
                long duration = interval.toDuration().getStandardMinutes();
                totalDuration += duration;

                startTime.setText(interval.getStart().toString("h:mm a", Locale.getDefault()));
                durationTextView.setText(String.format(mRunTimeLayout.getContext().getResources().getString(R.string.water_zone_history_min), duration));

                mRunTimeLayout.addView(view);
            }
            ((TextView) itemView.findViewById(R.id.run_time_totals).findViewById(R.id.calendar_history_total_zone_watering_time)).setText(
                    totalDuration < 60 ? String.format(itemView.getResources().getString(R.string.water_zone_history_min), totalDuration) :
                    String.format(itemView.getResources().getString(R.string.calendar_hour_min), totalDuration / 60, totalDuration % 60));

            //set ET bits
            DeviceWateringHistory deviceWateringHistory = DeviceHistoryEntry.readHistoryFromFile(itemView.getContext(),
                    Model.getInstance().getActiveTimerId(), selectedDateTime);

            // Every moisture field is blanked first, so a reused holder shows nothing instead of
            // another zone's figures when there is no history file or no report for this station.
            mBeginBal.setText("");
            mIrrigation.setText("");
            mRain.setText("");
            mET.setText("");
            ((TextView)itemView.findViewById(R.id.moisture_levels_totals).findViewById(R.id.calendar_history_total_zone_watering_time)).setText("");
            if (deviceWateringHistory != null) {
                // The report is looked up by the zone's station number, not by the zone object.
                ZoneReport zoneReport = deviceWateringHistory.getZoneReport(zoneHistory.mZone.getStation());
                if (zoneReport != null) {
                    mBeginBal.setText(String.format(itemView.getResources().getString(R.string.calendar_balance_format), zoneReport.getBeginningBalance()));
                    mIrrigation.setText(String.format(itemView.getResources().getString(R.string.calendar_plus_minus_format), zoneReport.getNetIrrigation()));
                    mRain.setText(String.format(itemView.getResources().getString(R.string.calendar_plus_minus_format), zoneReport.getRainfall()));
                    // ET prints with its sign flipped in the same plus/minus format as irrigation
                    // and rain, so a positive ET reads as a minus amount.
                    mET.setText(String.format(itemView.getResources().getString(R.string.calendar_plus_minus_format), -zoneReport.getET()));
                    ((TextView)itemView.findViewById(R.id.moisture_levels_totals).findViewById(R.id.calendar_history_total_zone_watering_time))
                            .setText(String.format(itemView.getResources().getString(R.string.calendar_balance_format), zoneReport.getEndingBalance()));
                }
            }

            // Resets the background on every bind so a recycled holder does not keep a highlight.
            itemView.setBackground(highlighted ? ContextCompat.getDrawable(itemView.getContext(), R.drawable.highlighted_zone_detail_background) : null);
        }
    }

    /**
     * Groups every run interval for one zone. Equality looks only at the zone, so two instances
     * with different interval lists still count as equal.
     */
    private class ZoneHistory implements Comparable {
        private Zone mZone;
        private ArrayList<Interval> mStartTimes;

        /**
         * Used as the lookup probe in the constructor's indexOf; its list is never filled.
         */
        private ZoneHistory(Zone zone) {
            mZone = zone;
            mStartTimes = new ArrayList<>();

        }

        /**
         * Keeps the given list itself; later adds go straight into it.
         */
        private ZoneHistory(Zone zone, ArrayList<Interval> startTimes) {
            mZone = zone;
            mStartTimes = startTimes;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ZoneHistory) {
                ZoneHistory other = (ZoneHistory) o;
                return mZone.equals(other.mZone);
            }
            return false;
        }

        @Override
        public int compareTo(@NonNull Object another) {
            ZoneHistory other = (ZoneHistory) another;
            // The station difference orders rows by ascending station. For example, station 2
            // against 5 gives -3, so station 2 comes first, and equal stations fall back to
            // comparing names.
            int value = mZone.getStation() - other.mZone.getStation();
            return value == 0 ? mZone.getName().compareTo(other.mZone.getName()) : value;
        }
    }
}
