package com.mivirel.orbitsmarthome.model;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Interval;
import org.json.JSONObject;

/**
 * A wrapper object for a set of names, a device id, a set of run times, a set of watering days and a set of start times
 * This represents a single program
 */
public abstract class BaseProgram implements Comparable<BaseProgram>{
    private String mName = "";
    private String mDeviceId = "";
    List<ZoneDurationItem> mZones = new ArrayList<>();
    private boolean[] mWeekdays = new boolean[7];
    private List<DateTime> mStartTimes = new ArrayList<>();
    private List<DateTime> mRestrictedEndTimes = new ArrayList<>();
    private List<DateTime> mRestrictedStartTimes = new ArrayList<>();
    private String mProgramId = UUID.randomUUID().toString();
    private boolean mOddEnabled = false;
    private boolean mEvenEnabled = false;
    private boolean mWeekdaysEnabled = false;
    private boolean mIntervalEnabled = false;
    private boolean mWateringRestrictionsEnabled = false;


    BaseProgram() {
        // no-op
    }

    /**
     * Takes data from a given BaseProgram {@code copy} and populates this object
     * @param copy A BaseProgram (if null or this object, nothing will happen)
     */
    @CallSuper
    public void copyProgram(BaseProgram copy) {
        if (this == copy) {
            // nothing to do, same object
            return;
        }
        if (copy == null) {
            return;
        }

        // deep copy of zones
        List<ZoneDurationItem> zones = new ArrayList<>(copy.getRunTimes().size());
        // Each Zone is rebuilt so edits to this program's zones do not reach the source program.
        for (ZoneDurationItem oldZoneDurationItem : copy.getRunTimes()) {
            ZoneDurationItem newZoneDurationItem = new ZoneDurationItem(
                    new Zone(oldZoneDurationItem.zone), oldZoneDurationItem.duration);
            zones.add(newZoneDurationItem);
        }
        mZones = zones;

        // deep copy of start times
        List<DateTime> startTimes = new ArrayList<>(copy.getStartTimes().size());
        for (DateTime oldStart : copy.getStartTimes()) {
            DateTime newStart = new DateTime(oldStart);
            startTimes.add(newStart);
        }
        mStartTimes = startTimes;
        // Only the lists are new; the restricted DateTime entries are shared, which Joda's
        // immutable DateTime allows.
        mRestrictedEndTimes = new ArrayList<>(copy.mRestrictedEndTimes);
        mRestrictedStartTimes = new ArrayList<>(copy.mRestrictedStartTimes);

        mName = copy.mName;
        mDeviceId = copy.mDeviceId;
        // The program id is copied too, so the copy identifies as the same program.
        mProgramId = copy.mProgramId;
        mOddEnabled = copy.mOddEnabled;
        mEvenEnabled = copy.mEvenEnabled;
        mWeekdaysEnabled = copy.mWeekdaysEnabled;
        mIntervalEnabled = copy.mIntervalEnabled;
        // Copied to the source array's own length, which may differ from 7 if setWeekdays was
        // given another size.
        mWeekdays = Arrays.copyOf(copy.mWeekdays, copy.mWeekdays.length); // cloned booleans
        mWateringRestrictionsEnabled = copy.mWateringRestrictionsEnabled;
    }

    /**
     * Set the name for the program
     *
     * @param name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the name of the program
     */
    public String getName() {
        return mName;
    }

    /**
     * @return If watering restrictions are enabled for the program
     */
    public boolean isWateringRestrictionsEnabled() {
        return mWateringRestrictionsEnabled;
    }

    /**
     * Sets if watering restrictions are enabled for the program
     * @param enabled
     */
    public void setWateringRestrictionsEnabled(boolean enabled) {
        mWateringRestrictionsEnabled = enabled;
    }
    /**
     * @return If the program runs on certain weekdays
     */
    public boolean isWeekdaysEnabled() {
        return mWeekdaysEnabled;
    }

    /**
     * Sets if the program runs on certain weekdays
     * @param enabled
     */
    public void setWeekdaysEnabled(boolean enabled) {
        mWeekdaysEnabled = enabled;
    }

