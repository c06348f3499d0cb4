/*
 * Models the soil and watering parameters of one station (zone) on a device. JSON from the server
 * fills the fields and is kept as a snapshot. The UI reads each parameter by integer index as a
 * titled LandscapeAttribute with a unit, and changes editable ones through updateValue.
 * hasAnyValueChanged then reports whether anything differs from the snapshot, and getJSON writes
 * the fields back out. Percent-type values are stored as fractions and scaled by 100 only in
 * getAttribute and updateValue. A copy constructor and an update-from-source method let a working
 * copy be taken and later copied back.
 */
package com.mivirel.orbitsmarthome.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.shared.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class LandscapeDescription
{
    /**
     * Attribute indexes passed to getAttribute and updateValue. Indexes 0 to 21 name stored or
     * derived values; NUMBER_CYCLES is -1 so it stays outside that range.
     */
    private static final int APPLICATION_RATE = 0;
    private static final int IRRIGATION_EFFICIENCY = 1;
    private static final int PLANT_FACTOR = 2;
    private static final int MICRO_CLIMATE_FACTOR = 3;
    private static final int MAX_ALLOWABLE_DEPLETION = 4;
    private static final int FIELD_CAPACITY = 5;
    private static final int PERMANENT_WILTING_POINT = 6;
    private static final int ROOT_DEPTH = 7;
    private static final int ALLOWABLE_SOIL_ACCUMULATION = 8;
    private static final int INFILTRATION_RATE = 9;
    private static final int AVAILABLE_WATER = 10;
    private static final int FIELD_CAPACITY_DEPTH = 11;
    private static final int PERMANENT_WILTING_POINT_DEPTH = 12;
    private static final int PLANT_AVAILABLE_WATER = 13;
    private static final int READILY_AVAILABLE_WATER = 14;
    private static final int REPLENISHMENT_POINT = 15;
    private static final int STANDARD_RUNTIME = 16;
    private static final int MAX_RUNTIME_BEFORE_RUNOFF = 17;
    private static final int ET_O = 18;
    private static final int LANDSCAPE_COEFFICIENT = 19;
    private static final int ET_C = 20;
    private static final int CURRENT_WATER_LEVEL = 21;
    private static final int NUMBER_CYCLES = -1;
    /**
     * Lists the indexes that updateValue accepts. getAttribute does not search this array. It
     * treats an index as editable when it is below length − 1, which is 10. With these contents
     * that means exactly 0 through 9, plus -1. Any change to the array or the constants must keep
     * that count in step.
     */
    private static final int[] EDITABLE_VALUES = {
            MAX_ALLOWABLE_DEPLETION,
            FIELD_CAPACITY,
            PERMANENT_WILTING_POINT,
            ROOT_DEPTH,
            IRRIGATION_EFFICIENCY,
            APPLICATION_RATE,
            ALLOWABLE_SOIL_ACCUMULATION,
            INFILTRATION_RATE,
            NUMBER_CYCLES,
            PLANT_FACTOR,
            MICRO_CLIMATE_FACTOR};

    private double mMaxAllowableDepletion;
    private double mFieldCapacity;
    private double mPermanentWiltingPoint;
    private double mRootDepth;
    private double mIrrigationEfficiency;
    private double mApplicationRate;
    private double mAllowableSoilAccumulation;
    private double mInfiltrationRate;
    private String mId;
    private String mDeviceId;
    private int mStation;
    private double mPlantFactor;
    private double mMicroClimateFactor;
    private double mFieldCapacityDepth;
    private double mReplenishmentPoint;
    private double mReadilyAvailableWater;
    private double mCurrentWaterLevel;
    private double mAvailableWater;
    private double mPermanentWiltingPointDepth;
    private double mETO;
    private double mETC;
    /**
     * Defaults to 4 and changes only through updateValue. It is not read from or written to JSON,
     * and neither equals nor hasAnyValueChanged compares it.
     */
    private int mNumberOfCycles = 4;
    private int mMaxRuntimeBeforeRunoff;
    /**
     * Read from and written to JSON and exposed by getSchedulingMultiplier, but it has no
     * attribute index.
     */
    private double mSchedulingMultiplier;

    /**
     * The last JSON object applied by updateLandscapeDescription(JSONObject). hasAnyValueChanged
     * compares the current fields against it. It stays null for an object that was never filled
     * from JSON.
     */
    private JSONObject mJSON;
    /**
     * Shared starting state for both public constructors. Fields not set here keep Java's default
     * of 0 before the update call overlays them.
     */
    private LandscapeDescription()
    {
        mId = null;
        mStation = 0;
        mJSON = null;
        mDeviceId = null;
        mFieldCapacityDepth = 0;
        mCurrentWaterLevel = 0;
    }

    LandscapeDescription(JSONObject json)
    {
        // The defaults must be in place first, because every opt call in the update falls back to
        // the field's current value.
        this();
        updateLandscapeDescription(json);
    }

    public LandscapeDescription(LandscapeDescription source)
    {
        this();
        // Copies every field except mNumberOfCycles, so the copy starts at 4 cycles. It shares the
        // source's mJSON reference, so the copy's hasAnyValueChanged compares against the same
        // snapshot.
        updateLandscapeDescription(source);
    }

    @Override
    public boolean equals(Object obj)
    {
        // The instanceof test already rejects null. Ids and device ids match when both are null or
        // both hold equal strings. Doubles are compared with ==, so a NaN field makes an object
        // unequal even to itself. mJSON and mNumberOfCycles are not compared.
        if (obj != null && obj instanceof LandscapeDescription)
        {
            LandscapeDescription desc = (LandscapeDescription)obj;
            return (mId == null && desc.mId == null || mId != null && desc.mId != null &&
                    mId.equals(desc.mId)) &&
                (mDeviceId == null && desc.mDeviceId == null || mDeviceId != null && desc.mDeviceId != null &&
                        mDeviceId.equals(desc.mDeviceId)) &&
                (mStation == desc.mStation) &&
                (mMaxAllowableDepletion == desc.mMaxAllowableDepletion) &&
                (mFieldCapacity == desc.mFieldCapacity) &&
                (mPermanentWiltingPoint == desc.mPermanentWiltingPoint) &&
                (mRootDepth == desc.mRootDepth) &&
                (mIrrigationEfficiency == desc.mIrrigationEfficiency) &&
                (mApplicationRate == desc.mApplicationRate) &&
                (mAllowableSoilAccumulation == desc.mAllowableSoilAccumulation) &&
                (mInfiltrationRate == desc.mInfiltrationRate) &&
                (mPlantFactor == desc.mPlantFactor) &&
                (mMicroClimateFactor == desc.mMicroClimateFactor) &&
                (mFieldCapacityDepth == desc.mFieldCapacityDepth) &&
                (mPermanentWiltingPointDepth == desc.mPermanentWiltingPointDepth) &&
                (mAvailableWater == desc.mAvailableWater) &&
                (mReadilyAvailableWater == desc.mReadilyAvailableWater) &&
                (mReplenishmentPoint == desc.mReplenishmentPoint) &&
                (mETO == desc.mETO) &&
                (mETC == desc.mETC) &&
                (mCurrentWaterLevel == desc.mCurrentWaterLevel) &&
                (mMaxRuntimeBeforeRunoff == desc.mMaxRuntimeBeforeRunoff) &&
                (mSchedulingMultiplier == desc.mSchedulingMultiplier);
        }

        return false;
    }

    /**
     * Merges rather than replaces: each key that is missing, or not a number where one is
     * expected, keeps the field's current value, so a partial object updates only what it carries.
     * The object passed in then becomes the new snapshot. A null json changes nothing, including
     * the snapshot.
     */
    private void updateLandscapeDescription(JSONObject json)
    {
        if (json != null)
        {
            mId = json.optString("id", mId);
            mDeviceId = json.optString("device_id", mDeviceId);
            mStation = json.optInt("station", mStation);
            mMaxAllowableDepletion = json.optDouble("max_allowable_depletion", mMaxAllowableDepletion);
            mFieldCapacity = json.optDouble("field_capacity", mFieldCapacity);
            mPermanentWiltingPoint = json.optDouble("permanent_wilting_point", mPermanentWiltingPoint);
            mRootDepth = json.optDouble("root_depth", mRootDepth);
            mIrrigationEfficiency = json.optDouble("efficiency", mIrrigationEfficiency);
            mApplicationRate = json.optDouble("application_rate", mApplicationRate);
            mAllowableSoilAccumulation = json.optDouble("allowable_soil_acc", mAllowableSoilAccumulation);
            mInfiltrationRate = json.optDouble("infiltration_rate", mInfiltrationRate);
            mPlantFactor = json.optDouble("plant_factor", mPlantFactor);
            mMicroClimateFactor = json.optDouble("micro_climate", mMicroClimateFactor);
            mFieldCapacityDepth = json.optDouble("field_capacity_depth", mFieldCapacityDepth);
            mPermanentWiltingPointDepth = json.optDouble("pwp_depth", mPermanentWiltingPointDepth);
            mAvailableWater = json.optDouble("available_water", mAvailableWater);
            mReadilyAvailableWater = json.optDouble("readily_available_water", mReadilyAvailableWater);
            mReplenishmentPoint = json.optDouble("replenishment_point", mReplenishmentPoint);
            mETO = json.optDouble("eto", mETO);
            mETC = json.optDouble("etc", mETC);
            mCurrentWaterLevel = json.optDouble("current_water_level", mCurrentWaterLevel);
            mMaxRuntimeBeforeRunoff = json.optInt("max_runtime", mMaxRuntimeBeforeRunoff);
            mSchedulingMultiplier = json.optDouble("scheduling_multiplier", mSchedulingMultiplier);
            mJSON = json;
        }
    }

    /**
     * Copies the source's fields straight across and ignores a null source. mNumberOfCycles is
     * left alone, and the snapshot reference is shared rather than cloned.
     */
    void updateLandscapeDescription(LandscapeDescription source)
    {
        if (source != null)
        {
            mId = source.mId;
            mDeviceId = source.mDeviceId;
            mStation = source.mStation;
            mMaxAllowableDepletion = source.mMaxAllowableDepletion;
            mFieldCapacity = source.mFieldCapacity;
            mPermanentWiltingPoint = source.mPermanentWiltingPoint;
            mRootDepth = source.mRootDepth;
            mIrrigationEfficiency = source.mIrrigationEfficiency;
            mApplicationRate = source.mApplicationRate;
            mAllowableSoilAccumulation = source.mAllowableSoilAccumulation;
            mInfiltrationRate = source.mInfiltrationRate;
            mPlantFactor = source.mPlantFactor;
            mMicroClimateFactor = source.mMicroClimateFactor;
            mFieldCapacityDepth = source.mFieldCapacityDepth;
            mPermanentWiltingPointDepth = source.mPermanentWiltingPointDepth;
            mAvailableWater = source.mAvailableWater;
            mReadilyAvailableWater = source.mReadilyAvailableWater;
            mReplenishmentPoint = source.mReplenishmentPoint;
            mETO = source.mETO;
            mETC = source.mETC;
            mCurrentWaterLevel = source.mCurrentWaterLevel;
            mMaxRuntimeBeforeRunoff = source.mMaxRuntimeBeforeRunoff;
            mSchedulingMultiplier = source.mSchedulingMultiplier;
            mJSON = source.mJSON;
        }
    }

    public JSONObject getJSON()
    {
        // Writes the same keys that the JSON update reads, so the output can be parsed back by
        // updateLandscapeDescription. mNumberOfCycles is not included.
        JSONObject landscapeJSON = new JSONObject();
        try
        {
            landscapeJSON.put("id", mId);
            landscapeJSON.put("device_id", mDeviceId);
            landscapeJSON.put("station", mStation);
            landscapeJSON.put("max_allowable_depletion", mMaxAllowableDepletion);
            landscapeJSON.put("field_capacity", mFieldCapacity);
            landscapeJSON.put("permanent_wilting_point", mPermanentWiltingPoint);
            landscapeJSON.put("root_depth", mRootDepth);
            landscapeJSON.put("efficiency", mIrrigationEfficiency);
            landscapeJSON.put("application_rate", mApplicationRate);
            landscapeJSON.put("allowable_soil_acc", mAllowableSoilAccumulation);
            landscapeJSON.put("infiltration_rate", mInfiltrationRate);
            landscapeJSON.put("plant_factor", mPlantFactor);
            landscapeJSON.put("micro_climate", mMicroClimateFactor);
            landscapeJSON.put("field_capacity_depth", mFieldCapacityDepth);
            landscapeJSON.put("pwp_depth", mPermanentWiltingPointDepth);
            landscapeJSON.put("available_water", mAvailableWater);
            landscapeJSON.put("readily_available_water", mReadilyAvailableWater);
            landscapeJSON.put("replenishment_point", mReplenishmentPoint);
            landscapeJSON.put("eto", mETO);
            landscapeJSON.put("etc", mETC);
            landscapeJSON.put("current_water_level", mCurrentWaterLevel);
            landscapeJSON.put("max_runtime", mMaxRuntimeBeforeRunoff);
            landscapeJSON.put("scheduling_multiplier", mSchedulingMultiplier);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return landscapeJSON;
    }

    public boolean hasAnyValueChanged()
    {
        // Compares each field with the snapshot's value and returns false when there is no
        // snapshot. A key missing from the snapshot reads as NaN, which equals nothing, so it
        // counts as changed. mId, mDeviceId, mStation and mNumberOfCycles are not checked, so
        // changing only the cycle count reports no change. Example: with a snapshot depletion of
        // 0.4, updateValue(50, MAX_ALLOWABLE_DEPLETION) stores 0.5 and the method returns true.
        return mJSON != null && !(mMaxAllowableDepletion == mJSON.optDouble("max_allowable_depletion") &&
                mFieldCapacity == mJSON.optDouble("field_capacity") &&
                mPermanentWiltingPoint == mJSON.optDouble("permanent_wilting_point") &&
                mRootDepth == mJSON.optDouble("root_depth") &&
                mIrrigationEfficiency == mJSON.optDouble("efficiency") &&
                mApplicationRate == mJSON.optDouble("application_rate") &&
                mAllowableSoilAccumulation == mJSON.optDouble("allowable_soil_acc") &&
                mInfiltrationRate == mJSON.optDouble("infiltration_rate") &&
                mPlantFactor == mJSON.optDouble("plant_factor") &&
                mMicroClimateFactor == mJSON.optDouble("micro_climate") &&
                mFieldCapacityDepth == mJSON.optDouble("field_capacity_depth") &&
                mPermanentWiltingPointDepth == mJSON.optDouble("pwp_depth") &&
                mAvailableWater == mJSON.optDouble("available_water") &&
                mReadilyAvailableWater == mJSON.optDouble("readily_available_water") &&
                mReplenishmentPoint == mJSON.optDouble("replenishment_point") &&
                mETO == mJSON.optDouble("eto") &&
                mETC == mJSON.optDouble("etc") &&
                mCurrentWaterLevel == mJSON.optDouble("current_water_level") &&
                mMaxRuntimeBeforeRunoff == mJSON.optDouble("max_runtime") &&
                mSchedulingMultiplier == mJSON.optDouble("scheduling_multiplier"));
    }

    public String getId()
    {
        return mId;
    }

    public String getDeviceId()
    {
        return mDeviceId;
    }

    public int getStation()
    {
        return mStation;
    }

    public int getMoisturePercent()
    {
        // Places the current level on a scale where the replenishment point is 0% and the
        // replenishment point plus readily available water is 100%. Example: level 1.2,
        // replenishment 0.8 and readily available 0.5 give 0.4 / 0.5 * 100 = 80. The cast
        // truncates before the clamp, so -0.3 becomes 0. If readily available water is 0, the
        // division yields infinity or NaN; the cast makes these MAX_VALUE, MIN_VALUE or 0, which
        // the clamp bounds to 100, 0 or 0.
        int moisturePercent = (int)((mCurrentWaterLevel - mReplenishmentPoint) / mReadilyAvailableWater * 100);
        if (moisturePercent < 0) {
            moisturePercent = 0;
        } else if (moisturePercent > 100) {
            moisturePercent = 100;
        }

        return moisturePercent;
    }

    public double getSchedulingMultiplier()
    {
        return mSchedulingMultiplier;
    }

    public LandscapeAttribute getAttribute(int attribute, Context context)
    {
        // These defaults give an unknown index an empty title, an empty unit and value 0 instead
        // of an exception.
        double attributeValue = 0;
        Spanned attributeString = getTitle("");
        String attributeUnit = "";

        switch (attribute)
        {
            case APPLICATION_RATE:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_application_rate));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch_per_hour);
                attributeValue = mApplicationRate;
                break;
            }
            case IRRIGATION_EFFICIENCY:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_irrigation_efficiency));
                attributeUnit = context.getString(R.string.zone_advanced_unit_percent);
                // Fraction-stored percentages are shown ×100, so an efficiency of 0.75 appears as
                // 75; updateValue divides by 100 again.
                attributeValue = mIrrigationEfficiency * 100;
                break;
            }
            case PLANT_FACTOR:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_plant_et));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch_per_day);
                attributeValue = mPlantFactor;
                break;
            }
            case MICRO_CLIMATE_FACTOR:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_climate_et));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch_per_day);
                attributeValue = mMicroClimateFactor;
                break;
            }
            case MAX_ALLOWABLE_DEPLETION:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_max_allowable_depletion));
                attributeUnit = context.getString(R.string.zone_advanced_unit_percent);
                attributeValue = mMaxAllowableDepletion * 100;
                break;
            }
            case FIELD_CAPACITY:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_field_capacity));
                attributeUnit = context.getString(R.string.zone_advanced_unit_percent);
                attributeValue = mFieldCapacity * 100;
                break;
            }
            case PERMANENT_WILTING_POINT:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_permanent_wilting_point));
                attributeUnit = context.getString(R.string.zone_advanced_unit_percent);
                attributeValue = mPermanentWiltingPoint * 100;
                break;
            }
            case ROOT_DEPTH:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_root_zone_depth));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch);
                attributeValue = mRootDepth;
                break;
            }
            case ALLOWABLE_SOIL_ACCUMULATION:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_allowable_soil_accumulation));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch);
                attributeValue = mAllowableSoilAccumulation;
                break;
            }
            case INFILTRATION_RATE:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_infiltration_rate));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch_per_hour);
                attributeValue = mInfiltrationRate;
                break;
            }
            case AVAILABLE_WATER:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_available_water));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch);
                attributeValue = mAvailableWater;
                break;
            }
            case FIELD_CAPACITY_DEPTH:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_field_capacity_depth));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch);
                attributeValue = mFieldCapacityDepth;
                break;
            }
            case PERMANENT_WILTING_POINT_DEPTH:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_permanent_wilting_point_depth));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch);
                attributeValue = mPermanentWiltingPointDepth;
                break;
            }
            case PLANT_AVAILABLE_WATER:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_plant_available_water));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch);
                // Derived, not stored: field capacity depth minus wilting point depth, for example
                // 2.0 − 0.8 = 1.2.
                attributeValue = mFieldCapacityDepth - mPermanentWiltingPointDepth;
                break;
            }
            case READILY_AVAILABLE_WATER:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_readily_available_water));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch);
                attributeValue = mReadilyAvailableWater;
                break;
            }
            case REPLENISHMENT_POINT:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_replenishment_point));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch);
                attributeValue = mReplenishmentPoint;
                break;
            }
            case STANDARD_RUNTIME:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_standard_runtime));
                attributeUnit = context.getString(R.string.zone_advanced_unit_minute);
                // 60 × readily available water / (application rate × efficiency). Example: 0.5,
                // 1.5 and 0.75 give 30 / 1.125 ≈ 26.7 minutes. A zero rate or efficiency makes the
                // result infinite or NaN.
                attributeValue = 60*mReadilyAvailableWater / (mApplicationRate * mIrrigationEfficiency);
                break;
            }
            case MAX_RUNTIME_BEFORE_RUNOFF:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_max_runtime_before_runoff));
                attributeUnit = context.getString(R.string.zone_advanced_unit_minute);
                attributeValue = mMaxRuntimeBeforeRunoff;
                break;
            }
            case ET_O:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_et_o));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch_per_day);
                attributeValue = mETO;
                break;
            }
            case LANDSCAPE_COEFFICIENT:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_landscape_coefficient));
                attributeUnit = "";
                // Product of the two factors, for example 0.8 × 1.1 = 0.88; it has no unit, so the
                // unit string is empty.
                attributeValue = mPlantFactor * mMicroClimateFactor;
                break;
            }
            case ET_C:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_et_c));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch_per_day);
                attributeValue = mETC;
                break;
            }
            case CURRENT_WATER_LEVEL:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_current_water_level));
                attributeUnit = context.getString(R.string.zone_advanced_unit_inch);
                attributeValue = mCurrentWaterLevel;
                break;
            }
            case NUMBER_CYCLES:
            {
                attributeString = getTitle(context.getString(R.string.zone_advanced_number_cycles));
                attributeUnit = "";
                // The only integer attribute: widened to double here, and truncated back by
                // updateValue.
                attributeValue = mNumberOfCycles;
                break;
            }
        }

        // editable holds for indexes below EDITABLE_VALUES.length − 1 = 10. So APPLICATION_RATE
        // (0) and NUMBER_CYCLES (-1) are editable, while AVAILABLE_WATER (10) and every higher
        // index are not.
        return new LandscapeAttribute(attributeString, attributeValue, attributeUnit, (EDITABLE_VALUES.length - 1) > attribute);
    }

    @TargetApi(24)
    private Spanned getTitle(String title)
    {
        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24, hence
        // @TargetApi(24); otherwise the older one-argument form is used.
        if(Utilities.isNuggetOrGreater())
        {
            return Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(title);
        }
    }

    public void updateValue(double value, int index)
    {
        // Takes values in the display units that getAttribute produces, so percentages are divided
        // by 100 before storing: 40 becomes 0.4. Indexes outside EDITABLE_VALUES, such as the
        // derived ones, match no case and leave the object unchanged.
        switch (index)
        {
            case MAX_ALLOWABLE_DEPLETION:
            {
                mMaxAllowableDepletion = value / 100;
                break;
            }
            case FIELD_CAPACITY:
            {
                mFieldCapacity = value / 100;
                break;
            }
            case PERMANENT_WILTING_POINT:
            {
                mPermanentWiltingPoint = value / 100;
                break;
            }
            case ROOT_DEPTH:
            {
                mRootDepth = value;
                break;
            }
            case IRRIGATION_EFFICIENCY:
            {
                mIrrigationEfficiency = value / 100;
                break;
            }
            case APPLICATION_RATE:
            {
                mApplicationRate = value;
                break;
            }
            case ALLOWABLE_SOIL_ACCUMULATION:
            {
                mAllowableSoilAccumulation = value;
                break;
            }
            case INFILTRATION_RATE:
            {
                mInfiltrationRate = value;
                break;
            }
            case PLANT_FACTOR:
            {
                mPlantFactor = value;
                break;
            }
            case MICRO_CLIMATE_FACTOR:
            {
                mMicroClimateFactor = value;
                break;
            }
            case NUMBER_CYCLES:
            {
                // The cast truncates toward zero, so 3.9 becomes 3 and -0.5 becomes 0.
                mNumberOfCycles = (int)value;
                break;
            }
        }
    }

    /**
     * One display row built by getAttribute. The title and unit are final, while the value and
     * editable flag are public and can be reassigned.
     */
    public static class LandscapeAttribute
    {
        public final Spanned attributeTitle;
        public final String attributeUnit;
        public double attributeValue;
        public boolean editable;

        LandscapeAttribute(Spanned title, double value, String unit, boolean editable)
        {
            attributeTitle = title;
            attributeValue = value;
            attributeUnit = unit;
            this.editable = editable;
        }
    }
}
