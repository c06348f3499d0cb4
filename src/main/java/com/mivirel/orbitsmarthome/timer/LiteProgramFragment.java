/*
 * Shows the active lite timer's first program as a fixed list of read-only rows: start times,
 * zones with durations, the watering schedule, the current month's watering budget, and a calendar
 * button. onCreateView checks the active timer first. When the first program's budget for this
 * month is zero, it shows a do-not-water message instead of the list. The adapter re-reads Model's
 * active timer on every count and bind rather than keeping its own copy. Calendar button clicks go
 * through this fragment's onClick to the host activity, which must implement
 * OnRedundantCalendarButtonClickedListener.
 */
package com.mivirel.orbitsmarthome.timer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.LiteProgram;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.ZoneDurationItem;
import com.mivirel.orbitsmarthome.shared.views.CellView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class LiteProgramFragment extends Fragment implements View.OnClickListener {
    /**
     * Joda pattern for the full month name, e.g. "March" in an English locale, shown as the
     * toolbar subtitle.
     */
    private static final String MONTH_FORMAT_STRING = "MMMM";

    /**
     * Host activity, set in onAttach and cleared in onDetach; onClick forwards to it.
     */
    private OnRedundantCalendarButtonClickedListener mOnRedundantCalendarButtonClickedListener;

    /**
     * The arguments bundle is empty; the fragment reads everything it shows from Model.
     */
    public static LiteProgramFragment newInstance() {
        Bundle args = new Bundle();
        LiteProgramFragment fragment = new LiteProgramFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails when the host does not implement the interface; the rethrown exception
        // names the host, so the cause shows at attach time rather than on the first click.
        try {
            mOnRedundantCalendarButtonClickedListener = (OnRedundantCalendarButtonClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRedundantCalendarButtonClickedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host so the fragment does not keep a detached activity alive.
        mOnRedundantCalendarButtonClickedListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lite_program, container, false);

        // Setup the toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.timer_devices_toolbar);
        toolbar.setNavigationIcon(R.drawable.header_timer_icon);
        toolbar.setTitle(R.string.title_program);
        toolbar.setSubtitle(DateTime.now().toString(MONTH_FORMAT_STRING, Locale.getDefault()));

        // Setup the recycler
        LiteTimer timer = Model.getInstance().getActiveTimer() instanceof LiteTimer ? (LiteTimer) Model.getInstance().getActiveTimer() : null;
        // timer is null when there is no active timer or it is not a LiteTimer; then no adapter is
        // set and the layout is returned as inflated.
        if (timer != null) {
            // If there are programs, let's double check that the budget is not 0 for the current month before setting
            // up the recycler.
            if (timer.getPrograms().size() > 0) {
                // Only the first program is read, since a lite timer is treated as having a single
                // program.
                LiteProgram program = (LiteProgram) timer.getPrograms().get(0);

                // A budget of 0 for the current month means no watering; the message replaces the
                // list, and the early return leaves the recycler without an adapter.
                if (program.getWateringBudget(DateTime.now()) == 0) {
                    // The lite timer's budget is 0 for the current month, do not water
                    TextView message = (TextView) view.findViewById(R.id.no_programs_text);
                    message.setVisibility(View.VISIBLE);
                    message.setText(R.string.welcome_message_do_not_water);

                    return view;
                }
            }

            // If we get here, then we are good to setup the recycler
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.lite_program_recycler);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // The fragment itself is the click listener, so the calendar button row reaches
            // onClick below.
            LiteProgramAdapter adapter = new LiteProgramAdapter(this);
            recyclerView.setAdapter(adapter);

            // getItemCount is 0 when the timer has no programs, and then the empty-state text
            // shows; otherwise it is hidden.
            view.findViewById(R.id.no_programs_text).setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Forwards the calendar button press; the listener is non-null only between onAttach and
        // onDetach.
        mOnRedundantCalendarButtonClickedListener.onRedundantCalendarButtonClicked();
    }

    /**
     * Fixed five-row adapter whose view type equals the row position, so each type constant below
     * is also the index of the row it draws.
     */
    private class LiteProgramAdapter extends RecyclerView.Adapter {
        private static final int START_TIMES_TYPE = 0;
        private static final int ZONES_TYPE = 1;
        private static final int INTERVAL_TYPE = 2;
        private static final int WATERING_BUDGE_TYPE = 3;
        private static final int BUTTON_VIEW_TYPE = 4;
        /**
         * Start time pattern, e.g. 14:05 formats as "2:05 PM" in an English locale.
         */
        private static final String DATE_FORMAT_STRING = "h:mm a";
        private View.OnClickListener mOnClickListener;

        private LiteProgramAdapter(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Start times and zones share one list layout, and interval and budget share another;
            // the button row gets its own layout plus the click listener.
            switch (viewType) {
                case START_TIMES_TYPE:
                    holder = new ProgramStartTimesViewHolder(inflater.inflate(R.layout.view_holder_lite_program_list_view, parent, false));
                    break;
                case ZONES_TYPE:
                    holder = new ProgramZonesViewHolder(inflater.inflate(R.layout.view_holder_lite_program_list_view, parent, false));
                    break;
                case INTERVAL_TYPE:
                    holder = new ProgramIntervalViewHolder(inflater.inflate(R.layout.view_holder_lite_program_interval, parent, false));
                    break;
                case WATERING_BUDGE_TYPE:
                    holder = new WateringBudgetViewHolder(inflater.inflate(R.layout.view_holder_lite_program_interval, parent, false));
                    break;
                case BUTTON_VIEW_TYPE:
                    View view = inflater.inflate(R.layout.view_holder_lite_program_calendar_button, parent, false);
                    holder = new CalendarButtonViewHolder(view, mOnClickListener);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Model is read again on every bind, so rows reflect the current active timer rather
            // than the one seen when the holder was created.
            if (Model.getInstance().hasActiveTimer()) {
                BaseTimer timer = Model.getInstance().getActiveTimer();

                // Since this is the lite timer, let's just take the first program.
                if (timer.getPrograms().size() > 0) {
                    LiteProgram program = (LiteProgram) Model.getInstance().getActiveTimer().getPrograms().get(0);
                    // BUTTON_VIEW_TYPE has no case here: its listener is set once when the holder
                    // is created, and there is no data to bind.
                    switch (getItemViewType(position)) {
                        case START_TIMES_TYPE:
                            List<String> startTimes = new ArrayList<>();
                            // Each start time is formatted to text before the holder sees it, so
                            // the holder deals only with strings.
                            for (DateTime time : program.getStartTimes()) {
                                startTimes.add(time.toString(DATE_FORMAT_STRING, Locale.getDefault()));
                            }

                            ((ProgramStartTimesViewHolder) holder).onBind(startTimes, getString(R.string.program_start_times));
                            break;
                        case ZONES_TYPE:
                            ((ProgramZonesViewHolder) holder).onBind(program.getZoneDurationItems(), getString(R.string.title_zones));
                            break;
                        case INTERVAL_TYPE:
                            ((ProgramIntervalViewHolder) holder).onBind(program);
                            break;
                        case WATERING_BUDGE_TYPE:
                            ((WateringBudgetViewHolder) holder).onBind(program);
                            break;
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            BaseTimer timer = Model.getInstance().getActiveTimer();

            // Five rows whenever the active timer has at least one program, none otherwise; a
            // timer with 1 or 3 programs gives 5 either way, since only the first program is
            // shown.
            return timer == null || timer.getPrograms().size() <= 0 ? 0 : 5;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is START_TIMES_TYPE, 1 is ZONES_TYPE and so on, up to 4 for
            // BUTTON_VIEW_TYPE.
            return position;
        }
    }

    private class ProgramStartTimesViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mStartTimesLayout;
        private TextView mHeaderText;

        private ProgramStartTimesViewHolder(View itemView) {
            super(itemView);
            mStartTimesLayout = (LinearLayout) itemView.findViewById(R.id.program_start_times_layout);
            mHeaderText = (TextView) itemView.findViewById(R.id.header_text_view);
        }

        private void onBind(List<String> startTimes, String headerText) {
            mHeaderText.setText(headerText);

            // Holders are recycled, so earlier rows are cleared first; without this a rebind would
            // append a second copy of the times.
            mStartTimesLayout.removeAllViews();
            for (String startTime : startTimes) {
                mStartTimesLayout.addView(getTextView(startTime));
            }
        }

        private View getTextView(String startTime) {
            // Inflated against the container for its layout params but not attached, so the
            // addView call in onBind does the attaching.
            TextView view = (TextView) LayoutInflater.from(itemView.getContext()).inflate(R.layout.start_time_and_zone_text_layout, mStartTimesLayout, false);
            view.setText(startTime);

            return view;
        }
    }

    private class ProgramZonesViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mZones;
        private TextView mHeaderText;

        private ProgramZonesViewHolder(View itemView) {
            super(itemView);
            // Uses the same container id as the start-times row because both holders inflate the
            // same layout.
            mZones = (LinearLayout) itemView.findViewById(R.id.program_start_times_layout);
            mHeaderText = (TextView) itemView.findViewById(R.id.header_text_view);
        }

        private void onBind(List<ZoneDurationItem> zoneDurationItems, String headerText) {
            mHeaderText.setText(headerText);

            // Cleared before rebuilding, for the same recycling reason as the start-times row.
            mZones.removeAllViews();
            for (ZoneDurationItem zoneDurationItem : zoneDurationItems) {
                // Builds one lite_program_zones row per item, showing the station number, the zone
                // name and the duration text.
                RelativeLayout durationLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.lite_program_zones, mZones, false);

                CellView cellView = (CellView) durationLayout.findViewById(R.id.zone_number_cell);
                cellView.setContentText(Integer.toString(zoneDurationItem.zone.getStation()));

                TextView zoneName = (TextView) durationLayout.findViewById(R.id.zone_name_text);
                zoneName.setText(zoneDurationItem.zone.getName());

                TextView zoneDurationText = (TextView) durationLayout.findViewById(R.id.zone_duration_text);
                // The duration is passed as the format argument of the string resource.
                zoneDurationText.setText(getString(R.string.program_lite_zone_duration, zoneDurationItem.duration));

                mZones.addView(durationLayout);
            }
        }
    }

    private class ProgramIntervalViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mWeekDaysLayout;
        private TextView mEvenOddIntervalLayout;

        private ProgramIntervalViewHolder(View itemView) {
            super(itemView);
            mWeekDaysLayout = (LinearLayout) itemView.findViewById(R.id.program_weekdays_cells);
            mEvenOddIntervalLayout = (TextView) itemView.findViewById(R.id.even_odd_interval_layout);

            // Weekday cells are display only, so toggling is turned off once, when the holder is
            // created.
            for (int i = 0; i < mWeekDaysLayout.getChildCount(); i++) {
                CellView cellView = (CellView) mWeekDaysLayout.getChildAt(i);
                cellView.setCanToggleState(false);
            }
        }

        private void onBind(LiteProgram program) {
            // Only one schedule kind is shown, checked in this order: weekdays, even days, odd
            // days, then the per-month interval.
            if (program.isWeekdaysEnabled()) {
                mWeekDaysLayout.setVisibility(View.VISIBLE);
                mEvenOddIntervalLayout.setVisibility(View.GONE);

                for (int i = 0; i < mWeekDaysLayout.getChildCount(); i++) {
                    CellView cellView = (CellView) mWeekDaysLayout.getChildAt(i);
                    // Child i reads getWeekdays()[i], so the array needs at least as many entries
                    // as there are cells.
                    cellView.setCellState(program.getWeekdays()[i] ? CellView.CellViewState.ACTIVE : CellView.CellViewState.INACTIVE);
                }
            } else if (program.isEvenEnabled()) {
                mWeekDaysLayout.setVisibility(View.GONE);
                mEvenOddIntervalLayout.setVisibility(View.VISIBLE);

                mEvenOddIntervalLayout.setText(getString(R.string.program_lite_even_days_enabled));
            } else if (program.isOddEnabled()) {
                mWeekDaysLayout.setVisibility(View.GONE);
                mEvenOddIntervalLayout.setVisibility(View.VISIBLE);

                mEvenOddIntervalLayout.setText(getString(R.string.program_lite_odd_days_enabled));
            } else { // interval enabled
                mWeekDaysLayout.setVisibility(View.GONE);
                mEvenOddIntervalLayout.setVisibility(View.VISIBLE);

                int[] intervals = program.getWateringIntervals();
                // Intervals are stored per month with January at index 0; in July getMonthOfYear()
                // is 7, so index 6 is read.
                int interval = intervals[DateTime.now().getMonthOfYear() - 1];

                // An interval of 1 gets its own every-day message; any other value, e.g. 3, is
                // filled into the interval string.
                if (interval == 1) { // every day is enabled
                    mEvenOddIntervalLayout.setText(getString(R.string.program_lite_every_day_interval_enabled));
                } else {
                    mEvenOddIntervalLayout.setText(getString(R.string.program_lite_interval_enabled, interval));
                }
            }
        }
    }

    /**
     * Reuses the interval layout to show the watering budget as text.
     */
    private class WateringBudgetViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mWeekDaysLayout;
        private TextView mEvenOddIntervalLayout;
        private TextView mHeaderText;

        private WateringBudgetViewHolder(View itemView) {
            super(itemView);
            mHeaderText = (TextView) itemView.findViewById(R.id.header_text_view);
            mWeekDaysLayout = (LinearLayout) itemView.findViewById(R.id.program_weekdays_cells);
            mEvenOddIntervalLayout = (TextView) itemView.findViewById(R.id.even_odd_interval_layout);
        }

        private void onBind(LiteProgram program) {
            mHeaderText.setText(R.string.program_watering_budget);

            // Hides the weekday cells so that only the text view shows, holding the budget percent
            // for the current month.
            mWeekDaysLayout.setVisibility(View.GONE);
            mEvenOddIntervalLayout.setText(getString(R.string.program_watering_budget_percent, program.getWateringBudget(DateTime.now())));
        }
    }

    private class CalendarButtonViewHolder extends RecyclerView.ViewHolder {
        private View mRedundantButton;

        /**
         * The listener is attached once here, since this row has no data to bind.
         */
        private CalendarButtonViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView);
            mRedundantButton = itemView.findViewById(R.id.calendar_button);
            mRedundantButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * Any activity hosting this fragment must implement this; onAttach enforces it.
     */
    public interface OnRedundantCalendarButtonClickedListener {
        void onRedundantCalendarButtonClicked();
    }
}