    /**
     * @return The weekdays the program runs on
     */
    public boolean[] getWeekdays() {
        // Returns the internal array, so callers writing to it change the program directly.
        return mWeekdays;
    }

    /**
     * Set the weekdays the program will watering on
     * @param weekdays
     *      Expects a boolean array of size 7.
     *      [0] = Sunday, [1] = Monday, [2] = Tuesday, [3] = Wednesday, [4] = Thursday, [5] = Friday, [6] = Saturday
     */
    public void setWeekdays(boolean[] weekdays) {
        // The given array is kept by reference, so later writes by the caller change this
        // program's weekdays.
        this.mWeekdays = weekdays;
    }

    /**
     * @return if the program runs on even days
     */
    public boolean isEvenEnabled() {
        return mEvenEnabled;
    }

    /**
     * Sets if the program runs on even days
     * @param enabled
     */
    public void setEvenEnabled(boolean enabled) {
        mEvenEnabled = enabled;
    }

    /**
     * @return if the program runs on odd days
     */
    public boolean isOddEnabled() {
        return mOddEnabled;
    }

    /**
     * Sets if the program runs on odd days
     * @param enabled
     */
    public void setOddEnabled(boolean enabled) {
        mOddEnabled = enabled;
    }

    /**
     * @return True if the interval is enabled
     */
    public boolean isIntervalEnabled() {
        return mIntervalEnabled;
    }

    /**
     * Sets if the program watering interval is enabled
     * @param enabled
     */
    @CallSuper
    public void setIntervalEnabled(boolean enabled) {
        mIntervalEnabled = enabled;
    }

    /**
     * Set the program id
     * @param id
     */
    public void setProgramId(String id) {
        mProgramId = id;
    }

    /**
     * @return the program id
     */
    public String getProgramId() {
        return mProgramId;
    }

    /**
     * Set the device id of the program
     * @param id
     */
    public void setDeviceId(String id) {
        mDeviceId = id;
    }

    /**
     * @return the device id for the program
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * @return Which program type was set (odd, even, interval, weekdays), null if none is set
     */
    public String getType() {
        // Checks run in a fixed priority: days, then interval, then even, then odd; if several
        // flags are set only the first wins.
        return isWeekdaysEnabled() ? "days" :
                isIntervalEnabled() ? "interval" :
                isEvenEnabled() ? "even" :
                isOddEnabled() ? "odd" : null;
    }

    /**
     * @return a copy of the list of runTimes
     */
    public List<ZoneDurationItem> getRunTimes() {
        // Only the list is new; the ZoneDurationItem objects are shared, so changing an item's
        // duration changes this program.
        return new ArrayList<>(mZones);
    }

    /**
     * @param zonePosition the station of the zone to find
     * @return the item for the zone, null if the zone isn't in the program
     */
    public ZoneDurationItem getRunTime(int zonePosition) {
        for (ZoneDurationItem item : mZones) {
            if (item.zone.getStation() == zonePosition) {
                return item;
            }
        }

        return null;
    }

    /**
     * Gets the ZoneDurationItem from the list at the position
     * @param position the index of the item to retrieve
     * @return the ZoneDurationItem at the position
     */
    public ZoneDurationItem getZoneDurationItem(int position) {
        return mZones.get(position);
    }

    /**
     * @return a list of the items in the program (a copy of the internal list)
     */
    public List<ZoneDurationItem> getZoneDurationItems() { return new ArrayList<>(mZones); }

    /**
     * Add a new ZoneDurationItem to the run times
     * The internal ZoneDurationItem's Zone and Duration will be set by reference
     * but the ZoneDurationItem wrapper object will be new
     * @param newZone - The new ZoneDurationItem to be added to the list of run times
     * @return True when the run time was added, or false if a the station already existed in the run times
     */
    public boolean addRunTime(ZoneDurationItem newZone) {
        // Station numbers are unique within a program; a second item for an existing station is
        // rejected.
        if (newZone == null ||
                newZone.zone == null ||
                containsZone(newZone.zone.getStation())) {
            // passed in data (ZoneDurationItem or ZoneDurationItem's zone is null) or zone was already added
            return false;
        }

        // A new wrapper is stored but the Zone is shared with the caller's item.
        ZoneDurationItem newZoneDurationItem = new ZoneDurationItem(newZone.zone, newZone.duration);

        mZones.add(newZoneDurationItem);

        return true;
    }

