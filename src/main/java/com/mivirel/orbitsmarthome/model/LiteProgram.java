/*
 * Models a lite-timer watering program whose schedule mixes even/odd, weekday and per-month
 * interval frequencies, and which carries twelve monthly watering budgets and twelve monthly
 * intervals. A program is built in one of three ways: empty with defaults, cloned from another
 * LiteProgram through copyProgram, or parsed from server JSON. When parsed from JSON, its run
 * times are matched to zones of the model's active timer, which must then be a LiteTimer. The
 * month arrays are copied on each get and set, and getWateringBudget and isWateringDay pick an
 * entry by the date's month.
 */
package com.mivirel.orbitsmarthome.model;

import android.support.annotation.NonNull;

import com.mivirel.orbitsmarthome.model.networking.Networker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A program with unique features (budget, interval, etc) for the lite timer
// You can think of this as a hybrid program; it is not EvenOddProgram, a WeekdaysProgram, or Interval Program
// It has opts for Even/Odd, Weekday, and interval frequencies for a program.
public class LiteProgram extends BaseProgram {

    /**
     * Casts each element to LiteProgram in order, and the first element of another type aborts
     * with IllegalArgumentException, so the caller gets either the whole list converted or
     * nothing. An empty input yields an empty list.
     */
    public static List<LiteProgram> convertToProgramList(final List<BaseProgram> programs) {
        List<LiteProgram> convertedList = new ArrayList<>();
        for (BaseProgram program : programs) {
            if (program instanceof LiteProgram) {
                convertedList.add((LiteProgram) program);
            } else {
                throw new IllegalArgumentException("Received a " + program.getClass().getSimpleName() +
                        ", not a " + LiteProgram.class.getSimpleName() + ".");
            }
        }

        return convertedList;
    }

    //----------------------------------------------------------------------------------------------
    //  Instance Variables
    //----------------------------------------------------------------------------------------------
    
    private int[] mWateringBudgets; // The array of monthly watering budgets for the program @ index 0 = JANUARY
    /**
     * Each entry is used as a divisor in isWateringDay, so a month's entry sets how many days
     * apart waterings fall when interval frequency is on.
     */
    private int[] mWateringIntervals; // The monthly watering intervals for the program @ index 0 = JANUARY

    //----------------------------------------------------------------------------------------------
    //  Constructors
    //----------------------------------------------------------------------------------------------

    // Empty constructor - default budgets and intervals
    public LiteProgram() {
        super();

        // Twelve slots, one per month; 100 is the default budget for every month and matches what
        // clear() restores.
        mWateringBudgets = new int[12];
        Arrays.fill(mWateringBudgets, 100);

        mWateringIntervals = new int[12];
        // An interval of 1 makes every day of the month a watering day in isWateringDay.
        Arrays.fill(mWateringIntervals, 1);
    }

    // Basic constructor - used to clone a program
    public LiteProgram(final BaseProgram baseProgram) {
        // No defaults are filled first here: both month arrays come only from the source, and
        // copyProgram throws UnsupportedOperationException unless the source is a LiteProgram.
        copyProgram(baseProgram);
    }

