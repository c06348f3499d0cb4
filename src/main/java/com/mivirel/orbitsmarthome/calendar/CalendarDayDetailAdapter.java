/*
 * Shows one day's scheduled watering as a flat list. Each stacked run time gets a header row
 * followed by one detail row per zone run time in its program, and a single footer row closes the
 * list when anything is shown. getItemCount rebuilds mHeaders, the positions of the header rows,
 * and both getItemViewType and onBindViewHolder read it; getItemViewType calls getItemCount itself
 * before using it. Binding walks back from a position to its header to find the run time, then
 * works out each zone's start time from the durations of the zones before it.
 */
package com.mivirel.orbitsmarthome.calendar;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseProgram;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.model.networking.StackedWateringRunTime;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

class CalendarDayDetailAdapter extends RecyclerView.Adapter {

    private static final int HEADER_TYPE = 0;
    private static final int DETAIL_TYPE = 1;
    private static final int FOOTER_TYPE = 2;

    private List<Integer> mHeaders;
    private List<StackedWateringRunTime> mStackedWateringRunTimes;
    private OnHistoryButtonClickedListener mOnHistoryButtonClickedListener;

    /**
     * The list is stored as given, not copied, so later changes to it show up on the next
     * getItemCount.
     */
    CalendarDayDetailAdapter(List<StackedWateringRunTime> stackedWateringRunTimes) {
        mStackedWateringRunTimes = stackedWateringRunTimes;
        mHeaders = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case HEADER_TYPE:
                // The listener is handed over when the holder is created, so
                // setOnHistoryButtonClickedListener must be called before rows are built to reach
                // these holders.
                viewHolder = new CalendarDayDetailHeaderViewHolder(inflater.inflate(R.layout.holder_calendar_day_detail_header, parent, false), mOnHistoryButtonClickedListener);
                break;
            case DETAIL_TYPE:
                viewHolder = new CalendarDayDetailViewHolder(inflater.inflate(R.layout.holder_calendar_day_detail, parent, false));
                break;
            case FOOTER_TYPE:
                // Reuses the footer holder defined in CalendarMonthAdapter.
                viewHolder = new CalendarMonthAdapter.CalendarFooterViewHolder(inflater.inflate(R.layout.view_holder_calendar_footer, parent, false));
                break;
        }
        return viewHolder;
    }


    @Override
    public int getItemViewType(int position) {
        // The footer test comes first, so the last position is always the footer even though
        // mHeaders never holds it.
        return getItemCount() - 1 == position ? FOOTER_TYPE : mHeaders.contains(position) ? HEADER_TYPE : DETAIL_TYPE;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        //save this
        int initialValue = position;

        // Position 0 is always a header whenever the list is non-empty, so this walk back always
        // ends. The footer also walks back to the last header here but is left unbound by the
        // switch below.
        while (!mHeaders.contains(position)) {
            position--;
        }
        //now we have the start position of the watering event
        int headerIndex = mHeaders.indexOf(position);
        // A header's index in mHeaders equals the index of its run time, because getItemCount adds
        // one header per run time in order.
        StackedWateringRunTime stackedWateringRunTime = mStackedWateringRunTimes.get(headerIndex);
        int direction = position;

        //get our program
        BaseProgram program = stackedWateringRunTime.getProgram();

        switch (getItemViewType(initialValue)) {
            case HEADER_TYPE:
                ((CalendarDayDetailHeaderViewHolder) holder).onBindView(stackedWateringRunTime);
                break;
            case DETAIL_TYPE:
                // Offset from the header minus one gives the zero-based zone index. For example,
                // with headers at 0 and 4, position 6 gives 6 - 4 - 1 = 1, the second zone of the
                // second run time.
                int zoneIndex = initialValue - direction;
                zoneIndex = zoneIndex - 1;

                DateTime dateTime = stackedWateringRunTime.getStartTime();
                // Adds the minutes of every earlier zone to the run's start, so zones run back to
                // back. For index 1 the loop adds zone 0's duration once, and for index 0 it adds
                // nothing.
                while (zoneIndex > 0) {
                    dateTime = dateTime.plusMinutes(program.getZoneDurationItem(zoneIndex - 1).duration);
                    zoneIndex--;
                }
                ((CalendarDayDetailViewHolder) holder).onBindView(program.getZoneDurationItem(initialValue - direction - 1), dateTime, (initialValue - direction) % 2 == 0);
                break;
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Cleared on every call because the positions are rebuilt from scratch. Without this they
        // would pile up and make contains and indexOf give wrong answers.
        mHeaders.clear();
        // Each run time takes one header slot plus one slot per zone run time. For example, run
        // times with 3 and 2 zones give headers at 0 and 4, a count of 7, and a footer at position
        // 7.
        for (StackedWateringRunTime runtime : mStackedWateringRunTimes) {
            mHeaders.add(count++);
            count += runtime.getProgram().getRunTimes().size();
        }
        // An empty list shows nothing at all, not even the footer.
        return count == 0 ? count : count + 1;
    }

    void setOnHistoryButtonClickedListener(OnHistoryButtonClickedListener onHistoryButtonClickedListener) {
        mOnHistoryButtonClickedListener = onHistoryButtonClickedListener;
    }

    interface OnHistoryButtonClickedListener {
        void onHistoryButtonClicked();
    }

    private class CalendarDayDetailViewHolder extends RecyclerView.ViewHolder {

        /**
         * Format strings are read once per holder instead of on every bind.
         */
        private String mHeaderText;
        private String mTimeText;

        private TextView mDetailZone;
        private TextView mDetailTime;
        private LinearLayout mDetailLayout;

        CalendarDayDetailViewHolder(View itemView) {
            super(itemView);
            mHeaderText = itemView.getResources().getString(R.string.calendar_detail_view_header);
            mTimeText = itemView.getResources().getString(R.string.calendar_detail_view_duration);

            mDetailZone = (TextView) itemView.findViewById(R.id.day_detail_zone_text);
            mDetailTime = (TextView) itemView.findViewById(R.id.day_detail_time_text);
            mDetailLayout = (LinearLayout) itemView.findViewById(R.id.calendar_day_header_layout);
        }

        public void onBindView(ZoneDurationItem zone, DateTime dateTime, boolean highlighted) {
            // Texts are only set when both the item and its zone exist. The background below is
            // updated either way.
            if (zone != null && zone.zone != null ) {
                mDetailZone.setText(String.format(mHeaderText, zone.zone.getStation(), zone.zone.getName()));
                // The start time prints in 12-hour form in the default locale, and the duration
                // prints as stored, in the same minutes used for the time sums.
                mDetailTime.setText(String.format(mTimeText, dateTime.toString("h:mm a", Locale.getDefault()), zone.duration));
            }
            if (highlighted) {
                mDetailLayout.setBackground(ContextCompat.getDrawable(mDetailLayout.getContext(), R.drawable.highlighted_zone_detail_background));
            } else {
                // Clearing the background keeps a recycled holder from showing a stale highlight.
                mDetailLayout.setBackground(null);
            }

        }
    }


    private class CalendarDayDetailHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView mHeaderText;
        private final RelativeLayout mRelativeLayout;
        private final ImageView mSmartIcon;
        private OnHistoryButtonClickedListener mOnHistoryButtonClickedListener;

        private final String mHeaderFormat;
        private final String mSmartHeaderName;
        private final String mManualProgramName;

        CalendarDayDetailHeaderViewHolder(View itemView, OnHistoryButtonClickedListener onHistoryButtonClickedListener) {
            super(itemView);
            mHeaderText = (TextView) itemView.findViewById(R.id.calendar_detail_header_text);
            mRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.calendar_detail_relative_layout);
            mSmartIcon = (ImageView) itemView.findViewById(R.id.calendar_detail_smart_icon);
            mRelativeLayout.setOnClickListener(this);

            mOnHistoryButtonClickedListener = onHistoryButtonClickedListener;

            mHeaderFormat = itemView.getResources().getString(R.string.calendar_detail_header);
            mSmartHeaderName = itemView.getResources().getString(R.string.calendar_detail_header_smart);
            mManualProgramName = itemView.getResources().getString(R.string.calendar_manual_program);
        }

        public void onBindView(StackedWateringRunTime runTime) {

            // Smart runs show a fixed label and the smart icon. Other runs show the uppercase
            // program letter, or the manual program label when the letter is null, together with
            // the program name.
            if (runTime.isSmart()) {
                mHeaderText.setText(mSmartHeaderName);
                mSmartIcon.setVisibility(View.VISIBLE);
            } else {
                mHeaderText.setText(String.format(mHeaderFormat, runTime.getActiveLetter() != null ? runTime.getActiveLetter().toUpperCase() : mManualProgramName, runTime.getProgram().getName()));
                mSmartIcon.setVisibility(View.INVISIBLE);
            }

            // The color is chosen by the lowercase letter: "a" is green, "b" is red, "c" is
            // yellow, and "d" through "f" share blue. A null letter or any other value keeps the
            // gray background.
            String letter = runTime.getActiveLetter();
            int colorID = R.color.gray_background;
            if (letter != null) {
                switch (letter) {
                    case "a":
                        colorID = R.color.green_button_background;
                        break;

                    case "b":
                        colorID = R.color.red_button_background;
                        break;
                    case "d":
                    case "e":
                    case "f":
                        colorID = R.color.blue_background;
                        break;
                    case "c":
                        colorID = R.color.yellow_button_background;
                        break;
                }
            }

            itemView.findViewById(R.id.calendar_detail_header_button).setVisibility(View.GONE);

            // View.setForeground on a plain layout needs API 23, so the call is guarded.
            if (Utilities.isMarshmallowOrGreater()) {
                mRelativeLayout.setForeground(null);
            }
            mRelativeLayout.setBackgroundColor(ContextCompat.getColor(mRelativeLayout.getContext(), colorID));

        }


        @Override
        public void onClick(View v) {
            if (mOnHistoryButtonClickedListener != null) {
            }
        }
    }
}
