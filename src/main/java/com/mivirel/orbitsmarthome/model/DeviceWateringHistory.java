/*
 * Wraps one day's watering-history record from the server. The constructor pulls the device,
 * watering-event, weather-forecast and zone-report sections out of one JSON object and keeps the
 * date it was given. Callers read these parts through getters, look up one zone's report by
 * station number, and format the date for server requests.
 */
package com.mivirel.orbitsmarthome.model;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceWateringHistory
{
    private Timer mTimer;
    private WateringHistory.Event mWateringHistoryEvent;
    private HistoryWeatherForecast mForecast;
    private ArrayList<ZoneReport> mZoneReports;
    private DateTime mDate;

    /**
     * Each section is read with an opt call, so a missing key passes null to the Timer, Event and
     * forecast constructors instead of throwing.
     */
    DeviceWateringHistory(JSONObject json, DateTime date) {
        mTimer = new Timer(json.optJSONObject("device"));
        mWateringHistoryEvent = new WateringHistory.Event(json.optJSONObject("watering_events"));
        mForecast = new HistoryWeatherForecast(json.optJSONObject("weather_forecast"));
        mDate = date;

        //Parse the reported watering data
        mZoneReports = new ArrayList<>();
        JSONArray zoneReports = json.optJSONArray("zone_reports");
        if (zoneReports != null) {
            for (int i = 0; i < zoneReports.length(); ++i) {
                mZoneReports.add(new ZoneReport(zoneReports.optJSONObject(i)));
            }
        }
    }

    public Timer getTimer() {
        return mTimer;
    }

    public List<ZoneReport> getZoneReports() {
        return mZoneReports;
    }

    public WateringHistory.Event getWateringHistoryEvent() {
        return mWateringHistoryEvent;
    }

    public HistoryWeatherForecast getForecast() {
        return mForecast;
    }

    public DateTime getDate() {
        return mDate;
    }

    //used to get the formatted date string used by the server
    String getServerDateString() {
        return getServerDateString(mDate);
    }
    /**
     * Joda pattern: four-digit year, two-digit month and two-digit day, joined by hyphens.
     */
    static String getServerDateString(DateTime date) {
        return date.toString("YYYY-MM-dd");
    }

    @Nullable
    public ZoneReport getZoneReport(int station) {
        // A linear scan returns the first report whose station matches. It returns null when none
        // matches, including when the list is empty.
        ZoneReport zoneReport = null;
        Iterator<ZoneReport> iterator = mZoneReports.iterator();
        while (iterator.hasNext()) {
            ZoneReport curZoneReport = iterator.next();
            if (curZoneReport.getStation() == station) {
                zoneReport = curZoneReport;
                break;
            }
        }

        return zoneReport;
    }
}
