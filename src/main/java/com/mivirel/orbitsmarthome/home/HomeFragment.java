/*
 * Builds the home screen for the active timer held by the Model singleton. For a lite timer it
 * shows a summary of the first program's schedule, budget and next watering. For other timers it
 * fills a paged message area with descriptions of upcoming runs, taken from the timer's stacked
 * programs over a 64-day window. The fragment registers with the Model in onCreate and unregisters
 * in onDestroy. A connect event or any program change rebuilds the message pages, while a
 * disconnect schedules a check four minutes later that shows a disconnected notice if the timer is
 * still offline. Also present are a running-program view with a progress indicator and stop and
 * skip buttons, and a rain-delay picker dialog that sends a delay in hours to the Model.
 */
package com.mivirel.orbitsmarthome.home;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.LiteProgram;
import com.mivirel.orbitsmarthome.model.LiteTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.model.Program;
import com.mivirel.orbitsmarthome.model.Timer;
import com.mivirel.orbitsmarthome.model.WeatherForecast;
import com.mivirel.orbitsmarthome.model.Zone;
import com.mivirel.orbitsmarthome.model.networking.StackedWateringRunTime;
import com.mivirel.orbitsmarthome.shared.Utilities;
import com.mivirel.orbitsmarthome.shared.dialogs.OrbitAlertDialogBuilder;
import com.mivirel.orbitsmarthome.shared.views.CellView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.Seconds;

/**
 * The fragment itself is the object registered as the Model's connection and program watcher and
 * as the rain-delay picker's value listener, so all three callbacks land on this instance and
 * share its fields.
 */