    /**
     * Add a list of zones
     * @param zones
     * @return True if all zones had been added
     */
    public boolean addRunTimes(List<ZoneDurationItem> zones) {
        boolean success = true;
        for (ZoneDurationItem item : zones) {
            // Every item is tried even after a failure, so valid items are still added.
            if (!addRunTime(item)) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Remove the specific run time at the given position,
     * if the position is out of bounds nothing will happen
     *
     * @param index
     *          The index
     */
    public void removeRunTime(int index) {
        if (index < 0 || index >= mZones.size()) {
            // nothing to remove, bad index
            return;
        }
        mZones.remove(index);
    }

    /**
     * Removes an item identified by the given station.
     *
     * @param zoneStation   The zone identifier
     * @return True if the item was removed
     */
    public boolean removeZoneStation(int zoneStation) {
        for (int i = 0; i < mZones.size(); i++) {
            if (mZones.get(i).zone.getStation() == zoneStation) {
                mZones.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Clear the name, device id, program types, run times, weekdays and start times
     * and assign a new program id
     */
    public void clear() {
        // Restricted start and end times are not reset here.
        mName = "";
        mDeviceId = "";
        mOddEnabled = false;
        mEvenEnabled = false;
        mWeekdaysEnabled = false;
        mIntervalEnabled = false;
        mZones = new ArrayList<>();
        mWeekdays = new boolean[7];
        mStartTimes = new ArrayList<>();
        mWateringRestrictionsEnabled = false;
        mProgramId = UUID.randomUUID().toString();
    }

    /**
     * Clear the run times list
     */
    public void clearRunTimes() {
        mZones.clear();
    }

    /**
     * @param zone
     *          The zone to check for
     * @return True if the zone provided belongs to this program
     */
    public boolean containsZone(Zone zone) {
        // A null zone throws here rather than returning false.
        return containsZone(zone.getStation());
    }

    /**
     * @param zoneStation The zone station (it's ID / location on the device) to check for
     * @return True if the zone belonged to this program
     */
    public boolean containsZone(int zoneStation) {
        for (ZoneDurationItem zone : mZones) {
            if (zone.zone.getStation() == zoneStation) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update the run time for the given station number
     * @param station - The station number
     * @param runtimeInMinutes - The new run time, in minutes
     */
    public void updateRunTime(int station, int runtimeInMinutes) {
        // Only the first item with this station changes; an unknown station is silently ignored.
        for (ZoneDurationItem zone : mZones) {
            if (zone.zone.getStation() == station) {
                zone.duration = runtimeInMinutes;
                break;
            }
        }
    }

    /**
     * Adds additional run time to the run time of the given station number
     * If the given station number is not in the list of run times, nothing will happen
     * @param station - The station number
     * @param runtimeInMinutes - The additional run time, in minutes
     */
    public void addToZoneRunTime(int station, int runtimeInMinutes) {
        for (ZoneDurationItem zone : mZones) {
            if (zone.zone.getStation() == station) {
                // Adds in place to the shared item, so any list copy holding the same item sees
                // the new duration.
                zone.duration += runtimeInMinutes;
                break;
            }
        }
    }

    /**
     * Sets the runtime at the given index
     * @param index
     *          The index of the runtime to update
     * @param item
     *          The replace ZoneDurationItem
     */
    private void setRunTime(int index, ZoneDurationItem item) {
        if (index >= mZones.size() || index < 0) {
            // index out of range
            return;
        }
        // Replaces the stored wrapper so later edits to the caller's item do not change this
        // program.
        mZones.set(index, new ZoneDurationItem(item.zone, item.duration));
    }

    /**
     * Sets the runtime at the index where the provided zones station matches a zone station of the internal zones
     * @param item
     *          A ZoneDurationItem to update (if null, nothing will happen)
     */
    public void setRunTime(ZoneDurationItem item) {
        if (item == null) {
            // bad input
            return;
        }
        // Assumes the item's zone is non-null; only the item itself is null-checked.
        int zonePosition = item.zone.getStation();
        int mZonesSize = mZones.size();
        for (int i = 0; i < mZonesSize; i++) {
            ZoneDurationItem zoneItem = mZones.get(i);
            if (zoneItem.zone.getStation() == zonePosition) {
                setRunTime(i, item);
                return;
            }
        }
    }

    /**
     * @return The total runtime of all items in the list
     */
    public int getTotalRuntime() {
        // Sums durations, which the other methods treat as minutes, not seconds.
        int seconds = 0;
        for (ZoneDurationItem zone : mZones) {
            seconds += zone.duration;
        }
        return seconds;
    }

    /**
     * Determines if a program only runs the specified station.
     *
     * @param station
     *      The station to check if the program only runs for
     * @return True if the program only runs the station, false if the program runs more than just the station
     */
    public boolean isStationOnlyRuntime(int station) {
        // True only for exactly one zone; an empty program returns false.
        return mZones != null && mZones.size() == 1 && mZones.get(0).zone.getStation() == station;
    }

    /**
     * @return A copy of the internal start times list
     */
    public List<DateTime> getStartTimes() {
        return new ArrayList<>(mStartTimes);
    }

    /**
     * Adds a start time and maintains order
     * @param startTime A non-null DateTime
     * @return The number of start times below the place where the start time was inserted.
     *         Returns -1 if the start time was added to the end
     */
    public int addStartTime(@NonNull DateTime startTime) {
        int startTimesSize = mStartTimes.size();
        int extraCount = -1;
        for (int i = 0; i < startTimesSize; i++) {
            // Compare the time of day of other start time's DateTime with this (ignores the date)
            DateTime otherStartTime = mStartTimes.get(i);
            // The existing time is moved onto the new time's date so only time of day is compared,
            // since stored times may carry different dates.
            DateTime filteredStartTime = otherStartTime.withDate(
                    startTime.getYear(), startTime.getMonthOfYear(), startTime.getDayOfMonth());
            // An equal time of day is not before, so a duplicate time is placed after the existing
            // ones and insertion order among equals is kept.
            if (startTime.isBefore(filteredStartTime)) {
                // add to before other object
                mStartTimes.add(i, startTime);
                // Counts the entries that now sit after the new one; e.g. inserting at index 1
                // into three times returns 3 - 1 = 2.
                extraCount = startTimesSize - i;
                break;
            }
        }

        // -1 also covers an empty list, where the time is appended as the only entry.
        if (extraCount == -1) {
            // if didn't get added before, then added on the end
            mStartTimes.add(startTime);
        }
        return extraCount;
    }

    /** Add a list of start times to the program
     *
     * @param newStartTimes
     *      The non-null list of start times to add
     *
     * @return False if any start time was added to the end
     */
    public boolean addStartTimes(List<DateTime> newStartTimes) {
        boolean ret = true;
        for (DateTime dt : newStartTimes) {
            // An empty list leaves ret true.
            if (addStartTime(dt) == -1) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Remove the start time at the given position
     * @param index - The index of the start time to remove
     * @return True if removed
     */
    public boolean removeStartTime(int index) {
        if (index < mStartTimes.size() && index >= 0) {
            mStartTimes.remove(index);
            return true;
        }
        return false;
    }

    /**
     * Remove all the start times
     */
    public void clearStartTimes() {
        mStartTimes.clear();
    }

    /**
     * Set the given startTime at the given index and sort it into the correct position if it was removed
     * @param index
     *          The index of the start time to set
     * @param newStartTime
     *          The new start time (will override the old start time)
     * @return The old index minus the new index, or
     *          0 if it was added to the end or the index is out of bounds
     */
    public int setStartTime(int index, DateTime newStartTime) {
        if (index < mStartTimes.size() && index >= 0) {
            // The old entry is removed first so the replacement is compared against the other
            // times only and the list stays ordered by time of day.
            mStartTimes.remove(index);
            int mTimesSize = mStartTimes.size();
            for (int i = 0; i < mTimesSize; i++) {
                DateTime otherStartTime = mStartTimes.get(i);
                DateTime filteredStartTime = otherStartTime.withDate(
                        newStartTime.getYear(), newStartTime.getMonthOfYear(), newStartTime.getDayOfMonth());
                if (newStartTime.isBefore(filteredStartTime)) {
                    // add to before other object
                    mStartTimes.add(i, newStartTime);
                    // e.g. moving index 3 to slot 1 returns 2; a positive result means it moved
                    // earlier in the list.
                    return index - i;
                }
            }
            // if didn't get added before, then add to end
            mStartTimes.add(newStartTime);
            // Appending at the end also returns 0, as does an invalid index, so 0 cannot tell
            // these apart.
            return 0;
        }
        // invalid index
        return 0;
    }

    /**
     *
     * @return The number of restricted watering restriction daily times (both the start and end time must exist to count)
     */
    public int getRestrictedTimesCount() {
        // Start and end lists can differ in length while a pair is being built; only indexes
        // present in both count as complete restrictions.
        return Math.min(mRestrictedEndTimes.size(), mRestrictedStartTimes.size());
    }

    /**
     * Adds a restricted start time
     * @param startTime The start time or null if no start time
     */
    public void addRestrictedStartTime(DateTime startTime) {
        // Null is stored as a placeholder so this start lines up by index with its end time.
        mRestrictedStartTimes.add(startTime == null ? null : new DateTime(startTime));
    }

    /**
     * Sets the restricted start time for the provided index.
     * If the start time is null and the end time is also null, then both will be removed from this watering restriction
     * If the index is too big, then nothing will happen
     * @param index The index of the start time to change
     * @param startTime The new start time
     */
    public void setRestrictedStartTime(int index, DateTime startTime) {
        if (index >= mRestrictedStartTimes.size() || index < 0) {
            // not in the right range
            return;
        }
        mRestrictedStartTimes.set(index, startTime == null ? null : new DateTime(startTime));
        // Once both halves of a restriction are null the pair is removed, which shifts later
        // restriction indexes down by one.
        if (startTime == null && index < mRestrictedEndTimes.size() && mRestrictedEndTimes.get(index) == null) {
            mRestrictedEndTimes.remove(index);
            mRestrictedStartTimes.remove(index);
        }
    }

    /**
     * @param index The index of the watering restriction to get
     * @return The start time of the watering restriction or null if it isn't set yet
     */
    public DateTime getRestrictedStartTime(int index) {
        if (index >= mRestrictedStartTimes.size() || index < 0) {
            // not in the right range
            return null;
        }
        return mRestrictedStartTimes.get(index);
    }

    public int getRestrictedStartTimeCount() {
        return mRestrictedStartTimes.size();
    }

    public int getRestrictedEndTimeCount() {
        return mRestrictedEndTimes.size();
    }

    /**
     * Sets the restricted end time for the provided index.
     * If the end time is null and the start time is also null, then both will be removed from this watering restriction
     * If the index is too big, then nothing will happen
     * @param index
     *          The index of the end time to change
     * @param endTime
     *          The new end time
     */
    public void setRestrictedEndTime(int index, DateTime endTime) {
        if (index >= mRestrictedEndTimes.size() || index < 0) {
            // not in the right range
            return;
        }
        mRestrictedEndTimes.set(index, endTime == null ? null : new DateTime(endTime));
        // Mirrors setRestrictedStartTime: a slot with both times null is dropped from both lists
        // together to keep start and end indexes aligned.
        if (endTime == null && index < mRestrictedStartTimes.size() && mRestrictedStartTimes.get(index) == null) {
            mRestrictedEndTimes.remove(index);
            mRestrictedStartTimes.remove(index);
        }
    }

    /**
     * Adds a new end time
     * @param endTime The new end time, or null to add no end time
     */
    public void addRestrictedEndTime(DateTime endTime) {
        mRestrictedEndTimes.add(endTime == null ? null : new DateTime(endTime));
    }

    /**
     * returns the end time of an indexed watering restriction
     * if index is too big, null will be returned
     * the end time may also be null if no end time has been set
     * @param index The index of the watering restriction
     * @return The end time of the indexed watering restriction or null
     */
    public DateTime getRestrictedEndTime(int index) {
        if (index >= mRestrictedEndTimes.size() || index < 0) {
            // not in the right range
            return null;
        }
        return mRestrictedEndTimes.get(index);
    }

    /**
     * @return Generates a deep copy of the program object
     */
    public abstract BaseProgram generateCopy();

    /**
     * @return the start of the watering interval for the given date
     */
    public abstract DateTime getIntervalStart(DateTime current);

    /**
     * @return a JSON representation of the program
     */
    public abstract JSONObject getJSON();

    /**
     *
     * @param date
     *          The date to check if the program runs on
     * @return True if the program runs on this date
     *      Note: This returns false if the program is disabled
     */
    boolean isWateringDay(DateTime date) {
        if (isEnabled()) {
            // getType returns null when no type flag is set, and switching on a null String throws
            // a NullPointerException, so an enabled program needs one type set.
            switch (getType()) {
                case "even":
                    return date.getDayOfMonth() % 2 == 0;
                case "odd":
                    // Day of month ranges 1..31, so 31 counts as odd and 29 and 31 are both
                    // watering days in a row at month end.
                    return date.getDayOfMonth() % 2 == 1;
                case "days":
                    switch (date.getDayOfWeek()) {
                        case DateTimeConstants.SUNDAY:
                            return getWeekdays()[0];
                        case DateTimeConstants.MONDAY:
                            return getWeekdays()[1];
                        case DateTimeConstants.TUESDAY:
                            return getWeekdays()[2];
                        case DateTimeConstants.WEDNESDAY:
                            return getWeekdays()[3];
                        case DateTimeConstants.THURSDAY:
                            return getWeekdays()[4];
                        case DateTimeConstants.FRIDAY:
                            return getWeekdays()[5];
                        case DateTimeConstants.SATURDAY:
                            return getWeekdays()[6];
                    }
                    // Reached only if getDayOfWeek falls outside Joda's 1..7 constants, which it
                    // does not; the method then returns false.
                    break;
                case "interval":
                    // Interval programs compute watering days from a start date held by
                    // subclasses, so this base check refuses them rather than guessing.
                    throw new UnsupportedOperationException(
                            getClass().getSimpleName() +
                                    " does not report watering days for interval watering. Subclasses must handle interval watering.");
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * @param current The date to determine the watering percent budget for
     * @return The percent the system will run (0-100)
     */
    public abstract int getWateringBudget(DateTime current);

    /**
     * A program will return a list of 0 intervals if no water intervals can be contained within
     * a given interval
     *
     * @param searchInterval The Interval to search in
     * @return A list of Interval objects representing the intervals during a given searchInterval,
     * or an empty list of no interval exists
     */
    List<Interval> getWateringIntervalsDuringInterval(Interval searchInterval) {
        List<Interval> intervals = new ArrayList<>();
        // one Interval per day and start time

        DateTime intervalStart = searchInterval.getStart();
        // Days are stepped by adding one day to the search start, keeping its time of day, until
        // the stepped instant leaves the interval; a search shorter than one day checks only its
        // first day.
        DateTime loopDate = intervalStart;
        // go through each day in the interval
        while (searchInterval.contains(loopDate.getMillis())){
            // is this a watering day
            if(isWateringDay(loopDate)){
                // go through each starttime of that day
                for(DateTime startTime : getStartTimes()){
                    // calculate interval time based on watering budget
                    int wateringPercentage = getWateringBudget(loopDate);
                    // A zero budget means no watering for this start time, so no zero-length
                    // interval is emitted.
                    if (wateringPercentage == 0) {
                        continue;
                    }

                    // the start time is not necessarily on loopDate, so use loopDate with timeOfDay of startTime to set the correct date
                    startTime = startTime.withDate(loopDate.getYear(), loopDate.getMonthOfYear(), loopDate.getDayOfMonth());

                    // Scales the summed zone durations by the budget percent and rounds; e.g.
                    // total 25 at 70% gives round(17.5) = 18 minutes, which is then added as
                    // minutes to the start time.
                    long totalRuntime = Math.round(this.getTotalRuntime() * (wateringPercentage / 100.0));
                    DateTime endTime = startTime.plusMinutes((int)totalRuntime);
                    // if endtime is after intervalStart, than the interval must be added
                    long clampedIntervalStartMillis = Math.max(searchInterval.getStartMillis(), startTime.getMillis());
                    if(endTime.getMillis() > clampedIntervalStartMillis){
                        // but not if loop day after startTime
                        if(loopDate.isAfter(startTime)) {
                            continue;
                        }

                        // The end is not clipped to the search end here, so a returned interval
                        // may extend past searchInterval.
                        Interval interval = new Interval(clampedIntervalStartMillis,
                                endTime.getMillis());
                        intervals.add(interval);
                    }

                }
            }
            // next day
            loopDate = loopDate.plusDays(1);
        }
        return intervals;
    }

    /**
     * Does not consider watering restrictions, but does consider overriding start times and
     * budget changes
     *
     * @param searchInterval The Interval to search in
     * @return An Interval that is what the program runs within the interval, or null if the program doesn't
     * run during the specified searchInterval
     */
    public Interval getNextWateringIntervalDuringInterval(Interval searchInterval) {
        // With no zones the total runtime is zero, so no window could have positive length.
        if(mZones.size() == 0){
            // no runtimes
            return null;
        }

        DateTime currentDay = searchInterval.getStart();
        List<DateTime> startTimes = getSortedStartTimes();
        while(searchInterval.contains(currentDay.getMillis())){
            // is this a watering day
            if(!isWateringDay(currentDay)){
                // After the first day the cursor snaps to midnight, so every start time of later
                // days counts as not before currentDay.
                currentDay = currentDay.plusDays(1).withTimeAtStartOfDay();
                continue;
            }

            // got through each start time
            for(DateTime startTime : startTimes){
                // have the right date
                startTime = startTime.withDate(currentDay.getYear(), currentDay.getMonthOfYear(), currentDay.getDayOfMonth());
                // is a soon time
                if(!startTime.isBefore(currentDay)){
                    // Same budget scaling as in getWateringIntervalsDuringInterval; a zero budget
                    // yields an empty window that the length check below rejects.
                    long totalRuntime = Math.round(this.getTotalRuntime() * (getWateringBudget(currentDay) / 100.0));
                    DateTime endTime = startTime.plusMinutes((int)totalRuntime);
                    // clamp to the interval
                    long clampedIntervalStartMillis = Math.max(searchInterval.getStartMillis(), startTime.getMillis());
                    long clampedIntervalEndMillis = Math.min(searchInterval.getEndMillis(),
                            endTime.getMillis());
                    // make sure it's non-zero length
                    if(clampedIntervalEndMillis > clampedIntervalStartMillis){
                        // Start times are walked in time-of-day order, so the first non-empty
                        // clipped window is the earliest one in the search.
                        return new Interval(clampedIntervalStartMillis,
                                clampedIntervalEndMillis);
                    }
                }
            }

            // use the next day
            currentDay = currentDay.plusDays(1).withTimeAtStartOfDay();
        }
        return null;
    }

    /**
     * Returns a list of start times that are ordered correctly from the beginning of the day
     * @return A list of the program's start times sorted by timeOfDay
     */
    List<DateTime> getSortedStartTimes(){
        List<DateTime> startTimes = new ArrayList<>();
        for(DateTime startTime : getStartTimes()){
            boolean added = false;
            for(int i=0; i<startTimes.size(); i++){
                DateTime record = startTimes.get(i);
                // check if this program start time proceeds the record that has been found
                if(record.getMillisOfDay() > startTime.getMillisOfDay()){
                    startTimes.add(i, startTime);
                    added = true;
                    break;
                }
            }
            // if it is the last one, than just add it to the end
            if(!added){
                startTimes.add(startTime);
            }
        }
        return startTimes;
    }

    /**
     * @return True if the program is a smart program
     */
    public abstract boolean getIsSmartProgram();

    /**
     * @return True if the program is enabled
     */
    public abstract boolean isEnabled();

    @Override
    public int compareTo(@NonNull BaseProgram other) {
        int ret;
        // Null names sort after all others, and empty names after non-empty ones; ties fall back
        // to the program id so distinct programs with equal names keep a stable order.
        if (mName == null && other.mName == null) {
            ret = mProgramId.compareToIgnoreCase(other.mProgramId);
        }
        else if (mName == null) {
            ret = 1;
        }
        else if (other.getName() == null) {
            ret = -1;
        } else if (mName.length() == 0 && other.mName.length() > 0) {
            ret = 1;
        } else if (other.mName.length() == 0 && mName.length() > 0) {
            ret = -1;
        } else {
            // Names are compared case-insensitively here, while equals compares them
            // case-sensitively, so compareTo can return non-zero for equal programs only through
            // the id.
            ret = mName.compareToIgnoreCase(other.mName);
            if (ret == 0) {
                ret = mProgramId.compareToIgnoreCase(other.mProgramId);
            }
        }
        return ret;
    }

    /**
     *
     * @param obj Can be of any type
     * @return True if both operands are equivalent (as much data as possible)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof BaseProgram)) { return false; }
        BaseProgram program = (BaseProgram)obj;
        // Null-aware name comparison; two null names count as equal.
        if ((program.mName == null && mName != null) || (program.mName != null && mName == null)
                || (program.mName != null && !program.mName.equals(mName))) {
            return false;
        }
        if ((program.mDeviceId == null && mDeviceId != null) || (program.mDeviceId != null && mDeviceId == null)
                || (program.mDeviceId != null && !program.mDeviceId.equals(mDeviceId))) {
            return false;
        }

        // Restricted start and end times and the program id are not compared, so two programs with
        // different ids can be equal.
        if (!equalsWeekdays(program) ||
                program.mOddEnabled != mOddEnabled ||
                program.mEvenEnabled != mEvenEnabled ||
                program.mWeekdaysEnabled != mWeekdaysEnabled ||
                program.mIntervalEnabled != mIntervalEnabled ||
                program.mWateringRestrictionsEnabled != mWateringRestrictionsEnabled ||
                !equalsStartTimes(program) ||
                !equalsRunTimes(program)) {
            return false;
        }

        return true;
    }

    /**
     * Same as equals but ignores name and device id, comparing only the schedule and run times.
     */
    public boolean equalsForTimer(BaseProgram program) {
        return equalsWeekdays(program) && equalsStartTimes(program) && equalsRunTimes(program) &&
                program.mOddEnabled == mOddEnabled &&
                program.mEvenEnabled == mEvenEnabled &&
                program.mWeekdaysEnabled == mWeekdaysEnabled &&
                program.mIntervalEnabled == mIntervalEnabled &&
                program.mWateringRestrictionsEnabled == mWateringRestrictionsEnabled;
    }

    /**
     * @return Check if the weekdays are equal both programs
     */
    private boolean equalsWeekdays(BaseProgram program) {
        // Assumes both weekday arrays have at least this program's length; a shorter array in the
        // other program throws.
        for (int i = 0; i < mWeekdays.length; i++) {
            if (program.mWeekdays[i] != mWeekdays[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return Check if the start times are equal both programs
     */
    private boolean equalsStartTimes(BaseProgram program) {
        if (program.mStartTimes.size() == mStartTimes.size()) {
            for (int i = 0; i < program.mStartTimes.size(); i++) {
                // Start times are compared in list order with DateTime.equals, so the same times
                // on different dates or in another order are not equal.
                if (!program.mStartTimes.get(i).equals(mStartTimes.get(i))) {
                    return false;
                }
            }
        } else return false;
        return true;
    }

    /**
     * @return Check if the run times / zones are equal between both programs
     */
    private boolean equalsRunTimes(BaseProgram program) {
        if (program.mZones.size() == mZones.size()) {
            for (int i = 0; i < program.mZones.size(); i++) {
                // Zones are compared in list order, so the same zones added in a different order
                // are not equal.
                if (!program.mZones.get(i).equals(mZones.get(i))) {
                    return false;
                }
            }
        } else return false;
        return true;
    }
}
