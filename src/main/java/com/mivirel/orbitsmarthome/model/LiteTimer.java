/*
 * Holds a lite timer's device data, zones and LiteProgram list, parses them from server JSON and
 * writes them back as a "device" object. Programs are matched by id: adding a program whose id is
 * present copies it into the stored instance, otherwise the new object is appended, and lookup and
 * removal also go by id. getStackedPrograms walks an interval day by day, collects each program's
 * watering intervals for each day and sorts them by start time, then by active letter.
 * setStationCount trims zones until no more zones remain than stations.
 */
package com.mivirel.orbitsmarthome.model;

import android.util.Log;

import com.mivirel.orbitsmarthome.model.networking.Networker;
import com.mivirel.orbitsmarthome.model.networking.StackedWateringRunTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiteTimer extends BaseTimer {

    //----------------------------------------------------------------------------------------------
    //  Instance Variables
    //----------------------------------------------------------------------------------------------

    private List<LiteProgram> mPrograms;
    /**
     * Starts as the fixed default type string set in the constructor and is replaced by the JSON
     * "type" value when parsing.
     */
    private String mType;

    //----------------------------------------------------------------------------------------------
    //  Constructors
    //----------------------------------------------------------------------------------------------

    public LiteTimer () {
        super();

        mPrograms = new ArrayList<>();
        // mStationCount is inherited and stays 0 until JSON "num_stations", a copy or
        // setStationCount sets it.
        mStationCount = 0;

        mType = "bhyve_lite_timer";
    }

    public LiteTimer (final LiteTimer timer) {
        this();

        // Base timer fields and zones come from the source through updateTimerAndZones before the
        // station count and programs are copied.
        updateTimerAndZones(timer);


        // Station count and programs
        mStationCount = timer.mStationCount;
        // The new list holds the same LiteProgram objects as the source timer, so editing a
        // program through either timer changes it for both. Adding or removing programs affects
        // only one list.
        mPrograms = new ArrayList<>(timer.mPrograms);
    }


    public LiteTimer (final JSONObject liteTimerJSON) {
        this();
        // A null JSON leaves a default, empty timer.
        if(liteTimerJSON == null)
            return;
        setId(liteTimerJSON.optString("id"));
        setName(liteTimerJSON.optString("name"));
        setForecastId(liteTimerJSON.optString("weather_forecast_id"));
        setType(liteTimerJSON.optString("type"));

        if(liteTimerJSON.optJSONObject("address") != null)
            setAddress(new TimerAddress(liteTimerJSON.optJSONObject("address")));

        setURL(liteTimerJSON.optString("image_url"));
        JSONObject objLoc = liteTimerJSON.optJSONObject("location");
        if(objLoc != null) {
            JSONArray arrLoc = objLoc.optJSONArray("coordinates");
            // Coordinates are read longitude first, then latitude; fewer than two entries leaves
            // both unset.
            if (arrLoc != null && arrLoc.length() >= 2) {
                setLong(arrLoc.optDouble(0));
                setLat(arrLoc.optDouble(1));
            }
        }

        JSONArray zones = liteTimerJSON.optJSONArray("zones");
        if(zones != null) {
            for (int i = 0; i < zones.length(); i++) {
                addZone(new Zone(zones.optJSONObject(i)));
            }
        }
        // Runs after the zones are added, so zones beyond the station count are removed here; the
        // count is 6 when num_stations is absent.
        setStationCount(liteTimerJSON.optInt("num_stations", 6));

        String strSuggestedTime = liteTimerJSON.optString("suggested_start_time");
        if (strSuggestedTime != null && strSuggestedTime.length() != 0) {
            setSuggestedStartTime(Networker.parseTime(strSuggestedTime));
        }

        // setId above must run first, because the parsed restricted program takes this timer's id
        // as its device id; a null result is passed to setWaterRestrictions as is.
        Program restrictedProgram = Networker.parseRestrictedProgramResponse(liteTimerJSON.optJSONObject("restricted_frequency"));
        if (restrictedProgram != null) {
            restrictedProgram.setDeviceId(getId());
        }
        setWaterRestrictions(restrictedProgram);
    }

    //----------------------------------------------------------------------------------------------
    //  Getters / Setters
    //----------------------------------------------------------------------------------------------

    @Override
    public void setType(String type) {mType = type;}

    @Override
    public String getType() {return mType;}

    //----------------------------------------------------------------------------------------------
    //  Network Methods
    //----------------------------------------------------------------------------------------------

    @Override
    public JSONObject getJSON () {
        // Fields are added to objID section by section and wrapped under "device" at the end. Each
        // put error is printed and skipped, so the rest of the object is still built.
        JSONObject objID = new JSONObject();

        {
            // DEVICE IDENTIFICATION
            try {
                objID.put("id", getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Name can be null
            if (getName() != null) {
                try {
                    objID.put("name", getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // TYPE
            try {
                objID.put("type", getType());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // ADDRESS
            try {
                // getAddress() must not be null here, since its JSON is read without a check.
                objID.put("address", getAddress().getJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // # of STATIONS
            try {
                objID.put("num_stations", getStationCount());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // ENCODED IMAGE
            if (getImage() != null) {
                try {
                    objID.put("image_data", getEncodedImage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // SUGGESTED START TIME
            try {
                if (getSuggestedStartTime() != null) {
                    objID.put("suggested_start_time", getSuggestedStartTime().toString("HH:mm"));
                } else {
                    // An explicit JSON null is sent, rather than leaving the key out, when no
                    // suggested start time is set.
                    objID.put("suggested_start_time", JSONObject.NULL);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        {
            // WATER RESTRICTIONS
            BaseProgram restrictedProgram = getWaterRestrictions();
            JSONObject objFrequency = new JSONObject();
            // restricted_frequency becomes JSON null when there is no restricted program or its
            // type is null; otherwise it carries the type, the optional days and the restricted
            // times.
            if (restrictedProgram != null) {
                String strProgType = restrictedProgram.getType();
                if (strProgType == null) {
                    objFrequency = null;
                } else {
                    try {
                        objFrequency.put("type", strProgType);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // DAYS OF WEEK
                    if (restrictedProgram.isWeekdaysEnabled()) {
                        // Weekdays are sent as the indices of true entries, so flags true, false,
                        // true, false, false, false, false give [0, 2].
                        JSONArray boolEnabled = new JSONArray();
                        for (int i = 0; i < restrictedProgram.getWeekdays().length; i++) {
                            if (restrictedProgram.getWeekdays()[i]) {
                                boolEnabled.put(i);
                            }
                        }

                        try {
                            objFrequency.put("days", boolEnabled);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // RESTRICTED TIMES
                    JSONArray arrRestrictedTimes = new JSONArray();
                    for (int i = 0; i < restrictedProgram.getRestrictedTimesCount(); i++) {
                        JSONObject objRestrictedTimes = new JSONObject();

                        DateTime start = restrictedProgram.getRestrictedStartTime(i);
                        DateTime end = restrictedProgram.getRestrictedEndTime(i);

                        // A pair is sent only when both start and end exist, formatted as HH:mm.
                        // The array may be empty but is always included once a type is present.
                        if (start != null && end != null) {
                            try {
                                objRestrictedTimes.put("start_time", start.toString("HH:mm"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                objRestrictedTimes.put("stop_time", end.toString("HH:mm"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            arrRestrictedTimes.put(objRestrictedTimes);
                        }
                    }

                    try {
                        objFrequency.put("restricted_times", arrRestrictedTimes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } // (restrictedProgram != null)
            else {
                objFrequency = null;
            }

            if (objFrequency == null) {
                try {
                    objID.put("restricted_frequency", JSONObject.NULL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    objID.put("restricted_frequency", objFrequency);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        {
            // ZONES
            JSONArray arrZones = new JSONArray();
            for (Zone zone : getZones()) {
                // Each zone serializes itself, in the order getZones() returns.
                arrZones.put(zone.getJSON());
            }

            try {
                objID.put("zones", arrZones);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        {
            // FINALIZE
            JSONObject objFinal = new JSONObject();
            try {
                objFinal.put("device", objID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return objFinal;
        }
    }

    //----------------------------------------------------------------------------------------------
    //  Other Methods
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean isConnected () {
        return true;
    }

    @Override
    public List<BaseProgram> getPrograms() {
        // Returns a new list, so callers can add or remove entries without changing the timer,
        // though the program objects themselves are shared.
        return new ArrayList<BaseProgram>(mPrograms);
    }

    @Override
    public synchronized boolean addProgram(final BaseProgram blueprint) {
        if (blueprint instanceof LiteProgram) {
            // When a program with the same id exists, the stored instance takes the new data
            // through copyProgram and the passed object is not kept; otherwise the passed object
            // itself is appended. Either way the result is true, since ArrayList.add always
            // returns true.
            LiteProgram liteProgram = (LiteProgram) blueprint;

            // This method will return 'true' if the 'program' was updated - simply return TRUE for if it was updated
            return updateIfCopy(mPrograms, liteProgram) || mPrograms.add(liteProgram);
        } else {
            throw new IllegalArgumentException("Cannot add a " + blueprint.getClass().getSimpleName() +
                    " to a " + LiteTimer.this.getClass().getSimpleName() + ".");
        }
    }

    @Override
    public LiteProgram getProgram(final String id) {
        // Linear search by program id; a null id or no match returns null.
        if (id != null) {
            for(LiteProgram program : mPrograms) {
                if(program.getProgramId().equals(id)) {
                    return program;
                }
            }
        }
        return null;
    }

    public void clearPrograms () {
        mPrograms.clear();
    }

    @Override
    public synchronized boolean removeProgram (final String id) {
        boolean removed  = false;
        // Removal goes through getProgram, so only the first program with a matching id is
        // removed, and false means none matched.
        final LiteProgram program = getProgram(id);
        if (program != null) {
            removed = mPrograms.remove(program);
        }

        return removed;
    }

    /*
     * Updates the program inside 'programList' if the new program is a copy of a program
     * already within the 'timer'
     */
    private boolean updateIfCopy (final List<LiteProgram> programList, final LiteProgram newProgram) {
        boolean copied = false;
        for (final LiteProgram program : programList) {
            // Stops at the first id match; the stored object is overwritten in place, so
            // references held elsewhere to it see the new data.
            if (program.getProgramId().equals(newProgram.getProgramId())) {
                program.copyProgram(newProgram);
                copied = true;
                break;
            }
        }

        return copied;
    }

    @Override
    public List<BaseProgram> getScheduledPrograms() {
        // Every stored program counts as scheduled, and the returned list is a fresh copy.
        return new ArrayList<BaseProgram>(mPrograms);
    }

    @Override
    public List<StackedWateringRunTime> getStackedPrograms(Interval interval) {
        // Initialize local variables
        DateTime current = interval.getStart();
        DateTime end = interval.getEnd();
        List<StackedWateringRunTime> wateringRunTimes = new ArrayList<>();

        // Cycle through all days of the 'interval'
        while(current.isBefore(end)) {

            // Each 'dayInterval' is a single day - until we increment it!
            DateTime dayPlusOne = new DateTime(current).withTime(23, 59, 59, 0);
            // Each day's window runs from current (the interval start on the first day, midnight
            // afterwards) to 23:59:59 of that same day. An interval from day 3 at 10:00 to day 5
            // at 00:00 gives windows on day 3 from 10:00 and on day 4 from 00:00, and then the
            // loop stops.
            Interval dayInterval = new Interval(current.getMillis(), dayPlusOne.getMillis());

            // Cycle through all scheduled programs of the timer
            for (BaseProgram program : getScheduledPrograms()) {
                if(program != null) {

                    // Retrieve all watering run time intervals for the program
                    List<Interval> intervalList =
                            program.getWateringIntervalsDuringInterval(dayInterval);

                    // Cycle through all watering intervals for the program, being sure to
                    // catch all instances of 'null' returned
                    for (Interval i : intervalList) {
                        if (i != null) {
                            StackedWateringRunTime r =
                                    new StackedWateringRunTime(program, i, current);
                            // Each entry records the program, one of its watering intervals and
                            // the day it was found for.
                            wateringRunTimes.add(r);
                        }
                    }
                }
            }

            // Plus a single day to the date
            current = current.plusDays(1).withTimeAtStartOfDay();
        }

        // Orders by start time, and ties fall back to a case-insensitive comparison of active
        // letters.
        Collections.sort(wateringRunTimes, new Comparator<StackedWateringRunTime>() {
            @Override
            public int compare(StackedWateringRunTime lhs, StackedWateringRunTime rhs) {
                // First, sort by the actual run time
                if (lhs.getStartTime().isBefore(rhs.getStartTime())) {
                    return -1;
                } else if (rhs.getStartTime().isBefore(lhs.getStartTime())) {
                    return 1;
                } else {

                    // If they started at the same time, then we humbly turn to alphabetical order
                    // Active letters may be null here
                    if (lhs.getActiveLetter() == null || rhs.getActiveLetter() == null) {
                        Log.d("pixio", "GONNA CRASH!!!!!!");
                    }

                    return lhs.getActiveLetter().compareToIgnoreCase(rhs.getActiveLetter());
                }
            }
        });

        return wateringRunTimes;
    }

    @Override
    public void setStationCount (final int stations) {
        mStationCount = stations;

        // Remove excess zones, highest station first, if there are more zones than stations
        while (getZones().size() > mStationCount) {
            // The loop stops only once getZones() reports no more zones than mStationCount, so
            // each removeZone call must shrink that list. With 8 zones and 6 stations, the last
            // two list entries are removed.
            removeZone(getZones().get(getZones().size() - 1).getStation());
        }
    }

    @Override
    public int getStationCount () {
        return mStationCount;
    }

    @Override
    public int getAllActiveProgramCount () {
        // Counts every stored program, since all of them are treated as active here.
        return mPrograms.size();
    }

    @Override
    public LiteProgram getActiveProgram (final int index) {
        // The index is into the stored list order; out-of-range values throw
        // IndexOutOfBoundsException from ArrayList.
        return mPrograms.get(index);
    }
}