    public LiteProgram(final JSONObject liteProgramJSON) {
        // Calling this() first means any section missing from the JSON keeps the default budgets
        // and intervals; a null JSON yields a plain default program.
        this();
        if (liteProgramJSON != null) {
            // PROGRAM ATTRIBUTES
            setProgramId(liteProgramJSON.optString("id", ""));
            setDeviceId(liteProgramJSON.optString("device_id", ""));
            setName(liteProgramJSON.optString("name", ""));

            // MONTHLY BUDGET
            JSONArray arrBudgets = liteProgramJSON.optJSONArray("budgets");
            if (arrBudgets != null) {
                // Once a budgets array is present the defaults are discarded, and months missing
                // from it or given as -1 stay at 0. For example [80, 90] gives January 80,
                // February 90 and 0 for the other ten months.
                mWateringBudgets = new int[12];
                for (int i = 0; i < 12; i++) {
                    int budget = arrBudgets.optInt(i, -1);
                    if (budget != -1) {
                        mWateringBudgets[i] = arrBudgets.optInt(i);
                    }
                }
            }

            // FREQUENCY (custom parser)
            JSONObject frequencyResponse = liteProgramJSON.optJSONObject("frequency");
            if (frequencyResponse != null) {
                final String FREQ_TYPE = frequencyResponse.optString("type", "");

                // Only one frequency flag is enabled here; an unknown or empty type enables none
                // and leaves the inherited frequency settings as they are.
                switch(FREQ_TYPE) {
                    case "even":
                        setEvenEnabled(true);
                        break;

                    case "odd":
                        setOddEnabled(true);
                        break;

                    case "days": // array of weekday indices
                        setWeekdaysEnabled(true);
                        JSONArray arrDaysOfWeek = frequencyResponse.optJSONArray("days");
                        if (arrDaysOfWeek != null) {
                            boolean[] weekDays = getWeekdays();
                            for (int i = 0; i < arrDaysOfWeek.length(); i++) {
                                final int DAY_INDEX = arrDaysOfWeek.optInt(i, -1);
                                if (DAY_INDEX != -1) {
                                    // Each listed index is marked in the array from getWeekdays(),
                                    // so days [1, 3] mark positions 1 and 3; entries that are
                                    // missing or not numbers read as -1 and are skipped.
                                    weekDays[DAY_INDEX] = true;
                                }
                            }
                        }
                        break;

                    case "interval":
                        setIntervalEnabled(true);
                        JSONArray arrIntervals = frequencyResponse.optJSONArray("intervals");
                        if (arrIntervals != null) {
                            // Unlike budgets, months missing from the array keep the default of 1. An interval
                            // of 0 would make the modulo in isWateringDay divide by zero.
                            int[] intervals = new int[12];
                            Arrays.fill(intervals, 1);
                            for (int i = 0; i < 12; i++) {
                                int interval = arrIntervals.optInt(i, -1);
                                if (interval != -1) {
                                    intervals[i] = interval;
                                }
                            }
                            setWateringIntervals(intervals);
                        }
                        break;
                }
            }

            // STATION RUN TIMES
            try {
                // The active timer is cast to LiteTimer so zones can be looked up by station
                // number. If that cast or a lookup throws a RuntimeException, the catch below
                // skips the remaining run times, but start times are still parsed.
                LiteTimer liteTimer = (LiteTimer) Model.getInstance().getActiveTimer();
                JSONArray arrRunTimes = liteProgramJSON.optJSONArray("run_times");
                if (arrRunTimes != null) {
                    for (int i = 0; i < arrRunTimes.length(); i++) {
                        JSONObject objRunTime = arrRunTimes.optJSONObject(i);
                        if (objRunTime != null) {
                            // A missing station or duration defaults to 0, and an entry is added
                            // only when the timer has a zone for that station.
                            int station = objRunTime.optInt("station", 0);
                            int duration = objRunTime.optInt("run_time", 0);

                            Zone zone = liteTimer.getZone(station);
                            if (zone != null && station != -1) {
                                //noinspection ConstantConditions
                                addRunTime(new ZoneDurationItem(zone, duration));
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            // START TIMES (convert back to DateTime)
            JSONArray arrStartTimes = liteProgramJSON.optJSONArray("start_times");
            if (arrStartTimes != null) {
                for (int i = 0; i < arrStartTimes.length(); i++) {
                    // Each start time string goes through Networker.parseTime; entries it returns
                    // null for are dropped and the rest are added in array order.
                    DateTime startTime = Networker.parseTime(arrStartTimes.optString(i));
                    if (startTime != null) {
                        addStartTime(startTime);
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    //  Network Methods
    //----------------------------------------------------------------------------------------------

    @Override
    public JSONObject getJSON () {
        // The body wraps only the device id under "program", as in {"program": {"device_id":
        // ...}}; JSON errors are printed and the partly built object is still returned.
        JSONObject programJSON = new JSONObject();
        JSONObject program = new JSONObject();
        try {
            program.put("device_id", getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            programJSON.put("program", program);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return programJSON;
    }

    //----------------------------------------------------------------------------------------------
    //  Getters / Setters
    //----------------------------------------------------------------------------------------------

    public int[] getWateringBudgets() {
        // Returns a copy, so callers can edit the result without changing the program; the setters
        // likewise copy the caller's array.
        return Arrays.copyOf(mWateringBudgets, mWateringBudgets.length);
    }

    public void setWateringBudgets(final int[] budgets) {
        // Callers should pass 12 entries, one per month from January; getWateringBudget indexes by
        // month and would throw ArrayIndexOutOfBoundsException on a shorter array.
        mWateringBudgets = Arrays.copyOf(budgets, budgets.length);
    }

    public int[] getWateringIntervals() {
        return Arrays.copyOf(mWateringIntervals, mWateringIntervals.length);
    }

    public void setWateringIntervals(final int[] intervals) {
        // The same 12-entry rule applies, and entries should be nonzero since isWateringDay takes
        // the day modulo them.
        mWateringIntervals = Arrays.copyOf(intervals, intervals.length);
    }

    //----------------------------------------------------------------------------------------------
    //  Other Methods
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean isEnabled () {
        // Lite programs always report enabled, regardless of their frequency flags.
        return true;
    }

    @Override
    public void copyProgram(final BaseProgram baseProgram) {
        // Base fields are copied first, then the month arrays; a source array that is null leaves
        // this program's array unchanged. A non-LiteProgram source throws before anything is
        // copied.
        if (baseProgram instanceof LiteProgram) {
            super.copyProgram(baseProgram);

            LiteProgram liteProgram = (LiteProgram) baseProgram;
            if (liteProgram.mWateringBudgets != null) {
                mWateringBudgets = Arrays.copyOf(liteProgram.mWateringBudgets, liteProgram.mWateringBudgets.length);
            }

            if (liteProgram.mWateringIntervals != null) {
                mWateringIntervals = Arrays.copyOf(liteProgram.mWateringIntervals, liteProgram.mWateringIntervals.length);
            }
        } else {
            throw new UnsupportedOperationException("Should not be trying to copy a " + baseProgram.getClass().getSimpleName() +
                    " to a " + LiteProgram.this.getClass().getSimpleName() + ".");
        }
    }

    @Override
    public LiteProgram generateCopy () {
        // Goes through the cloning constructor, so the copy gets its own month arrays rather than
        // sharing them.
        return new LiteProgram(this);
    }

    @Override
    public void clear () {
        super.clear();

        // Clear out budget and intervals
        Arrays.fill(mWateringBudgets, 100);
        // Restores the same defaults the no-argument constructor sets, filling the existing arrays
        // in place.
        Arrays.fill(mWateringIntervals, 1);
    }

    @Override
    public DateTime getIntervalStart (DateTime date) {
        // Intervals restart each month: day 17 at 15:30 maps to day 1 of that month at 00:00,
        // matching the per-month reset in isWateringDay.
        return date.
                withDayOfMonth(1).
                withTimeAtStartOfDay();
    }

    @Override
    public int getWateringBudget (DateTime date) {
        // Joda months run 1 to 12, so March (3) reads index 2.
        return mWateringBudgets[date.getMonthOfYear() - 1]; // month of year is 1 indexed
    }

    @Override
    public int compareTo (@NonNull BaseProgram baseProgram) {
        return super.compareTo(baseProgram);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof LiteProgram)) return false;

        final LiteProgram that = (LiteProgram)o;

        // After the identity and type checks, base equality is required along with element-wise
        // equality of both month arrays.
        if (!super.equals(o)) return false;
        if (!Arrays.equals(mWateringBudgets, that.mWateringBudgets)) return false;
        if (!Arrays.equals(mWateringIntervals, that.mWateringIntervals)) return false;

        return true;
    }

    //----------------------------------------------------------------------------------------------
    //  Protected Methods
    //----------------------------------------------------------------------------------------------

    @Override
    boolean isWateringDay (DateTime date) {
        boolean isWateringDay;
        // Without interval frequency the base rules decide; with it, the day of month counts from
        // 0 and the pattern repeats within each month.
        if (!isIntervalEnabled()) {
            isWateringDay = super.isWateringDay(date);
        } else {
            int dayOfMonth = date.getDayOfMonth()-1;
            int wateringInterval = mWateringIntervals[date.getMonthOfYear() - 1]; // month of year is 1 indexed
            // Example: interval 3 gives 0 % 3, 3 % 3 and 6 % 3 equal to 0, so days 1, 4, 7 and so
            // on water. Counting restarts at day 1 of the next month, whatever the previous
            // month's last watering day was.
            isWateringDay = (dayOfMonth % wateringInterval) == 0;
        }

        return isWateringDay;
    }

    @Override
    public boolean getIsSmartProgram() {
        // Lite programs are always treated as smart programs.
        return true;
    }
}
