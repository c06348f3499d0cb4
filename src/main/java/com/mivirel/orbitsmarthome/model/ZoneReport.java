/*
 * Holds one report of a station's watering values: gross and net irrigation, rainfall, ET, the
 * balances before and after, and a date. Values start at zero or null. They are filled from JSON,
 * where a missing key keeps the current value, or replaced all at once from another report. Fields
 * are exposed only through getters.
 */
package com.mivirel.orbitsmarthome.model;

import android.support.annotation.Nullable;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ZoneReport {
    private String mId;
    private String mDeviceId;
    private int mStation;
    private double mGrossIrrigation;
    private double mBeginningBalance;
    private double mNetIrrigation;
    private double mRainfall;
    private double mET;
    private double mEndingBalance;
    private DateTime mDate;

    public ZoneReport() {
        mId = null;
        mDeviceId = null;
        mDate = null;
        mStation = 0;
        mGrossIrrigation = 0.0;
        mBeginningBalance = 0.0;
        mNetIrrigation = 0.0;
        mRainfall = 0.0;
        mET = 0.0;
        mEndingBalance = 0.0;
    }

    /**
     * Resets every field to its default first, so keys absent from the JSON leave zeros and nulls.
     */
    public ZoneReport(JSONObject jsonObject) {
        this();
        updateZoneReport(jsonObject);
    }

    public void updateZoneReport(JSONObject jsonObject) {
        if (jsonObject != null) {
            // Each opt call falls back to the current field, so a partial JSON update changes only
            // the keys it contains. A number key holding a value that cannot be read as a number
            // also keeps the current value.
            mId = jsonObject.optString("id", mId);
            mDeviceId = jsonObject.optString("device_id", mDeviceId);
            mStation = jsonObject.optInt("station", mStation);
            mGrossIrrigation = jsonObject.optDouble("gross_irrigation", mGrossIrrigation);
            // The JSON key mbo_raw supplies the beginning balance, mbf_raw the ending balance, and
            // etc the ET value.
            mBeginningBalance = jsonObject.optDouble("mbo_raw", mBeginningBalance);
            mNetIrrigation = jsonObject.optDouble("net_irrigation", mNetIrrigation);
            mRainfall = jsonObject.optDouble("rainfall", mRainfall);
            mET = jsonObject.optDouble("etc", mET);
            mEndingBalance = jsonObject.optDouble("mbf_raw", mEndingBalance);

            try {
                // An absent date keeps the current one; an unparsable date leaves the date null
                // instead of failing the whole update.
                mDate = jsonObject.has("date") ? new DateTime(jsonObject.optString("date", null)) : mDate;
            } catch (Exception e) {
                mDate = null;
            }
        }
    }

    public void updateZoneReport(ZoneReport zoneReport) {
        // A null source changes nothing. Otherwise every field is replaced, nulls included. The
        // DateTime object is shared, which Joda-Time's immutable type allows.
        if (zoneReport != null) {
            mId = zoneReport.mId;
            mDeviceId = zoneReport.mDeviceId;
            mStation = zoneReport.mStation;
            mGrossIrrigation = zoneReport.mGrossIrrigation;
            mBeginningBalance = zoneReport.mBeginningBalance;
            mNetIrrigation = zoneReport.mNetIrrigation;
            mRainfall = zoneReport.mRainfall;
            mET = zoneReport.mET;
            mEndingBalance = zoneReport.mEndingBalance;
            mDate = zoneReport.mDate;
        }
    }

    @Nullable
    public String getId() { return mId; }

    @Nullable
    public String getDeviceId() { return mDeviceId; }

    public int getStation() { return mStation; }

    public double getGrossIrrigation() { return mGrossIrrigation; }

    public double getBeginningBalance() { return mBeginningBalance; }

    public double getNetIrrigation() { return mNetIrrigation; }

    public double getRainfall() { return mRainfall; }

    public double getET() { return mET; }

    public double getEndingBalance() { return mEndingBalance; }

    @Nullable
    public DateTime getDate() { return mDate; }
}
