/*
 * Represents one sprinkler timer program. It can be read from the server's JSON, written back as
 * JSON wrapped under "sprinkler_timer_program", copied, compared and tested for watering days.
 * Beside the schedule data held by BaseProgram, it keeps an enabled flag, a percentage budget,
 * interval settings, a smart flag and six letter slots, mapped to the letters a to f. The JSON
 * constructor and setActiveLetter set both the slots and the smart flag, and getJSON writes a
 * letter back only for slots a, b and c. Run times can be parsed only when the model already holds
 * a timer for the program's device id, because each station is resolved to one of that timer's
 * zones.
 */
package com.mivirel.orbitsmarthome.model;

import android.support.annotation.NonNull;

import com.mivirel.orbitsmarthome.model.networking.Networker;
import com.mivirel.orbitsmarthome.shared.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Program extends BaseProgram {
    /**
     * Indices into mActiveSlots for letters a, b and c. ACTIVE_NONE is index 3, which the letter
     * "d" maps to, and the letters "e" and "f" use the bare indices 4 and 5.
     */
    static final int ACTIVE_A = 0;
    static final int ACTIVE_B = 1;
    static final int ACTIVE_C = 2;
    static final int ACTIVE_NONE = 3;

    private boolean mEnabled;
    /**
     * Number of days between watering days for the "interval" frequency type. isWateringDay uses
     * it as a modulus and returns false for zero rather than dividing by it.
     */
    private int mInterval = 1;
    /**
     * Stored with the UTC wall-clock fields relabelled into the device's zone (see
     * setIntervalStart). It is null while the interval type is disabled, and isWateringDay then
     * treats no day as a watering day.
     */
    private DateTime mIntervalStart;
    /**
     * Percentage that scales the total runtime: 100 means full length and 50 means half.
     */
    private int mWateringBudget = 100;
    /**
     * One flag per letter a to f. setActive(i, true) and setActiveLetter leave at most one flag
     * set. This array is null until copyProgram allocates it when the copy constructor is used.
     */
    private boolean[] mActiveSlots;
    private boolean mIsSmartProgram;

    /**
     * Casts each element and fails with IllegalArgumentException on the first element that is not
     * a Program, so no partial list is returned. A null element fails on getClass with a
     * NullPointerException, because instanceof is false for null.
     */
    public static List<Program> convertToProgramList(List<BaseProgram> basePrograms) {
        ArrayList<Program> result = new ArrayList<>();
        for (BaseProgram program : basePrograms) {
            if (!(program instanceof Program)) {
                throw new IllegalArgumentException("Received a " + program.getClass().getSimpleName() +
                        ", not a " + Program.class.getSimpleName() + ".");
            }
            result.add((Program) program);
        }
        return result;
    }

    public Program() {
        mActiveSlots = new boolean[6];
    }

    /**
     * Skips the no-arg constructor, so the slot array exists only if copyProgram allocates it.
     * That happens when the source's slots are non-null. A source that is not a Program throws
     * UnsupportedOperationException.
     */
    public Program(BaseProgram copy) {
        copyProgram(copy);
    }

    public Program(JSONObject programJSON) {
        // Runs first so the slot array exists even when the JSON is null and the method returns at
        // once.
        this();
        if (programJSON == null) {
            return;
        }

        setProgramId(programJSON.optString("id", ""));
        setName(programJSON.optString("name", ""));
        setDeviceId(programJSON.optString("device_id", ""));
        setEnabled(programJSON.optBoolean("enabled", false));
        // optInt without a fallback yields 0 when "budget" is missing, unlike the field's default
        // of 100.
        setWateringBudget(programJSON.optInt("budget"));
        setIsSmartProgram(programJSON.optBoolean("is_smart_program"));

        JSONArray startTimes = programJSON.optJSONArray("start_times");
        if (startTimes != null) {
            for (int i = 0; i < startTimes.length(); i++) {
                String startTime = startTimes.optString(i);
                // Start times that Networker.parseTime cannot turn into a DateTime are dropped,
                // not stored.
                DateTime time = Networker.parseTime(startTime);
                if (time != null) {
                    addStartTime(time);
                }
            }
        }

        // Letters "d", "e" and "f" also force the smart flag on, overriding "is_smart_program"
        // read above. An unknown letter leaves every slot cleared.
        String programLetter = programJSON.optString("program", null);
        if (programLetter != null) {
            switch (programLetter) {
                case "a":
                    setActiveA(true);
                    break;
                case "b":
                    setActiveB(true);
                    break;
                case "c":
                    setActiveC(true);
                    break;
                case "d":
                    setActive(ACTIVE_NONE, true);
                    setIsSmartProgram(true);
                    break;
                case "e":
                    setActive(4, true);
                    setIsSmartProgram(true);
                    break;
                case "f":
                    setActive(5, true);
                    setIsSmartProgram(true);
                    break;
            }
        }

        // Run times are resolved against the zones of the timer this program belongs to.
        try {
            // Relies on the device id set earlier in this constructor. If the timer is null,
            // timer.getZone throws a NullPointerException. The catch below logs it and skips the
            // remaining run times, while frequency parsing still continues.
            BaseTimer timer = Model.getInstance().getTimerById(getDeviceId());
            JSONArray runArrayResponse = programJSON.optJSONArray("run_times");
            if (runArrayResponse != null) {
                for (int i = 0; i < runArrayResponse.length(); i++) {
                    JSONObject runResponse = runArrayResponse.optJSONObject(i);
                    if (runResponse != null) {
                        // A missing station defaults to 0. Entries whose station is -1, or that
                        // match no zone of the timer, are not added.
                        int station = runResponse.optInt("station", 0);
                        int duration = runResponse.optInt("run_time", 0);
                        Zone zone = timer.getZone(station);
                        if (zone != null && station != -1) {
                            ZoneDurationItem item = new ZoneDurationItem(zone, duration);
                            addRunTime(item);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        /**
         * Frequency parsing.
         */
        JSONObject frequencyResponse = programJSON.optJSONObject("frequency");
        if (frequencyResponse != null) {
            // Frequency type.
            String frequencyType = frequencyResponse.optString("type", "");

            // Each type is tested separately, but "type" is a single string, so at most one branch
            // runs.
            if (frequencyType.equals("days")) {
                setWeekdaysEnabled(true);
                JSONArray days = frequencyResponse.optJSONArray("days");
                if (days != null) {
                    // Day numbers index a seven-entry array, and non-integer entries read as -1
                    // and are skipped. For example, "days": [1, 3] sets weekdays[1] and
                    // weekdays[3].
                    boolean[] weekdays = new boolean[7];
                    for (int i = 0; i < days.length(); i++) {
                        int index = days.optInt(i, -1);
                        if (index != -1) {
                            weekdays[index] = true;
                        }
                    }

                    setWeekdays(weekdays);
                }
            }

            if (frequencyType.equals("even")) {
                setEvenEnabled(true);
            }

            if (frequencyType.equals("odd")) {
                setOddEnabled(true);
            }

            if (frequencyType.equals("interval")) {
                // Enabling the interval stamps today's local midnight as the start. It must run
                // before setIntervalStart, or the parsed start would be overwritten.
                setIntervalEnabled(true);
                setInterval(frequencyResponse.optInt("interval", 1));

                String intervalDate = frequencyResponse.optString("interval_start_time", null);
                if (intervalDate != null) {
                    // The string is parsed by Joda's ISO parser and then relabelled by
                    // setIntervalStart.
                    setIntervalStart(new DateTime(intervalDate));
                }
            }
        }
    }

    /**
     * Rejects anything that is not a Program with UnsupportedOperationException, before any field
     * is touched.
     */
    @Override
    public void copyProgram(BaseProgram copy) {
        if (!(copy instanceof Program)) {
          throw new UnsupportedOperationException("Should not be trying to copy a " +
                  copy.getClass().getSimpleName() + " to a " +
                  getClass().getSimpleName() + ".");
        }

        super.copyProgram(copy);
        Program copyProgram = (Program) copy;
        this.mEnabled = copyProgram.mEnabled;
        this.mWateringBudget = copyProgram.mWateringBudget;
        this.mInterval = copyProgram.mInterval;
        // Joda DateTime is immutable, so sharing the start instance between the two programs is
        // harmless.
        this.mIntervalStart = copyProgram.mIntervalStart;
        this.mIsSmartProgram = copyProgram.mIsSmartProgram;

        if (copyProgram.mActiveSlots != null) {
            if (this.mActiveSlots == null) {
                this.mActiveSlots = new boolean[6];
            }
            // Copies slot values into this program's own array instead of sharing the array. A
            // later setActive on either program therefore leaves the other unchanged.
            System.arraycopy(copyProgram.mActiveSlots, 0, this.mActiveSlots, 0, copyProgram.mActiveSlots.length);
        }
    }

    @Override
    public Program generateCopy() {
        return new Program(this);
    }

    /**
     * Builds the request body. Each put has its own try, so a JSONException on one key is logged
     * and only that key is lost.
     */
    @Override
    public JSONObject getJSON() {
        JSONObject programJSONHolder = new JSONObject();
        JSONObject programJSON = new JSONObject();

        try {
            programJSON.put("name", getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The day argument is ignored by getWateringBudget, so null is allowed here.
            programJSON.put("budget", getWateringBudget(null));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            programJSON.put("device_id", getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            programJSON.put("id", getProgramId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            programJSON.put("enabled", isEnabled());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
          // Only slots a, b and c produce a "program" key. A program whose slot is d, e or f, or
          // none, is sent without one.
          String letter = null;
          if (isActiveA()) {
              letter = "a";
          } else if (isActiveB()) {
              letter = "b";
          } else if (isActiveC()) {
              letter = "c";
          }

          if (letter != null) {
              programJSON.put("program", letter);
          }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray startTimes = new JSONArray();
        for (DateTime time : getStartTimes()) {
            // Start times are written as 24-hour wall-clock text, so 6:30 pm becomes "18:30".
            startTimes.put(time.toString("HH:mm"));
        }

        try {
            programJSON.put("start_times", startTimes);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All frequency fields are written whatever the type is. When getIntervalStart returns
        // null, put drops the "interval_start_time" key.
        JSONObject frequencyJSON = new JSONObject();
        try {
            frequencyJSON.put("type", getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            frequencyJSON.put("interval", getInterval());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            frequencyJSON.put("interval_start_time", getIntervalStart(null));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray weekdaysJSON = new JSONArray();
        boolean[] weekdays = getWeekdays();
        // Writes the indices of the true entries, the inverse of the constructor's parsing. For
        // example, true entries at 1 and 3 become [1,3].
        for (int i = 0; i < weekdays.length; i++) {
            if (weekdays[i]) {
                weekdaysJSON.put(i);
            }
        }
        try {
            frequencyJSON.put("days", weekdaysJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray runTimesArray = new JSONArray();
        // Sorts a copy by ascending station number, so the order of the program's own run-time
        // list is left unchanged.
        List<ZoneDurationItem> items = new ArrayList<>(getRunTimes());
        Collections.sort(items, new Comparator<ZoneDurationItem>() {
            @Override
            public int compare(ZoneDurationItem lhs, ZoneDurationItem rhs) {
                int lStation = lhs.zone.getStation();
                int rStation = rhs.zone.getStation();

                return lStation < rStation ?
                        -1 :
                        lStation == rStation ?
                                0 :
                                1;
            }
        });

        for (ZoneDurationItem runTime : items) {
            JSONObject runTimeJSON = new JSONObject();

            try {
                runTimeJSON.put("station", runTime.zone.getStation());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                runTimeJSON.put("run_time", runTime.duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            runTimesArray.put(runTimeJSON);
        }

        try {
            programJSON.put("run_times", runTimesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            programJSON.put("frequency", frequencyJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The server expects the program nested under this key, not at the top level.
            programJSONHolder.put("sprinkler_timer_program", programJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return programJSONHolder;
    }

    public void setIsSmartProgram(boolean smart) {
        this.mIsSmartProgram = smart;
    }

    @Override
    public boolean getIsSmartProgram() {
        return this.mIsSmartProgram;
    }

    public void setActiveA(boolean active) {
        setActive(ACTIVE_A, active);
    }

    public void setActiveB(boolean active) {
        setActive(ACTIVE_B, active);
    }

    public void setActiveC(boolean active) {
        setActive(ACTIVE_C, active);
    }

    /**
     * An index outside 0 to 5 sets nothing. Passed with active true, it still clears every slot.
     * Unlike setActiveLetter, this never changes the smart flag.
     */
    public void setActive(int activeIndex, boolean active) {
        if (activeIndex < 6 && activeIndex >= 0) {
            mActiveSlots[activeIndex] = active;
        }

        if (!active) {
            return;
        }

        // Ensure no other slots are being used except this one, if active.
        for (int i = 0; i < 6; i++) {
            if (activeIndex != i) {
                mActiveSlots[i] = false;
            }
        }
    }

    /**
     * Clears the smart flag and every slot first, so a null or unknown letter leaves the program
     * inactive and not smart.
     */
    public void setActiveLetter(String networkLetter) {
        mIsSmartProgram = false;
        Arrays.fill(mActiveSlots, false);

        if (networkLetter == null) {
            return;
        }

        switch (networkLetter) {
            case "a":
                mActiveSlots[ACTIVE_A] = true;
                break;
            case "b":
                mActiveSlots[ACTIVE_B] = true;
                break;
            case "c":
                mActiveSlots[ACTIVE_C] = true;
                break;
            case "d":
                mActiveSlots[ACTIVE_NONE] = true;
                mIsSmartProgram = true;
                break;
            case "e":
                mActiveSlots[4] = true;
                mIsSmartProgram = true;
                break;
            case "f":
                mActiveSlots[5] = true;
                mIsSmartProgram = true;
                break;
        }
    }

    /**
     * Returns the letter of the first set slot, in the order a to f, or null when no slot is set.
     */
    public String getActiveLetter() {
        return mActiveSlots[ACTIVE_A] ? "a" :
                mActiveSlots[ACTIVE_B] ? "b" :
                mActiveSlots[ACTIVE_C] ? "c" :
                mActiveSlots[ACTIVE_NONE] ? "d" :
                mActiveSlots[4] ? "e" :
                mActiveSlots[5] ? "f" :
                null;
    }

    public boolean isActive() {
        for (int i = 0; i < 6; i++) {
            if (mActiveSlots[i]) {
                return true;
            }
        }

        return false;
    }

    public boolean isActiveA() {
        return mActiveSlots[ACTIVE_A];
    }

    public boolean isActiveB() {
        return mActiveSlots[ACTIVE_B];
    }

    public boolean isActiveC() {
        return mActiveSlots[ACTIVE_C];
    }
    /**
     * The range check lets callers pass any index without risking an
     * ArrayIndexOutOfBoundsException.
     */
    boolean isActive(int activeIndex) {
        return activeIndex < 6 && activeIndex >= 0 && mActiveSlots[activeIndex];
    }

    public void setWateringBudget(int budget) {
        mWateringBudget = budget;
    }

    /**
     * The budget is the same for every day, and the day argument is not used.
     */
    @Override
    public int getWateringBudget(DateTime day) {
        return mWateringBudget;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Restores the interval, enabled, budget, slot and interval-start values to their field
     * defaults after the base class clears its own state.
     */
    @Override
    public void clear() {
        super.clear();

        mInterval = 1;
        mEnabled = false;
        mWateringBudget = 100;
        mActiveSlots = new boolean[6];
        mIntervalStart = null;
    }

    /**
     * Enabling sets the start to today's local midnight, and disabling clears it. Callers with a
     * known start must call setIntervalStart afterwards.
     */
    @Override
    public void setIntervalEnabled(boolean enabled) {
        super.setIntervalEnabled(enabled);

        mIntervalStart = enabled ? DateTime.now().withTimeAtStartOfDay() : null;
    }

    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int interval) {
        mInterval = interval;
    }

    /**
     * Keeps the UTC wall-clock fields but labels them with the device's default zone. For example,
     * 00:00 UTC is stored as 00:00 local, so day comparisons follow the UTC calendar date. A null
     * start throws a NullPointerException.
     */
    public void setIntervalStart(DateTime start) {
        mIntervalStart = start.withZone(DateTimeZone.UTC)
                .withZoneRetainFields(new DateTime().getZone());
    }

    /**
     * Reverses setIntervalStart by relabelling the stored fields as UTC, so 00:00 local reads back
     * as 00:00 UTC. The date argument is ignored.
     */
    @Override
    public DateTime getIntervalStart(DateTime date) {
        return mIntervalStart == null ?
                null :
                mIntervalStart.withZoneRetainFields(DateTimeZone.UTC);
    }

    /**
     * Orders by letter only when both programs are smart Programs. Every other pair falls back to
     * the base ordering.
     */
    @Override
    public int compareTo(@NonNull BaseProgram other) {
        if (!(other instanceof Program)) {
            return super.compareTo(other);
        }

        Program otherProgram = (Program) other;
        if (!mIsSmartProgram || !otherProgram.mIsSmartProgram) {
            return super.compareTo(other);
        }

        String letter = getActiveLetter();
        String otherLetter = otherProgram.getActiveLetter();

        // A program with an active letter sorts before one without. When both are null, they
        // compare as equal.
        if (letter != null && otherLetter == null) {
            return -1;
        } else if (letter == null && otherLetter != null) {
            return 1;
        } else if (letter == null) {
            return 0;
        }

        // Compares letters alphabetically, so a smart "d" sorts before "e", which sorts before
        // "f".
        return getActiveLetter().compareToIgnoreCase(otherLetter);
    }

    /**
     * Compares the base fields, interval, enabled flag, slots and budget. The interval start and
     * the smart flag are not part of equality.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Program)) {
            return false;
        }

        Program program = (Program) o;
        if (!super.equals(o) ||
                program.mInterval != mInterval ||
                program.mEnabled != mEnabled ||
                !equalsActiveSlot(program) ||
                program.mWateringBudget != mWateringBudget) {
            return false;
        }

        return true;
    }

    /**
     * Matches equals except that the enabled flag is not compared.
     */
    @Override
    public boolean equalsForTimer(BaseProgram other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof Program)) {
            return false;
        }

        Program program = (Program) other;
        if (!super.equalsForTimer(program) ||
                !equalsActiveSlot(program) ||
                program.mInterval != mInterval ||
                program.mWateringBudget != mWateringBudget) {
            return false;
        }

        return true;
    }

    /**
     * Walks this program's array length and indexes the other program's array with the same
     * positions, so both arrays are expected to hold six entries.
     */
    private boolean equalsActiveSlot(Program program) {
        for (int i = 0; i < mActiveSlots.length; i++) {
            if (program.mActiveSlots[i] != mActiveSlots[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * A smart program is never watered on a day before today, as given by
     * Utilities.getNowAsterisk. The interval type is decided here, and every other type is decided
     * by the base class.
     */
    @Override
    boolean isWateringDay(DateTime date) {
        // Smart programs never water on days that are already past.
        if (mIsSmartProgram && date.withTimeAtStartOfDay()
                .isBefore(Utilities.getNowAsterisk().withTimeAtStartOfDay())) {
            return false;
        }

        if (getType().equals("interval")) {
            if (mIntervalStart == null) {
                return false;
            }
            // Whole days from the start's midnight to the date's midnight. For example, with the
            // start on day 0 and mInterval 3, days 0, 3 and 6 water, while day 4 gives 4 % 3 = 1
            // and does not.
            int days = Math.abs(Days.daysBetween(mIntervalStart.withTimeAtStartOfDay(), date.withTimeAtStartOfDay()).getDays());
            // Dates before the start are rejected even though days is an absolute value. The
            // mInterval != 0 test short-circuits before the modulo, so an interval of 0 returns
            // false instead of throwing.
            return mIntervalStart != null &&
                    mInterval != 0 &&
                    !mIntervalStart.withTimeAtStartOfDay()
                            .isAfter(date.withTimeAtStartOfDay()) &&
                    (days % mInterval) == 0;
        }

        return super.isWateringDay(date);
    }

    /**
     * Walks the search interval one day at a time. The first day begins at the search start, which
     * may fall mid-day, and each later day begins at midnight. For every watering day, each sorted
     * start time is moved onto that date and turned into a budget-scaled run that is clipped to
     * the search range.
     */
    List<Interval> getSmartWateringIntervalsDuringInterval(Interval searchInterval) {
        // A fresh list of watering intervals for this search interval.
        List<Interval> smartIntervals = new ArrayList<>();

        DateTime start = searchInterval.getStart();
        List<DateTime> startTimes = getSortedStartTimes();

        DateTime nowAsterisk = Utilities.getNowAsterisk();

        while (searchInterval.contains(start.getMillis())) {
            if (isWateringDay(start)) {
                for (DateTime startTime : startTimes) {
                    // Only the date is replaced, so the start time keeps its own hour, minute and
                    // zone.
                    startTime = startTime.withDate(start.getYear(),
                            start.getMonthOfYear(),
                            start.getDayOfMonth());

                    // Skip start times before the searched moment or already in the past.
                    if (startTime.isBefore(start) ||
                            startTime.isBefore(nowAsterisk)) {
                        continue;
                    }

                    // Dividing by 100.0 keeps the fraction. For example, a total runtime of 30
                    // minutes at an 80 percent budget gives round(24.0) = 24, so a 06:00 start
                    // ends at 06:24.
                    int adjustedTotalRuntime = (int) Math.round(getTotalRuntime() * (getWateringBudget(start) / 100.0d));
                    DateTime endTime = startTime.plusMinutes(adjustedTotalRuntime);

                    // Cap the range based on what range is passed in;
                    long startTimeClamped = Math.max(searchInterval.getStartMillis(), startTime.getMillis());
                    // For example, with a search start of 06:10, the 06:00 to 06:24 run is clipped
                    // to 06:10 to 06:24. A run that ends at or before the search start is dropped
                    // by the check below.
                    long endTimeClamped = Math.min(searchInterval.getEndMillis(), endTime.getMillis());

                    // Add to the list of smartIntervals if this interval does anything at all.
                    if (endTimeClamped > startTimeClamped) {
                        smartIntervals.add(new Interval(startTimeClamped,
                                endTimeClamped));
                    }
                }
            }

            // Moves to the next midnight. Joda's contains excludes the interval's end, so the loop
            // stops once that midnight reaches or passes the end.
            start = start.plusDays(1).withTimeAtStartOfDay();
        }

        return smartIntervals;
    }

    public boolean hasSmartZone() {
        // Iterates a copy of the inherited zone list and returns true as soon as any zone reports
        // itself smart.
        List<ZoneDurationItem> durations = new ArrayList<>(mZones);
        for (ZoneDurationItem duration : durations) {
            if (duration.zone.isSmart()) {
                return true;
            }
        }

        return false;
    }
}