public class HomeFragment extends Fragment implements Model.DeviceConnectionChangedEventWatcher, NumberPicker.OnValueChangeListener,
        Model.ProgramChangedWatcher {

    /**
     * Joda pattern for the full weekday name in the default locale, for example "Tuesday".
     */
    private static final String DAY_OF_WEEK_DATE_FORMAT = "EEEE";
    /**
     * Twelve-hour clock with an AM/PM marker, for example 6:05 AM.
     */
    private static final String TIME_DATE_FORMAT = "h:mm a";
    /**
     * 1000 * 60 * 4 = 240000 ms, the wait between a disconnect event and the check that may show
     * the disconnected notice.
     */
    private static final int DISCONNECTED_TIMEOUT_MILLIS = 1000 * 60 * 4;

    /**
     * Created lazily by startDisconnectHandler and bound to the looper of the thread that first
     * calls it; the same instance is reused so earlier posts can be cancelled.
     */
    private Handler mDisconnectTimeoutHandler;
    /**
     * Holds the picker's last value, a day count from 3 to 32 that the OK button multiplies by 24;
     * -1 means no value was reported or the dialog was cancelled.
     */
    private int mCurrentRainDelayHours = -1;

    /**
     * Fires after the disconnect timeout and checks the connection again, so a reconnect within
     * the four minutes leaves the pages untouched.
     */
    private Runnable mDisconnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Reading the active timer or its connection state may throw a RuntimeException; that
            // case is treated as nothing to update.
            try {
                // A null view means the fragment's view is gone, and a zero timer count means
                // there is no timer to check.
                if (getView() == null || Model.getInstance().getTimerCount() <= 0) {
                    return;
                }
                if (Model.getInstance().getActiveTimer().isConnected()) {
                    return;
                }
            } catch (RuntimeException e) {
                return;
            }
            // The null checks let this run against a layout that has no pager, or a pager that has
            // no adapter yet, without failing.
            ViewPager messageViewPager = (ViewPager) getView().findViewById(R.id.home_next_watering_view_pager);
            if (messageViewPager != null) {
                NextWateringPagerAdapter pagerAdapter = (NextWateringPagerAdapter) messageViewPager.getAdapter();
                if (pagerAdapter != null) {
                    // Clearing first leaves the disconnected notice as the only page, replacing
                    // any watering descriptions.
                    pagerAdapter.clearWateringStrings();
                    pagerAdapter.addWateringString(getString(R.string.welcome_message_disconnected));
                }
            }
        }
    };

    /**
     * Factory that attaches an empty arguments bundle; nothing is passed in, because all state
     * comes from the Model singleton.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and removing in onDestroy keeps the Model from calling a destroyed
        // fragment; events can still arrive while no view exists, so each handler checks getView
        // first.
        Model.getInstance().addDeviceConnectionEventWatcher(this);
        Model.getInstance().addProgramChangedWatcher(this);
    }

    @Override
    public void onDestroy() {
        Model.getInstance().removeDeviceConnectionEventWatcher(this);
        Model.getInstance().removeProgramChangedWatcher(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        BaseTimer baseTimer;
        // If getActiveTimer throws, the method returns null and the fragment shows no view.
        try {
            baseTimer = Model.getInstance().getActiveTimer();
        } catch (RuntimeException e) {
            return view;
        }

        // No active timer or a full timer goes to the full message view, which adds nothing
        // when there is no timer because initMessageView needs one. A lite timer gets the lite
        // layout inside a RelativeLayout, so swapInMessageView has a ViewGroup root to replace.
        if (!(baseTimer instanceof LiteTimer)) {
            view = createMessageView(inflater, container);
        } else {
            View root = createLiteMessageView(inflater, container);
            RelativeLayout layout = new RelativeLayout(getActivity());
            view = layout;
            layout.addView(root);
        }

        return view;
    }

    /**
     * Asks the Model to load the forecast. On completion it ignores the success flag, reads
     * whatever forecast the active timer now holds, and shows the temperature and weather icon
     * only when a forecast exists.
     */
    private void loadWeather(String forecastId) {
        Model.getInstance().loadForecast(forecastId, new Model.ModelNetworkCallback() {
            @Override
            public void onNetworkRequestFinished(boolean success, @Nullable String message) {
                View root = getView();
                // The callback can arrive after the view is torn down or while the fragment is
                // hidden, so views are touched only when the root exists and the fragment is
                // attached and visible.
                if (root != null && !isDetached() && isVisible()) {
                    try {
                        WeatherForecast forecast = Model.getInstance().getActiveTimer().getForecast();

                        if (forecast != null) {
                            TextView currentTemperature = (TextView) root.findViewById(R.id.current_temperature);
                            currentTemperature.setVisibility(View.VISIBLE);
                            currentTemperature.setText(Utilities.getWeatherStringWithUnit(getContext(), forecast.getCurrentTemperature()));
                            ImageView currentWeather = (ImageView) root.findViewById(R.id.current_weather);
                            currentWeather.setVisibility(View.VISIBLE);
                            currentWeather.setImageResource(forecast.getCurrentWeatherDrawable());
                        }
                    } catch (RuntimeException e) {
                        // Errors while reading the forecast or binding views are only printed, and
                        // the weather views keep their previous state.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Clears the indicator's listener before the view is destroyed, so the indicator no longer
        // holds a callback into this fragment.
        View root = getView();
        if (root != null && root.findViewById(R.id.home_active_program_countdown) != null) {
            ((HomeProgramProgressIndicator) root.findViewById(R.id.home_active_program_countdown))
                    .setOnTimerUpdatedListener(null);
        }
        super.onDestroyView();
    }

    /**
     * With no timers it inflates a bare running layout. Otherwise it measures how many seconds the
     * current station has watered, and falls back to the message view when that exceeds the
     * program's total runtime. If not, it fills in the program cell, the zone and the countdown
     * indicator.
     */
    private View initRunningView(LayoutInflater inflater, ViewGroup container, Program program) {
        View root;

        if (Model.getInstance().getTimerCount() <= 0) {
            root = inflater.inflate(R.layout.fragment_home_running, container, false);
        } else {

            Timer timer = (Timer) Model.getInstance().getActiveTimer();

            int station = timer.getTimerStatus().getCurrentStation();
            // Both instants are re-tagged as UTC with withZoneRetainFields, which keeps their
            // field values, so the difference compares wall-clock readings. For example, a start
            // of 10:00 and a now of 10:05 give 300 s whatever zones they came from.
            DateTime nowAsterisk = DateTime.now();
            DateTime start = timer.getTimerStatus().getStartedWateringTime();
            int elapsedStationTime = 0;
            // Elapsed time stays 0 when no station is running or the start time is unknown.
            if (station > 0 && start != null) {
                try {
                    elapsedStationTime = Seconds.secondsBetween(
                            start.withZoneRetainFields(DateTimeZone.UTC),
                            nowAsterisk.withZoneRetainFields(DateTimeZone.UTC)).getSeconds();
                } catch (ArithmeticException e) {
                    Crashlytics.log(String.format("Timer start time (UTC): %s\nNow* (UTC): %s",
                            start.withZoneRetainFields(DateTimeZone.UTC),
                            nowAsterisk.withZoneRetainFields(DateTimeZone.UTC)));
                    Crashlytics.log("Users timer: " + timer.getId());
                    Crashlytics.logException(e);
                    root = createMessageView(inflater, container);
                    return root;
                }
            }


            // Total runtime is in minutes, so it is multiplied by 60. For example, a runtime of 30
            // gives 1800 s, and an elapsed 1900 s with station 2 active falls back to the message
            // view.
            if (elapsedStationTime > (program.getTotalRuntime() * 60) && station > 0) {
                root = createMessageView(inflater, container);
            } else {
                root = inflater.inflate(R.layout.fragment_home_running, container, false);

                String programName = program.getName();
                ((TextView) root.findViewById(R.id.home_active_program_name)).setText(programName != null
                        && programName.length() != 0 ? program.getName() : getString(R.string.device_status_manual));

                CellView cell = (CellView) root.findViewById(R.id.home_active_program_cell);
                String programId = program.getProgramId();
                // The cell is chosen in a fixed order: run mode 1 shows the manual icon; then
                // program slots 0, 1 and 2 map to A, B and C; then a smart program; then the
                // manual icon as a fallback.
                if (timer.getTimerStatus().getRunMode() == 1) {
                    cell.setContentDrawable(ContextCompat.getDrawable(getContext(), R.drawable.manual_program_icon));
                    cell.setContentBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));
                } else if (timer.getActiveProgram(0) != null
                        && programId.equals(timer.getActiveProgram(0).getProgramId())) {
                    cell.setContentText(getString(R.string.program_a));
                    cell.setContentBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.green_button_background));
                } else if (timer.getActiveProgram(1) != null
                        && programId.equals(timer.getActiveProgram(1).getProgramId())) {
                    cell.setContentText(getString(R.string.program_b));
                    cell.setContentBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.red_button_background));
                } else if (timer.getActiveProgram(2) != null
                        && programId.equals(timer.getActiveProgram(2).getProgramId())) {
                    cell.setContentText(getString(R.string.program_c));
                    cell.setContentBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.yellow_button_background));
                } else if (program.getIsSmartProgram()) {
                    cell.setContentText("");
                    cell.setContentBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.smart_bulb_off));
                    cell.setContentBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_background));
                } else {
                    cell.setContentDrawable(ContextCompat.getDrawable(getContext(), R.drawable.manual_program_icon));
                    cell.setContentBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));
                }

                String name = "";
                // No zone for the station leaves the name empty, which also covers station -1.
                if (timer.getZone(station) != null) {
                    name = timer.getZone(station).getName();
                }
                ((TextView) root.findViewById(R.id.home_active_program_zone_name)).setText(name);

                CellView stationView = (CellView) root.findViewById(R.id.home_active_program_zone_cell);
                // INVISIBLE rather than GONE hides the station cell but keeps its space in the
                // layout.
                if (station == -1) {
                    stationView.setVisibility(View.INVISIBLE);
                } else {
                    stationView.setVisibility(View.VISIBLE);
                    stationView.setContentText(String.valueOf(station));
                }

                HomeProgramProgressIndicator programProgress = (HomeProgramProgressIndicator) root.findViewById(R.id.home_active_program_countdown);
                // The budget is divided by 100 to turn a percentage into a fraction, so 80 becomes
                // 0.8f.
                programProgress.addZoneItems(program.getRunTimes(),
                        program.getWateringBudget(null) / 100.0f);
                // The indicator is seeded with elapsed time only while a station runs; a start
                // time after now gives a negative value, and the seeding is skipped.
                if (station > 0 && elapsedStationTime >= 0) {
                    programProgress.setCurrentStation(station, elapsedStationTime);
                }
                // A null zone means the indicator has no zone left, and the message view replaces
                // the running view. A zone with station 1 or higher updates the zone name, the
                // remaining-time label and the station cell.
                programProgress.setOnTimerUpdatedListener(new HomeProgramProgressIndicator.OnTimerUpdatedListener() {
                    @Override
                    public void onTimerUpdated(final Zone zone) {
                        View root = getView();
                        if (root != null && root.findViewById(R.id.home_active_program_zone_name) != null) {
                            if (zone == null) {
                                if (getActivity() != null && !isDetached()) {
                                    // The swap is posted to the UI thread, so the view change
                                    // happens there whichever thread calls the listener.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            swapInMessageView();
                                        }
                                    });
                                }
                            } else if (zone.getStation() >= 1 && Model.getInstance().getTimerCount() > 0) {
                                // The remaining-time text comes from the timer's status, not from
                                // the zone passed in.
                                String timeLeftLabel = ((Timer) Model.getInstance().getActiveTimer())
                                        .getTimerStatus().getCurrentStationTimeLeft(getActivity());


                                ((TextView) root.findViewById(R.id.home_active_program_zone_name)).setText(zone.getName());
                                ((TextView) root.findViewById(R.id.home_active_program_zone_number)).setText(timeLeftLabel);

                                CellView stationView = (CellView) root.findViewById(R.id.home_active_program_zone_cell);
                                if (zone.getStation() == -1) {
                                    stationView.setVisibility(View.INVISIBLE);
                                } else {
                                    stationView.setVisibility(View.VISIBLE);
                                    stationView.setContentText(String.valueOf(zone.getStation()));
                                }
                            }
                        }
                    }
                });

                // Starts the indicator after a layout pass, looked up through the activity. The
                // listener is never removed, so run is also called on each later layout pass.
                programProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (getActivity() != null && !isDetached()) {
                            HomeProgramProgressIndicator programProgress = (HomeProgramProgressIndicator) getActivity().findViewById(R.id.home_active_program_countdown);
                            if (programProgress != null) {
                                programProgress.run();
                            }
                        }
                    }
                });

                root.findViewById(R.id.home_running_stop).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both buttons only forward to the Model; the screen changes when the
                        // indicator or Model events report the result.
                        Model.getInstance().stopWatering();
                    }
                });

                root.findViewById(R.id.home_running_skip).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Model.getInstance().skipCurrentZone();
                    }
                });
            }
        }
        return root;
    }

    /**
     * Hides the full layout's controls, pager and indicator. It shows the no-programs message when
     * there is no lite timer, no zone or no program. Otherwise it describes only the first
     * program.
     */
    private View createLiteMessageView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_home_message, container, false);
        root.findViewById(R.id.home_controls_container).setVisibility(View.GONE);
        root.findViewById(R.id.next_watering_circle_indicator).setVisibility(View.GONE);
        root.findViewById(R.id.home_next_watering_view_pager).setVisibility(View.GONE);

        LiteTimer timer = Model.getInstance().getActiveTimer() instanceof LiteTimer ? (LiteTimer) Model.getInstance().getActiveTimer() : null;

        if (timer == null || timer.getZones().size() == 0 || timer.getPrograms() == null || timer.getPrograms().size() <= 0) {
            root.findViewById(R.id.no_programs_message).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.lite_home_message_layout).setVisibility(View.VISIBLE);

            LiteProgram program = (LiteProgram) timer.getPrograms().get(0);

            // A zero budget for the current date shows the do-not-water text instead of the three
            // summary lines.
            if (program.getWateringBudget(DateTime.now()) == 0) {
                TextView message = (TextView) root.findViewById(R.id.next_estimated_watering_text);
                message.setVisibility(View.VISIBLE);
                message.setText(R.string.welcome_message_do_not_water);
            } else {
                root.findViewById(R.id.lite_home_message_layout).setVisibility(View.VISIBLE);

                ((TextView) root.findViewById(R.id.lite_home_message_interval_text)).setText(getLiteIntervalString(program));
                ((TextView) root.findViewById(R.id.lite_home_message_budget_text)).setText(getLiteBudgetString(program));
                ((TextView) root.findViewById(R.id.lite_home_message_next_watering)).setText(getLiteNextWateringString(timer));
            }
        }


        return root;
    }

    /**
     * Describes the schedule in priority order: interval mode, then weekdays, then odd or even
     * days. The result is wrapped in the shared interval sentence.
     */
    private String getLiteIntervalString(LiteProgram program) {
        String message;

        if (program.isIntervalEnabled()) {
            // Intervals are kept per month and indexed from zero, so March (month 3) reads index
            // 2; a value of 1 uses the single-day wording.
            int interval = program.getWateringIntervals()[DateTime.now().getMonthOfYear() - 1];

            if (interval == 1) {
                message = getString(R.string.lite_welcome_message_interval_single_day);
            } else {
                message = getString(R.string.lite_welcome_message_interval_multiple_days, interval);
            }
        } else if (program.isWeekdaysEnabled()) {
            boolean[] weekdays = program.getWeekdays();

            message = "";
            String separator = getString(R.string.lite_welcome_message_list_separator);

            // Weekday index i is passed as i + 1 to the day-name lookup, and each selected day is
            // followed by the separator.
            for (int i = 0; i < weekdays.length; i++) {
                if (weekdays[i]) {
                    message += getString(Utilities.getWholeDayResourceFromInt(i + 1)) + separator;
                }
            }

            // Removes the last two characters, which strips a trailing two-character separator.
            // For example, "Monday, Wednesday, " becomes "Monday, Wednesday".
            message = message.substring(0, message.length() - 2);
        } else {
            // With neither interval nor weekdays enabled, the program runs on odd or on even days.
            if (program.isOddEnabled()) {
                message = getString(R.string.lite_welcome_message_interval_odd);
            } else {
                message = getString(R.string.lite_welcome_message_interval_even);
            }
        }
        return getString(R.string.lite_welcome_message_interval, message);
    }

    private String getLiteBudgetString(LiteProgram program) {
        return getString(R.string.lite_welcome_message_budget, program.getWateringBudget(DateTime.now()));
    }

    /**
     * Searches from now to the start of the day 64 days ahead, and treats the first stacked entry
     * as the next watering; an empty result gives the no-next-watering text.
     */
    private String getLiteNextWateringString(LiteTimer timer) {
        List<StackedWateringRunTime> stackedPrograms = timer.getStackedPrograms(new Interval(DateTime.now(),
                DateTime.now().plusDays(64).withTimeAtStartOfDay()));

        String string;
        if (stackedPrograms.size() <= 0) {
            string = getString(R.string.lite_welcome_message_no_next_watering);
        } else {
            StackedWateringRunTime stackedWateringRunTime = stackedPrograms.get(0);

            DateTime startTime = stackedWateringRunTime.getStartTime();
            string = getString(R.string.lite_welcome_message_next_watering_text,
                    startTime.toString(DAY_OF_WEEK_DATE_FORMAT, Locale.getDefault()),
                    startTime.toString(TIME_DATE_FORMAT, Locale.getDefault()));
        }

        return string;
    }

    /**
     * Inflates the full message layout and fills its pages for the current timer.
     */
    private View createMessageView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_home_message, container, false);
        initMessageView(root);
        return root;
    }

    /**
     * Each call sets a new adapter on the pager, so repeated calls from connection or program
     * events replace the pages rather than adding to them. Nothing is filled in when there is no
     * active timer or no root.
     */
    private void initMessageView(View root) {
        if (Model.getInstance().getActiveTimer() != null && root != null) {
            BaseTimer baseTimer = Model.getInstance().getActiveTimer();

            CircleIndicator indicator = (CircleIndicator) root.findViewById(R.id.next_watering_circle_indicator);

            ViewPager messageViewPager = (ViewPager) root.findViewById(R.id.home_next_watering_view_pager);

            NextWateringPagerAdapter pagerAdapter = new NextWateringPagerAdapter();
            if (messageViewPager != null) {
                messageViewPager.setAdapter(pagerAdapter);
                if (indicator != null) {
                    indicator.setViewPager(messageViewPager);
                    // The indicator watches the adapter's data set, so its dots follow pages added
                    // later, such as the disconnected notice.
                    pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());
                }
            }

            // The delay is 0 here, so the search starts at the timer's current time and
            // addRainDelay passes each string through unchanged.
            float hoursRainDelay = 0;

            DateTime nowAsterisk = Utilities.getTimerNowAsterisk(baseTimer);

            Interval searchInterval = new Interval(nowAsterisk.plusMillis((int) (hoursRainDelay * 60 * 60 * 1000)).getMillis(),
                    nowAsterisk.plusDays(64).withTimeAtStartOfDay().getMillis());

            List<StackedWateringRunTime> stackedPrograms = baseTimer.getStackedPrograms(searchInterval);

            // With no upcoming runs, a single no-programs page is shown.
            if (stackedPrograms.size() == 0) {
                String wateringDays = getString(R.string.welcome_message_no_programs);
                addRainDelay(pagerAdapter, wateringDays, hoursRainDelay);
            } else {
                // The cutoff is the last second of the first run's day. Runs up to it get pages,
                // and the first run after it ends the loop, so only runs on the earliest watering
                // day are listed.
                DateTime currentWateringDay = stackedPrograms.get(0).getStartTime().withTime(23, 59, 59, 0);

                for (StackedWateringRunTime stackedWateringRunTime : stackedPrograms) {

                    if (!stackedWateringRunTime.getStartTime().isAfter(currentWateringDay)) {
                        String nextRunName = stackedWateringRunTime.getProgram().getName();
                        Interval nextInterval = stackedWateringRunTime.getRunInterval();

                        int hour = nextInterval.getStart().hourOfDay().get();
                        String nextStartDay = nextInterval.getStart().toString(DAY_OF_WEEK_DATE_FORMAT, Locale.getDefault());
                        String nextStartTime = nextInterval.getStart().toString(TIME_DATE_FORMAT, Locale.getDefault());

                        String nextTimeOfDay;
                        // The hour picks the period wording: 7 gives morning, 14 gives afternoon,
                        // and 20 or later gives night.
                        if (hour < 12) {
                            nextTimeOfDay = getString(R.string.home_morning);
                        } else if (hour < 20) {
                            nextTimeOfDay = getString(R.string.home_afternoon);
                        } else {
                            nextTimeOfDay = getString(R.string.home_night);
                        }


                        // Runs within the next week are described by day and time; later ones by a day count
                        if (nextInterval.getStart().minusDays(7).isBefore(nowAsterisk)) {
                            // Only the day of the month is compared. For example, with today the
                            // 5th, a run on the 6th reads "tomorrow", and today or tomorrow drops
                            // the time-of-day word.
                            int startDay = nextInterval.getStart().getDayOfMonth();
                            if (startDay == nowAsterisk.getDayOfMonth()) {
                                nextStartDay = getString(R.string.welcome_message_today);
                                nextTimeOfDay = "";
                            } else if (startDay == nowAsterisk.plusDays(1).getDayOfMonth()) {
                                nextStartDay = getString(R.string.welcome_message_tomorrow);
                                nextTimeOfDay = "";
                            }

                            String wateringDays = getString(R.string.welcome_message, nextRunName, nextStartTime, nextStartDay, nextTimeOfDay);
                            addRainDelay(pagerAdapter, wateringDays, hoursRainDelay);
                            continue;
                        }

                        // Whole days are counted, then one is added. For example, a run 9.5 days
                        // ahead gives 9, which becomes 10.
                        int days = Days.daysBetween(nowAsterisk, nextInterval.getStart()).getDays();

                        String wateringDays = getString(R.string.welcome_message_days, days + 1);
                        addRainDelay(pagerAdapter, wateringDays, hoursRainDelay);
                        // Returns after the first run more than a week out, so it becomes the only
                        // remaining page.
                        return;
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Prefixes the watering text according to the delay. Over 48 hours it shows days rounded up
     * (50 h gives 3); over 1 hour it shows hours rounded up (25.5 gives 26); above 0 up to 1 hour
     * it uses the single-hour wording; otherwise the text is added as-is.
     */
    private void addRainDelay(NextWateringPagerAdapter pagerAdapter, String wateringDays, float hoursRainDelay) {
        if (hoursRainDelay > 48) {
            pagerAdapter.addWateringString(getString(R.string.welcome_message_rain_delay_days_preface, (int) Math.ceil(hoursRainDelay / 24.0f), wateringDays));
        } else if (hoursRainDelay > 1) {
            pagerAdapter.addWateringString(getString(R.string.welcome_message_rain_delay_hours_preface, (int) Math.ceil(hoursRainDelay), wateringDays));
        } else if (hoursRainDelay > 0) {
            pagerAdapter.addWateringString(getString(R.string.welcome_message_rain_delay_hour_preface, wateringDays));
        } else {
            pagerAdapter.addWateringString(wateringDays);
        }
    }

    private void swapInMessageView() {
        // The cast needs a ViewGroup root: the RelativeLayout wrapper for lite timers, or the
        // inflated layout's root otherwise.
        ViewGroup root = (ViewGroup) getView();
        if (root != null && getActivity() != null) {
            // Old children are removed first, so the message view replaces the running view rather
            // than stacking under it.
            root.removeAllViews();
            root.addView(createMessageView(LayoutInflater.from(getActivity()), root));
        }
    }

    /**
     * Flips the stop and skip buttons against the three rain-delay buttons, but only when the
     * controls container is in the current layout.
     */
    private void rainDelayClicked() {
        if (getView() == null) {
            return;
        }

        View root = getView();

        View stop = root.findViewById(R.id.home_running_stop);
        View skip = root.findViewById(R.id.home_running_skip);
        View delay24 = root.findViewById(R.id.home_rain_delay_24);
        View delay48 = root.findViewById(R.id.home_rain_delay_48);
        View delay72 = root.findViewById(R.id.home_rain_delay_more);

        View container = root.findViewById(R.id.home_controls_container);
        if (container != null) {
            swapVisibilityIfNotNull(stop);
            swapVisibilityIfNotNull(skip);
            swapVisibilityIfNotNull(delay24);
            swapVisibilityIfNotNull(delay48);
            swapVisibilityIfNotNull(delay72);
        }
    }

    private void swapVisibilityIfNotNull(View v) {
        if (v != null) {
            // VISIBLE becomes GONE and anything else becomes VISIBLE, so an INVISIBLE view also
            // ends up shown.
            v.setVisibility(v.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    private void rainDelayPlusClicked() {
        OrbitAlertDialogBuilder builder = new OrbitAlertDialogBuilder(getActivity(), "home", "input", "rain_delay");
        // The picker ranges from 3 to 32 days, each shown through the day format, and reports
        // changes to onValueChange on this fragment.
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return getString(R.string.rain_delay_day_format, value);
            }
        });
        picker.setMinValue(3);
        picker.setMaxValue(32);
        picker.setOnValueChangedListener(this);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Step the picker once through its hidden method so the formatted value is shown
        try {
            Method method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(picker, true);
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e1) {
            // If the reflective call fails, the failure is only printed and the dialog is still
            // built and shown.
            e1.printStackTrace();
        }
        builder.setContentView(picker);
        builder.setTitleId(R.string.rain_delay);

        builder.addButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel resets the stored value, so a later OK with no new pick sends nothing.
                mCurrentRainDelayHours = -1;
            }
        });

        builder.addButton(R.string.okay, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored day count becomes hours; for example, 5 days sends 120 hours.
                if (mCurrentRainDelayHours != -1) {
                    rainDelayClicked(mCurrentRainDelayHours * 24);
                }
            }
        });

        builder.show();
    }

    /**
     * The hour count is always sent to the Model, including 0. The toast and the button toggle
     * happen only for a positive delay.
     */
    private void rainDelayClicked(int hours) {
        Model.getInstance().sendRainDelay(hours);
        if (hours > 0) {
            Toast.makeText(getActivity(), getString(R.string.rain_delay_toast, hours), Toast.LENGTH_LONG).show();
            rainDelayClicked();
        }
    }

    @Override
    public void onDeviceConnectionChangedEvent(boolean connected, String deviceId) {
        BaseTimer timer = Model.getInstance().getActiveTimer();
        // Events for other devices are ignored; deviceId is dereferenced, so it must be non-null.
        if (getView() != null && timer != null && deviceId.equals(timer.getId())) {
            View root = getView();
            ImageView connectedIcon = (ImageView) root.findViewById(R.id.timer_connected_icon);
            connectedIcon.setVisibility(View.VISIBLE);
            // A connect rebuilds the message pages. A disconnect only swaps the icon and schedules
            // the four-minute check.
            if (connected) {
                connectedIcon.setImageResource(R.drawable.connected_icon);
                initMessageView(root);
            } else {
                connectedIcon.setImageResource(R.drawable.disconnected_icon);
                startDisconnectHandler(DISCONNECTED_TIMEOUT_MILLIS);
            }
            connectedIcon.invalidate();
        }
    }

    private void startDisconnectHandler(int delay) {
        if (mDisconnectTimeoutHandler == null) {
            mDisconnectTimeoutHandler = new Handler();
        }

        // Any pending check is removed before posting, so repeated disconnects restart the
        // countdown instead of queuing several checks.
        mDisconnectTimeoutHandler.removeCallbacks(mDisconnectTimeoutRunnable);
        mDisconnectTimeoutHandler.postDelayed(mDisconnectTimeoutRunnable, delay);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The value is a day count from the picker, stored until OK or Cancel is pressed.
        mCurrentRainDelayHours = newVal;
    }

    @Override
    public void onProgramChanged(Program program, int lifecycleClientData, int index) {
        // Any program change rebuilds the message pages whatever program, client data or index is
        // reported.
        View root = getView();
        if (root != null) {
            initMessageView(root);
        }
    }
}
