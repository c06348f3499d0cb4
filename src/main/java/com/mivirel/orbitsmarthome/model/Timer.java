/*
 * Models a multi-station sprinkler timer. It builds itself from a server JSON object, serializes
 * back into a payload wrapped under "device", and keeps the timer's watering programs. Custom
 * programs live in mPrograms, and up to three of them also sit in slots a–c of mActivePrograms.
 * Smart programs live in mSmartPrograms and are reached as letters d–f or as active indices from 3
 * upward. addProgram, setActiveProgram and removeProgram keep these collections in step.
 * getActiveProgram(int) joins slots and smart list into one index range, which getStackedPrograms
 * walks to expand, sort and stack each day's runs, while setManualProgram and
 * setCurrentProgramLetter record the running program in the shared TimerStatus.
 */
package com.mivirel.orbitsmarthome.model;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mivirel.orbitsmarthome.model.networking.Networker;
import com.mivirel.orbitsmarthome.model.networking.StackedWateringRunTime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Timer extends BaseTimer {

    private String mType;
    private boolean mIsConnected;
    private DateTime mLastConnectedTime;
    /**
     * Default used until setMacAddress or the JSON constructor replaces it; getJSON sends whatever
     * is stored here.
     */
    private String mMacAddress = "00deadbeef00";

    private String mHardwareVersion = null;
    private String mFirmwareVersion = null;
    private String mWifiVersion = null;

    private List<Program> mPrograms = new ArrayList<>();
    /**
     * Slot 0, 1 and 2 hold the programs for letters a, b and c; null means the slot is empty. Only
     * setActiveProgram fills a slot, and it keeps each program id in at most one slot.
     */
    private Program[] mActivePrograms = new Program[3];
    /**
     * A smart program's position in this list plus 3 is its active index in getActiveProgram(int),
     * and setActiveProgram inserts at activeIndex - 3, so list order is part of the index
     * contract.
     */
    private  List<Program> mSmartPrograms = new ArrayList<>();

    /**
     * Arguments to setManualProgram: NONE builds an ad-hoc program from given run times, A–C
     * select a slot, and ALL gathers every slot's run times.
     */
    public static final int MANUAL_PROGRAM_NONE = -1;
    public static final int MANUAL_PROGRAM_A = 0;
    public static final int MANUAL_PROGRAM_B = 1;
    public static final int MANUAL_PROGRAM_C = 2;
    public static final int MANUAL_PROGRAM_ALL = 3;



    private TimerStatus mStatus;

    /**
     * Starts with six stations, no rain delay and run mode 2; the JSON constructor runs this
     * first, so these values remain wherever the JSON lacks a field.
     */
    public Timer() {
        super();
        mStationCount = 6;
        mStatus = new TimerStatus();
        mStatus.setRainDelay(0);
        mStatus.setRunMode(2);
        mType = "sprinkler_timer";
    }

    public Timer(JSONObject timerJSON) {
        this();

        // A null object leaves the timer with only the defaults from the no-arg constructor.
        if (timerJSON == null)
            return;

        // optString yields an empty string, not null, for a missing key, so absent text fields are
        // stored as "" here.
        setType(timerJSON.optString("type"));
        setId(timerJSON.optString("id"));
        setName(timerJSON.optString("name"));
        // Missing num_stations falls back to 6, matching the default constructor.
        setStationCount(timerJSON.optInt("num_stations", 6));
        setMacAddress(timerJSON.optString("mac_address"));
        setConnected(timerJSON.optBoolean("is_connected"));
        setForecastId(timerJSON.optString("weather_forecast_id"));
        setUserId(timerJSON.optString("user_id"));

        setFirmwareVersion(timerJSON.optString("firmware_version"));
        setHardwareVersion(timerJSON.optString("hardware_version"));
        setWifiVersion(timerJSON.optString("wifi_version"));

        setURL(timerJSON.optString("image_url"));

        JSONObject address = timerJSON.optJSONObject("address");
        if (address != null) {
            setAddress(new TimerAddress(address));
        }

        JSONObject timezone = timerJSON.optJSONObject("timezone");
        if (timezone != null) {
            setDSTSecondOffset(timezone.optInt("dst_offset"));
            setRawSecondOffset(timezone.optInt("raw_offset"));
            setTimezoneID(timezone.optString("timezone_id"));
            setTimezoneName(timezone.optString("timezone_name"));
        }

        String suggestedStartTime = timerJSON.optString("suggested_start_time");
        // The empty-string check is what detects a missing key, since optString returned "" for
        // it.
        if (suggestedStartTime != null && suggestedStartTime.length() != 0) {
            setSuggestedStartTime(Networker.parseTime(suggestedStartTime));
        }

        JSONObject location = timerJSON.optJSONObject("location");
        if (location != null) {
            JSONArray locationPoint = location.optJSONArray("coordinates");
            // Coordinates come longitude first, then latitude; fewer than two entries leaves the
            // location unset.
            if (locationPoint != null && locationPoint.length() >= 2) {
                setLong(locationPoint.optDouble(0));
                setLat(locationPoint.optDouble(1));
            }
        }

        // Passing null as the fallback makes a missing key come back as null instead of "", so
        // both cases skip the date parse.
        String lastConnected = timerJSON.optString("last_connected_at", null);
        if (lastConnected != null && lastConnected.length() > 0) {
            setLastConnected(new DateTime(lastConnected));
        }

        JSONArray zonesResponse = timerJSON.optJSONArray("zones");
        if (zonesResponse != null) {
            for (int i = 0; i < zonesResponse.length(); i++) {
                addZone(new Zone(zonesResponse.optJSONObject(i)));
            }
        }

        JSONObject statusResponse = timerJSON.optJSONObject("status");
        // The water mode is read from the top level, so it is set even when the status object is
        // absent.
        mStatus.setWaterMode(timerJSON.optString("water_sense_mode"));
        if (statusResponse != null) {
            mStatus.setRunMode(statusResponse.optString("run_mode"));
            mStatus.setRainDelay(statusResponse.optInt("rain_delay"));
            String delayStartTime = statusResponse.optString("rain_delay_started_at");
            // The isNull test keeps an explicit JSON null from being handed to the DateTime parser
            // as text.
            if (!statusResponse.isNull("rain_delay_started_at") && delayStartTime.length() > 0) {
                mStatus.setRainDelayStartTime(new DateTime(delayStartTime));
            }

            JSONObject wateringStatus = statusResponse.optJSONObject("watering_status");
            if (wateringStatus != null) {
                JSONArray wateringStations = wateringStatus.optJSONArray("stations");
                // A non-empty station list means a manual run: each station/run_time pair becomes
                // a ZoneDurationItem, and the list becomes an ad-hoc current program. Without
                // stations, a "program" letter selects one of the stored programs instead.
                if (wateringStations != null && wateringStations.length() > 0) {
                    List<ZoneDurationItem> mRunTimes = new ArrayList<>();
                    for (int i = 0; i < wateringStations.length(); i++) {
                        JSONObject jsonStation = wateringStations.optJSONObject(i);
                        if (jsonStation != null) {
                            int station = jsonStation.optInt("station");
                            int runTime = jsonStation.optInt("run_time");

                            Zone zone = this.getZone(station);
                            String zoneName = "";
                            Zone copy;
                            if (zone != null) {
                                // Builds the item from a new Zone made from the stored one; a
                                // station the timer has no zone for gets a bare Zone with that
                                // number and an empty name.
                                copy = new Zone(zone);
                            } else {
                                copy = new Zone(station, zoneName);
                            }

                            mRunTimes.add(new ZoneDurationItem(copy, runTime));
                        }
                    }

                    // With MANUAL_PROGRAM_NONE and at least one item, setManualProgram wraps the
                    // run times in a new Program.
                    this.setManualProgram(MANUAL_PROGRAM_NONE, mRunTimes);
                } else if (wateringStatus.has("program")) {
                    this.setCurrentProgramLetter(wateringStatus.optString("program", null));
                }

                String startTime = wateringStatus.optString("started_watering_station_at");
                if (startTime != null && startTime.length() != 0) {
                    // Subtracting the server offset moves the server timestamp onto the local
                    // clock, e.g. an offset of 5000 ms turns 10:00:05 into 10:00:00. The (int)
                    // cast keeps only the low 32 bits of the long offset.
                    mStatus.setStartedWateringTime(new DateTime(startTime).minusMillis((int) Model.getInstance().getServerMillisOffset()));
                }

                mStatus.setCurrentStation(wateringStatus.optInt("current_station"));
            }
        }

        // setId ran earlier, so getId here returns this timer's id. setWaterRestrictions is called
        // even when parsing gave null, which clears any restriction.
        Program restrictedProgram = Networker.parseRestrictedProgramResponse(timerJSON.optJSONObject("restricted_frequency"));
        if (restrictedProgram != null) {
            restrictedProgram.setDeviceId(getId());
        }
        setWaterRestrictions(restrictedProgram);
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    public TimerStatus getTimerStatus() {
        return mStatus;
    }

    public void setLastConnected(DateTime time) {
        mLastConnectedTime = time;
    }

    public DateTime getLastConnected() {
        return mLastConnectedTime;
    }

    public void setConnected(boolean connected) {
        this.mIsConnected = connected;
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    public void setHardwareVersion(String hardwareVersion) {
        mHardwareVersion = hardwareVersion;
    }

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setWifiVersion(String wifiVersion) {
        mWifiVersion = wifiVersion;
    }

    public String getWifiVersion() {
        return mWifiVersion;
    }

    @Override
    public void setType(String type) {
        mType = type;
    }

    @Override
    public String getType() {
        return mType;
    }

    /**
     * Groups each pair of characters in upper case, joined by colons: "a1b2c3" gives "A1:B2:C3".
     * Null and "" give "", and an odd-length input comes back unchanged.
     */
    public static String getFormattedMacAddress(String unformattedMacAddress) {
        String macAddress = "";
        if (unformattedMacAddress == null) {
            return macAddress;
        } else if (unformattedMacAddress.length() % 2 == 1) {
            return unformattedMacAddress;
        }

        for (int i = 0; i < unformattedMacAddress.length() - 1; i += 2) {
            if (i != 0)
                macAddress += ":";
            macAddress += unformattedMacAddress.substring(i, i + 2).toUpperCase();
        }

        return macAddress;
    }

    /**
     * Steps three characters at a time and keeps two, skipping one separator between pairs:
     * "A1:B2:C3" gives "A1B2C3". Null gives "".
     */
    public static String unformatMacAddress(String formattedMacAddress) {
        String unformattedMac = "";
        if (formattedMacAddress == null)
            return unformattedMac;

        for (int i = 0; i < formattedMacAddress.length() - 1; i += 3) {
            unformattedMac += formattedMacAddress.substring(i, i + 2).toUpperCase();
        }

        return unformattedMac;
    }

    /**
     * Puts the program into every slot 0–2 it reports active; setActiveProgram first clears it
     * from any other slot.
     */
    private void setActiveIfNeeded(Program program) {
        for (int i = 0; i < 3; i ++) {
            if (program.isActive(i)) {
                this.setActiveProgram(program, i);
            }
        }
    }

    /**
     * Matches by program id; the stored object takes the new data and then fills the active slots
     * it claims.
     */
    private boolean updateIfCopy(Program program, List<Program> programList) {
        for (Program stored : programList) {
            if (stored.getProgramId().equals(program.getProgramId())) {
                stored.copyProgram(program);
                // The stored instance, not the argument, goes into the slots, so slots and list
                // share the same object.
                this.setActiveIfNeeded(stored);
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized boolean addProgram(BaseProgram program) {
        if (!(program instanceof Program)) {
            throw new IllegalArgumentException("Cannot add a " + program.getClass().getSimpleName() + " to a " + this.getClass().getSimpleName() + ".");
        }

        boolean added;
        Program heavyProgram = (Program) program;
        if (heavyProgram.getIsSmartProgram() && heavyProgram.getActiveLetter() == null) {
            return false;
        } else {
            if (heavyProgram.getIsSmartProgram()) {
                added = this.updateIfCopy(heavyProgram, mSmartPrograms) || mSmartPrograms.add(heavyProgram);
            } else {

                if (this.updateIfCopy(heavyProgram, mPrograms)) {
                    added = true;
                } else {
                    this.setActiveIfNeeded((Program) program);

                    added = mPrograms.add((Program) program);
                }
            }
        }

        return added;
    }

    @Override
    public Program getProgram(String programId) {
        // Custom programs are searched before smart ones, so the first id match wins; a null id
        // returns null without searching.
        if (programId != null) {
            for (Program program : mPrograms) {
                if (program.getProgramId().equals(programId)) {
                    return program;
                }
            }

            for (Program smart : mSmartPrograms) {
                if (smart.getProgramId().equals(programId)) {
                    return smart;
                }
            }
        }

        return null;
    }

    @Override
    public JSONObject getJSON() {
        JSONObject timerJSON = new JSONObject();

        JSONObject timerJSONHolder = new JSONObject();

        try {
            timerJSON.put("id", getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            timerJSON.put("address", getAddress().getJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            timerJSON.put("type", getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            timerJSON.put("mac_address", getMacAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            timerJSON.put("num_stations", getStationCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            timerJSON.put("water_sense_mode", getTimerStatus().getWaterModeString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // image_data is sent only when an image is set; otherwise the key is left out.
            if (getImage() != null) {
                timerJSON.put("image_data", getEncodedImage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            timerJSON.put("weather_forecast_id", getForecastId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getUserId() != null) {
            try {
                timerJSON.put("user_id", getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (getName() != null) {
            try {
                timerJSON.put("name", getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The key is always present: an "HH:mm" string such as "06:30", or JSON null when no time
        // is set.
        try {
            if (getSuggestedStartTime() != null) {
                timerJSON.put("suggested_start_time", getSuggestedStartTime().toString("HH:mm"));
            } else {
                timerJSON.put("suggested_start_time", JSONObject.NULL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // No restriction, or one with a null type, is sent as JSON null; otherwise an object with
        // type, optional days and restricted_times is built.
        BaseProgram restrictedProgram = getWaterRestrictions();
        JSONObject restrictedFrequency = new JSONObject();
        if (restrictedProgram != null) {
            String type = restrictedProgram.getType();
            if (type == null) {
                restrictedFrequency = null;
            } else {
                try {
                    restrictedFrequency.put("type", type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (restrictedProgram.isWeekdaysEnabled()) {
                    JSONArray weekdaysJSON = new JSONArray();
                    // Sends the indices of enabled weekdays, e.g. flags [false, true, false, true,
                    // false, false, false] give [1, 3].
                    for (int i = 0; i < restrictedProgram.getWeekdays().length; i++)
                        if (restrictedProgram.getWeekdays()[i]) {
                            weekdaysJSON.put(i);
                        }

                    try {
                        restrictedFrequency.put("days", weekdaysJSON);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                JSONArray restrictedTimes = new JSONArray();
                for (int i = 0; i < restrictedProgram.getRestrictedTimesCount(); i++) {
                    JSONObject restrictedTime = new JSONObject();

                    DateTime start = restrictedProgram.getRestrictedStartTime(i);
                    DateTime end = restrictedProgram.getRestrictedEndTime(i);
                    // A restricted time missing either end is skipped, not sent half filled.
                    if (start != null && end != null) {
                        try {
                            restrictedTime.put("start_time", start.toString("HH:mm"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            restrictedTime.put("stop_time", end.toString("HH:mm"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        restrictedTimes.put(restrictedTime);
                    }
                }

                try {
                    restrictedFrequency.put("restricted_times", restrictedTimes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            restrictedFrequency = null;
        }

        if (restrictedFrequency == null) {
            try {
                timerJSON.put("restricted_frequency", JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                timerJSON.put("restricted_frequency", restrictedFrequency);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Every zone is serialized through its own getJSON into the zones array.
        JSONArray zoneArray = new JSONArray();
        for (Zone z : getZones()) {
            zoneArray.put(z.getJSON());
        }

        try {
            timerJSON.put("zones", zoneArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            timerJSONHolder.put("device", timerJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return timerJSONHolder;
    }

    @Override
    public List<BaseProgram> getPrograms() {
        // Returns a new list of custom programs only; smart programs are not included.
        return new ArrayList<BaseProgram>(mPrograms);
    }

    @Override
    public synchronized boolean removeProgram(String programId) {
        Program program = getProgram(programId);

        if (program == null) {
            return false;
        } else if (program.getIsSmartProgram()) {
            return mSmartPrograms.remove(program);
        } else {
            for (int i = 0; i < 3; i++) {
                if (mActivePrograms[i] != null && mActivePrograms[i].getProgramId().equals(programId)) {
                    mActivePrograms[i] = null;
                    break;
                }
            }

            return mPrograms.remove(program);
        }
    }

    @Override
    public void setStationCount(int stationCount) {
        this.mStationCount = stationCount;
    }
    @Override
    public int getStationCount() {
        return mStationCount;
    }

    public Program getCurrentProgram() {
        return getTimerStatus().getCurrentProgram();
    }

    /**
     * A null list is treated as empty. NONE with items makes a new Program, and NONE with none
     * clears the current program. A, B and C select the slot's program, which may be null.
     */
    public void setManualProgram(@ManualProgram int program, List<ZoneDurationItem> runTimes) {
        if (runTimes == null)
            runTimes = new ArrayList<>();

        Program manualProgram = null;
        switch (program) {
            case MANUAL_PROGRAM_NONE:
                if (runTimes.size() > 0) {
                    manualProgram = new Program();
                    manualProgram.addRunTimes(runTimes);
                }

                break;

            case MANUAL_PROGRAM_A:
                manualProgram = mActivePrograms[0];
                break;

            case MANUAL_PROGRAM_B:
                manualProgram = mActivePrograms[1];
                break;

            case MANUAL_PROGRAM_C:
                manualProgram = mActivePrograms[2];
                break;

            case MANUAL_PROGRAM_ALL:
                // For ALL the caller's list is cleared and refilled with every slot's run times in
                // slot order a, b, c, while manualProgram stays null.
                runTimes.clear();
                for (int i = 0; i < 3; i++) {
                    Program letterProgram = mActivePrograms[i];
                    if (letterProgram != null) {
                        for (ZoneDurationItem item : letterProgram.getRunTimes()) {
                            runTimes.add(item);
                        }
                    }
                }

                break;

            default:
                break;
        }

        mStatus.setCurrentProgram(manualProgram);
    }

    /**
     * The letter is stored on the status first, even when it matches nothing. The a–c cases are
     * case-sensitive; d–f pick the first smart program whose letter matches ignoring case. An
     * unknown or null letter leaves the current program as it was.
     */
    void setCurrentProgramLetter(@Nullable String letter) {
        mStatus.setCurrentProgramLetter(letter);
        if (letter != null) {
            switch (letter) {
                case "a":
                    mStatus.setCurrentProgram(mActivePrograms[0]);
                    break;

                case "b":
                    mStatus.setCurrentProgram(mActivePrograms[1]);
                    break;

                case "c":
                    mStatus.setCurrentProgram(mActivePrograms[2]);
                    break;

                case "d":
                case "e":
                case "f":
                    // Iterates over a copy of the smart list, not the field itself.
                    List<Program> smartPrograms = new ArrayList<>(mSmartPrograms);
                    for (Program smartProgram : smartPrograms) {
                        if (smartProgram.getActiveLetter() != null && smartProgram.getActiveLetter().equalsIgnoreCase(letter)) {
                            mStatus.setCurrentProgram(smartProgram);
                            break;
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    }

    void setActiveProgram(Program program, int activeIndex) {
        // Below 3 the program leaves whatever slot holds its id and takes slot activeIndex; a
        // negative index throws ArrayIndexOutOfBoundsException.
        if (activeIndex < 3) {
            for (int i = 0; i < 3; i++) {
                if (mActivePrograms[i] != null && mActivePrograms[i].getProgramId().equals(program.getProgramId())) {
                    mActivePrograms[i] = null;
                    break;
                }
            }

            mActivePrograms[activeIndex] = program;
        } else {
            // From 3 up, a smart program with the same id, or already active at that index, takes
            // the new data and the method stops. Copying is skipped when it is the same object.
            for (Program smartProgram : mSmartPrograms) {
                if (smartProgram.getProgramId().equals(program.getProgramId()) || smartProgram.isActive(activeIndex)) {
                    if (smartProgram != program) {
                        smartProgram.copyProgram(program);
                    }

                    return;
                }

            }

            // Only a program with a letter is inserted; activeIndex - 3 must not exceed the list
            // size, e.g. with an empty list only index 3 is accepted.
            if (program.getActiveLetter() != null) {
                mSmartPrograms.add(activeIndex - 3, program);
            }
        }
    }

    public Program getActiveProgram(String letter) {
        if (letter == null) {
            return null;
        }

        // a, b and c must be lower case to match, while d–f are compared ignoring case. When no
        // smart program matches, control falls through to default and returns null.
        switch (letter) {
            case "a":
                return mActivePrograms[0];

            case "b":
                return mActivePrograms[1];

            case "c":
                return mActivePrograms[2];

            case "d":
            case "e":
            case "f":
                for (Program smartProgram : mSmartPrograms) {
                    if (smartProgram.getActiveLetter() != null && smartProgram.getActiveLetter().equalsIgnoreCase(letter)) {
                        return smartProgram;
                    }
                }

            default:
                return null;
        }
    }

    @Override
    public Program getActiveProgram(int activeIndex) {
        // Indices 0–2 are the slots and 3 upward the smart list: with two smart programs, 4 gives
        // smart program 1, and 5 or -1 give null. An index inside the slot range may still return
        // null for an empty slot.
        List<Program> smartPrograms = new ArrayList<>(mSmartPrograms);
        if (activeIndex >= mActivePrograms.length + smartPrograms.size() || activeIndex < 0)
            return null;

        if (activeIndex - mActivePrograms.length >= 0) {
            return smartPrograms.get(activeIndex - mActivePrograms.length);
        } else {
            return mActivePrograms[activeIndex];
        }
    }

    @Override
    public List<BaseProgram> getScheduledPrograms() {
        List<BaseProgram> enabledPrograms = new ArrayList<>();
        List<Program> smartPrograms = new ArrayList<>(mSmartPrograms);
        for (Program smartProgram : smartPrograms) {
            if (smartProgram.isEnabled()) {
                enabledPrograms.add(smartProgram);
            }
        }

        Program[] activePrograms = Arrays.copyOf(mActivePrograms, 3);
        for (Program program : activePrograms) {
            if (program != null && program.isEnabled()) {
                enabledPrograms.add(program);
            }
        }

        return enabledPrograms;
    }

    @Override
    public List<StackedWateringRunTime> getStackedPrograms(Interval range) {
        DateTime startDate = range.getStart();
        DateTime endDate = range.getEnd();

        List<StackedWateringRunTime> events = new ArrayList<>();

        // The count is read once before the loop and includes empty slots, which getActiveProgram
        // returns as null and the loop skips.
        int activeProgramCount = getAllActiveProgramCount();
        while (startDate.isBefore(endDate)) {
            Interval dayInterval = new Interval(startDate.getMillis(), new DateTime(startDate).withTime(23, 59, 59, 0).getMillis());
            List<Interval> intervals;
            for (int i = 0; i < activeProgramCount; i++) {
                Program program = getActiveProgram(i);
                if (program != null) {
                    // Smart and custom programs compute their day's watering intervals by separate
                    // methods; null intervals are dropped.
                    if (program.getIsSmartProgram()) {
                        intervals = program.getSmartWateringIntervalsDuringInterval(dayInterval);
                    } else {
                        intervals = program.getWateringIntervalsDuringInterval(dayInterval);
                    }
                    for (Interval interval : intervals) {
                        if (interval != null) {
                            StackedWateringRunTime stackedWateringRunTime = new StackedWateringRunTime(program, interval, startDate);
                            events.add(stackedWateringRunTime);
                        }
                    }
                }
            }

            startDate = startDate.plusDays(1).withTimeAtStartOfDay();
        }

        // Orders runs by start time, and runs starting together by active letter, so stacking sees
        // them in a fixed order; on a tie a run with no letter sorts after one with a letter.
        Collections.sort(events, new Comparator<StackedWateringRunTime>() {
            @Override
            public int compare(StackedWateringRunTime lhs, StackedWateringRunTime rhs) {
                int ret;
                if (lhs.getStartTime().isBefore(rhs.getStartTime())) {
                    ret = -1;
                } else if (rhs.getStartTime().isBefore(lhs.getStartTime())) {
                    ret = 1;
                } else {
                    if (lhs.getActiveLetter() == null || rhs.getActiveLetter() == null) {
                        Log.d("pixio", "GONNA CRASH!!!!!!");
                        ret = lhs.getActiveLetter() == null ? (rhs.getActiveLetter() == null ? 0 : 1) : -1;
                    } else
                        ret = lhs.getActiveLetter().compareToIgnoreCase(rhs.getActiveLetter());
                }

                return ret;
            }
        });

        return stackProgramsInSchedule(events);
    }

    /**
     * Expects events sorted by start. An event overlapping the previous stacked run on the same
     * day is pushed to start when that run ends and keeps its length. For a run 06:00–06:30 and
     * event 06:10–06:20, the 20 minutes between 06:10 and 06:30 give 06:30–06:40.
     */
    private List<StackedWateringRunTime> stackProgramsInSchedule(List<StackedWateringRunTime> events) {
        List<StackedWateringRunTime> stackedEvents = new ArrayList<>();

        for(StackedWateringRunTime event: events) {
            if(stackedEvents.size() == 0) {
                stackedEvents.add(event);
                continue;
            }

            DateTime tempStart = event.getStartTime();
            DateTime tempEnd = event.getEndTime();

            // indexOf finds the event's position in the sorted input, so count steps back through
            // the input and the stacked output side by side.
            int eventPosition = events.indexOf(event);

            int count = 1;
            int size = stackedEvents.size();
            StackedWateringRunTime originalEvent = null;
            StackedWateringRunTime revisedEvent = new StackedWateringRunTime(stackedEvents.get(size - count));

            // Only entered when the previous input event is on an earlier day of the same month.
            // Stacked runs pushed past this event's start are removed from the output, and the
            // nearest one still running at that start is cut off there. Inside the loop
            // revisedEvent is the stored entry, so the cut changes the result list.
            while(eventPosition - count >= 0) {

                originalEvent = new StackedWateringRunTime(events.get(eventPosition - count));
                revisedEvent = stackedEvents.get(size - count);

                if(originalEvent.getStartTime().getDayOfMonth() >= event.getStartTime().getDayOfMonth() || originalEvent.getStartTime().getMonthOfYear() != event.getStartTime().getMonthOfYear() ) {
                    break;
                }

                if(revisedEvent.getStartTime().isAfter(event.getStartTime())) {
                    stackedEvents.remove(size - count);
                    count++;
                    continue;
                }

                if(revisedEvent.getEndTime().isAfter(event.getStartTime())) {
                    revisedEvent.setRunInterval(revisedEvent.getRunInterval().withEnd(event.getStartTime()));
                }
                break;
            }

            // The shift only happens when the loop stopped on a same-day predecessor; runs carried
            // over from an earlier day were already trimmed above.
            if(revisedEvent.getEndTime().isAfter(event.getStartTime()) && originalEvent != null && originalEvent.getStartTime().getDayOfMonth() >= event.getStartTime().getDayOfMonth()) {
                int minutes = Math.abs(Minutes.minutesBetween(event.getStartTime(), revisedEvent.getEndTime()).getMinutes());
                tempStart = revisedEvent.getEndTime();
                tempEnd = new DateTime(event.getEndTime()).plusMinutes(minutes);
            }


            // The new entry keeps the event's program and original start but uses the possibly
            // shifted interval.
            StackedWateringRunTime nextEvent = new StackedWateringRunTime(event.getProgram(),
                    new Interval(tempStart, tempEnd), event.getOriginalStart());

            stackedEvents.add(nextEvent);
        }

        return stackedEvents;
    }

    @Override
    public int getAllActiveProgramCount() {
            return mActivePrograms.length + mSmartPrograms.size();
    }

    /**
     * Counts only filled slots a–c; smart programs are not included.
     */
    public int getActiveProgramCount() {
        int activeCount = 0;
        for (Program mActiveProgram : mActivePrograms) {
            if (mActiveProgram != null) {
                activeCount++;
            }
        }

        return activeCount;
    }

    /**
     * Package-private copy, so callers can't change the stored smart list through it.
     */
    List<Program> getSmartPrograms() {
        return new ArrayList<>(mSmartPrograms);
    }

    /**
     * Only enabled slot programs that water the given station are returned, in slot order.
     */
    public List<Program> getEnabledCustomPrograms(int station) {
        List<Program> activePrograms = new ArrayList<>();
        for (Program program: mActivePrograms) {
            if (program != null && program.isEnabled() && program.containsZone(station))
                activePrograms.add(program);
        }
        return activePrograms;
    }

    /**
     * Unlike the custom variant, smart programs are included whether enabled or not.
     */
    public List<Program> getSmartProgramsWithZone(int station) {
        List<Program> smartPrograms = new ArrayList<>(mSmartPrograms);
        List<Program> programs = new ArrayList<>();
        for (Program program: smartPrograms) {
            if (program != null && program.containsZone(station))
                programs.add(program);
        }
        return programs;
    }

    /**
     * Searches from now plus the server offset, the opposite sign to the constructor's adjustment
     * of server timestamps, to one month later. It keeps the earliest next watering start among
     * smart programs, or returns null when there is none.
     */
    public DateTime getNextSmartRuntime() {
        DateTime nextWatering = null;
        if (mSmartPrograms.size() != 0) {
            DateTime nowAsterisk = DateTime.now().plusMillis((int) Model.getInstance().getServerMillisOffset());
            Interval searchInterval = new Interval(nowAsterisk, nowAsterisk.plusMonths(1));

            List<Program> smartPrograms = new ArrayList<>(mSmartPrograms);
            for (Program program : smartPrograms) {
                Interval wateringInterval = program.getNextWateringIntervalDuringInterval(searchInterval);
                if (wateringInterval != null && (nextWatering == null || nextWatering.isAfter(wateringInterval.getStart()))) {
                    nextWatering = wateringInterval.getStart();
                }
            }
        }
        return nextWatering;
    }

    @Override
    public void updateTimerAndZones(BaseTimer extraTimer) {
        if (this == extraTimer || extraTimer == null)
            return;

        super.updateTimerAndZones(extraTimer);
        Timer timer = (Timer)extraTimer;
        this.mMacAddress = timer.mMacAddress;
        this.mStatus.copyTimerStatus(timer.mStatus, this);
        this.mHardwareVersion = timer.mHardwareVersion;
        this.mFirmwareVersion = timer.mFirmwareVersion;
        this.mWifiVersion = timer.mWifiVersion;
        this.mStationCount = timer.mStationCount;
        this.mIsConnected = timer.mIsConnected;
        this.mLastConnectedTime = timer.mLastConnectedTime;
    }

    /**
     * SOURCE retention means lint checks setManualProgram's argument against these five constants,
     * with nothing kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MANUAL_PROGRAM_A, MANUAL_PROGRAM_B, MANUAL_PROGRAM_C, MANUAL_PROGRAM_ALL, MANUAL_PROGRAM_NONE})
    public @interface ManualProgram {};
}
