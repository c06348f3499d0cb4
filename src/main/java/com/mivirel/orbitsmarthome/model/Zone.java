/*
 * Holds one irrigation zone's settings and catch cup test results, builds it from JSON or writes
 * it to JSON, and turns its stored codes into display strings through Android resources. Unset
 * numeric fields hold -1 and unset strings hold null. copy, getJSON and isFirstTimeSmartSetup all
 * rely on those markers to tell entered details from missing ones. The catch cup volumes and run
 * time feed getApplicationRate and getCupDistributionUniformity. hasBadApplicationRate and
 * hasBadDistributionUniformity compare those results with per-sprinkler-type thresholds.
 * isOverWatering reads the shared Model singleton to see whether the active timer also waters this
 * station in a custom program.
 */
package com.mivirel.orbitsmarthome.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.mivirel.orbitsmarthome.OrbitApplication;
import com.mivirel.orbitsmarthome.R;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage class for OrbitMode zone information
 */
public class Zone {
    // Thresholds below which catch cup results are considered bad, per sprinkler type
    private static final int DISTRIBUTION_UNIFORMITY_DEFAULT = 65;
    /**
     * The APPLICATION_RATE values are in inches per hour and are compared with getApplicationRate.
     * The DISTRIBUTION_UNIFORMITY values are percentages compared with
     * getCupDistributionUniformity. Only a result strictly below its threshold counts as bad.
     */
    private static final double APPLICATION_RATE_DEFAULT = 1.0;
    private static final int DISTRIBUTION_UNIFORMITY_ROTOR = 75;
    private static final double APPLICATION_RATE_ROTOR = 0.5;
    private static final int DISTRIBUTION_UNIFORMITY_SPRAY = 65;
    private static final double APPLICATION_RATE_SPRAY = 1.75;
    private static final int DISTRIBUTION_UNIFORMITY_DRIP = 85;
    private static final double APPLICATION_RATE_DRIP = 1.0;

    /**
     * In-memory image. When it is set, getJSON sends it as encoded image data in place of
     * mImageUrl.
     */
    private Bitmap mBitmap;
    private int mZoneStation;
    private String mZoneName;
    private boolean mEnabled;
    private boolean mSmart;
    /**
     * Catch cup test run time in minutes. A value of 0 makes getApplicationRate return 0 instead
     * of dividing by zero.
     */
    private int mCatchCupRunTime;
    /**
     * -1 means unknown. setSunShade stores 1, 12 or 24 for the three sun categories.
     */
    private int mHoursSun;
    private String mSoilType;
    /**
     * -1 means the sprinkler count has not been entered.
     */
    private int mNumSprinklers;
    private String mSprinklerType;
    /**
     * Cup volumes in milliliters, kept in entry order, or null when no test is recorded. They are
     * copied on every set and get, so no caller holds this array.
     */
    private int[] mCatchCupVolumes;
    private String mImageUrl;
    private String mLandscapeType;
    private String mSlopeType;
    /**
     * -1 means no slope grade has been chosen. getSlopeString labels only 0, 4, 7 and 13.
     */
    private int mSlopeGrade;

    /**
     * Create a new zone instance and set up some initial parameters
     */
    public Zone(int station, String name) {
        mZoneStation = station;
        mZoneName = name;
        // -1 and null mark each landscape detail as not yet entered. mSmart stays false, and
        // mBitmap and mImageUrl stay null, by field default.
        mHoursSun = -1;
        mEnabled = true;
        mSlopeGrade = -1;
        mSoilType = null;
        mSlopeType = null;
        mNumSprinklers = -1;
        mSprinklerType = null;
        mLandscapeType = null;
        mCatchCupVolumes = null;
        mCatchCupRunTime = 0;
    }

    public Zone(Zone zone) {
        // Starts from the other zone's station and name, then copy brings over the rest. Details
        // left unset in the source keep the unset values this constructor gave them.
        this(zone.mZoneStation, zone.mZoneName);
        copy(zone);
    }

    public Zone(JSONObject jsonObject) {
        // The placeholder station and name are replaced below when JSON is given. A null object
        // leaves station 1 and an empty name, which getName shows as the default label.
        this(1, "");

        // Copy and save the parameters in the JSONObject
        if (jsonObject != null) {
            // required
            mZoneName = jsonObject.optString("name");
            // optInt returns 0 when the key is missing or not numeric. A JSON object without a
            // station therefore yields station 0, not the 1 set above.
            mZoneStation = jsonObject.optInt("station");

            // optional with defaults
            mEnabled = jsonObject.optBoolean("enabled", true);
            // At this point each fallback getter still returns the constructor's unset value (-1,
            // null or false), so an absent key keeps that value.
            mSlopeGrade = jsonObject.optInt("slope_grade", getSlopeGrade());
            mSoilType = jsonObject.optString("soil_type", getSoilType());
            mNumSprinklers = jsonObject.optInt("num_sprinklers", getSprinklerCount());
            mSprinklerType = jsonObject.optString("sprinkler_type", getSprinklerType());
            mLandscapeType = jsonObject.optString("landscape_type", getLandscapeType());
            mCatchCupRunTime = jsonObject.optInt("catch_cup_run_time", getCatchCupRunTime());
            mSmart = jsonObject.optBoolean("smart_watering_enabled", isSmart());
            mImageUrl = jsonObject.optString("image_url", getImageUrl());

            // special handling
            setSunShade(jsonObject.optString("sun_shade", null));

            // Entries that are not numbers become 0 through optInt. setCatchCupVolumes stores its
            // own copy of the parsed array.
            JSONArray catchCupJSON = jsonObject.optJSONArray("catch_cup_volumes");
            if (catchCupJSON != null) {
                int[] catchCupVolumes = new int[catchCupJSON.length()];
                for (int i = 0; i < catchCupVolumes.length; i++) {
                    catchCupVolumes[i] = catchCupJSON.optInt(i);
                }
                setCatchCupVolumes(catchCupVolumes);
            }

        }
    }

    /**
     * Station, image URL, name, enabled, smart flag and run time are always overwritten. The
     * detail fields further down are copied only when set in the source, so copying a partly
     * filled zone keeps this zone's own values for the details the source lacks.
     */
    public void copy(Zone zone) {
        mZoneStation = zone.mZoneStation;
        mImageUrl = zone.mImageUrl;
        mZoneName = zone.mZoneName;
        mEnabled = zone.mEnabled;
        mSmart = zone.mSmart;
        mCatchCupRunTime = zone.mCatchCupRunTime;

        // bitmap copy requires special handling
        Bitmap bitmap = zone.getImage();
        if (bitmap != null) {
            // Uses createScaledBitmap at the source's own width and height, with no filtering. A
            // null source image leaves mBitmap as it was.
            mBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        }

        if (zone.mHoursSun != -1)
            mHoursSun = zone.mHoursSun;
        if (zone.mSoilType != null)
            mSoilType = zone.mSoilType;
        if (zone.mSlopeGrade != -1)
            mSlopeGrade = zone.mSlopeGrade;
        if (zone.mNumSprinklers != -1)
            mNumSprinklers = zone.mNumSprinklers;
        if (zone.mSprinklerType != null)
            mSprinklerType = zone.mSprinklerType;
        if (zone.mLandscapeType != null)
            mLandscapeType = zone.mLandscapeType;
        if (zone.mCatchCupVolumes != null)
            mCatchCupVolumes = Arrays.copyOf(zone.mCatchCupVolumes, zone.mCatchCupVolumes.length);
    }

    /**
     * Get and set the zone information such as image, name, status, etc.
     */
    public void setStation(int station) {
        mZoneStation = station;
    }

    public int getStation() {
        return mZoneStation;
    }

    public void setName(String name) {
        mZoneName = name;
    }

    public String getName() {
        // A null or empty name falls back to the localized default label formatted with the
        // station number; for example, station 3 gets that label with 3. This needs the
        // application context to be available.
        if (mZoneName == null || mZoneName.length() == 0) {
            Context context = OrbitApplication.getContext();
            return context.getString(R.string.zone_name_default, mZoneStation);
        }

        return mZoneName;
    }

    public void setSmart(boolean enabled) {
        mSmart = enabled;
    }

    public boolean isSmart() {
        return mSmart;
    }

    //region Basic Getters and Setters
    public void setImage(Bitmap bitmap) { mBitmap = bitmap; }

    public Bitmap getImage() { return mBitmap; }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setCatchCupRunTime(int runTimeMinutes) {
        mCatchCupRunTime = runTimeMinutes;
    }

    public int getCatchCupRunTime() {
        return mCatchCupRunTime;
    }

    public void setSprinklerCount(int number) {
        mNumSprinklers = number;
    }

    public int getSprinklerCount() {
        return mNumSprinklers;
    }

    /**
     * Returns an empty string while the count is -1. Otherwise it picks the single or multiple
     * resource with the count and the sprinkler type name, and uses the generic sprinkler word
     * when the type is unset or unlisted. For example, 4 spray heads use the multiple form with 4
     * and the spray label.
     */
    public String getSprinklerCountString(Context context) {
        String sprinklersString = "";
        if (mNumSprinklers != -1) {
            String typePlural = getSprinklerTypeString(context);
            if (typePlural == null || typePlural.length() == 0) {
                typePlural = context.getString(R.string.zone_sprinkler);
            }

            sprinklersString = (mNumSprinklers == 1) ?
                    context.getString(R.string.zone_head_count_single, mNumSprinklers, typePlural) :
                    context.getString(R.string.zone_head_count_multiple, mNumSprinklers, typePlural);
        }

        return sprinklersString;
    }

    public void setSoilType(String soilType) {
        mSoilType = soilType;
    }

    public String getSoilType() {
        return mSoilType;
    }

    /**
     * Maps the stored soil code to its localized name. Null or any unlisted code gives an empty
     * string.
     */
    public String getSoilTypeString(Context context) {
        String soilTypeString = "";
        if (mSoilType == null) {
            return soilTypeString;
        }

        switch (mSoilType) {
            case "clay":
                soilTypeString = context.getString(R.string.zone_soil_type_clay);
                break;
            case "clay_loam":
                soilTypeString = context.getString(R.string.zone_soil_type_clay_loam);
                break;
            case "loam":
                soilTypeString = context.getString(R.string.zone_soil_type_loam);
                break;
            case "sandy_loam":
                soilTypeString = context.getString(R.string.zone_soil_type_sandy_loam);
                break;
            case "sandy":
                soilTypeString = context.getString(R.string.zone_soil_type_sand);
                break;
            case "other":
                soilTypeString = context.getString(R.string.zone_soil_type_unknown);
                break;
            default:
                break;
        }
        return soilTypeString;
    }

    public void setLandscapeType(String landscapeType) {
        mLandscapeType = landscapeType;
    }

    public String getLandscapeType() {
        return mLandscapeType;
    }

    /**
     * Maps the landscape code to its localized name. Null or any unlisted code gives an empty
     * string.
     */
    public String getLandscapeTypeString(Context context) {
        String landscapeTypeString = "";
        if (mLandscapeType == null) {
            return landscapeTypeString;
        }

        switch (mLandscapeType) {
            case "cool_season_turf":
                landscapeTypeString = context.getString(R.string.zone_plant_type_cool_season_turf);
                break;
            case "warm_season_turf":
                landscapeTypeString = context.getString(R.string.zone_plant_type_warm_season_turf);
                break;
            case "annual_flowers":
                landscapeTypeString = context.getString(R.string.zone_plant_type_annual_flowers);
                break;
            case "trees":
                landscapeTypeString = context.getString(R.string.zone_plant_type_trees);
                break;
            case "shrubs_perennials":
                landscapeTypeString = context.getString(R.string.zone_plant_type_shrubs_perennials);
                break;
            case "desert_plants":
                landscapeTypeString = context.getString(R.string.zone_plant_type_desert_plants);
                break;
            default:
                break;
        }
        return landscapeTypeString;
    }

    public void setSlopeType(String slopeType) {
        mSlopeType = slopeType;
    }

    public String getSlopeType() {
        return mSlopeType;
    }

    public void setSlopeGrade(int slopeGrade) {
        mSlopeGrade = slopeGrade;
    }

    public int getSlopeGrade() {
        return mSlopeGrade;
    }

    /**
     * Only grades 0, 4, 7 and 13 have labels. -1 and every other value give an empty string,
     * because default shares the -1 branch.
     */
    public String getSlopeString(Context context) {
        String slopeString;
        switch (mSlopeGrade) {
            default:
            case -1:
                slopeString = "";
                break;
            case 0:
                slopeString = context.getString(R.string.zone_slope_grade_zero);
                break;
            case 4:
                slopeString = context.getString(R.string.zone_slope_grade_four);
                break;
            case 7:
                slopeString = context.getString(R.string.zone_slope_grade_seven);
                break;
            case 13:
                slopeString = context.getString(R.string.zone_slope_grade_thirteen);
                break;
        }
        return slopeString;
    }

    public void setHoursSun(int hoursSun) {
        mHoursSun = hoursSun;
    }

    public int getHoursSun() {
        return mHoursSun;
    }

    /**
     * full_shade becomes 1 hour and full_sun becomes 24. partial_shade and any other text become
     * 12. Null resets the value to -1 (unknown).
     */
    public void setSunShade(String sunShade) {
        if (sunShade == null) {
            mHoursSun = -1;
        } else {
            switch (sunShade) {
                case "full_shade":
                    mHoursSun = 1;
                    break;
                case "full_sun":
                    mHoursSun = 24;
                    break;
                case "partial_shade":
                default:
                    mHoursSun = 12;
                    break;
            }
        }
    }

    /**
     * Works as the reverse of setSunShade using ranges. Hours at or below 1, including the unset
     * -1, read as full_shade; exactly 24 reads as full_sun; anything else is partial_shade, so 6
     * hours reports partial_shade.
     */
    public String getSunShade() {
        String sunShade = "partial_shade";
        if (mHoursSun <= 1) {
            sunShade = "full_shade";
        } else if (mHoursSun == 24) {
            sunShade = "full_sun";
        }

        return sunShade;
    }

    public String getSunString(Context context) {
        String sunString = "";
        // This check is needed because getSunShade would report full_shade for the unset value -1.
        if (mHoursSun == -1)
            return sunString;

        switch (getSunShade()) {
            case "full_shade":
                sunString = context.getString(R.string.zone_sun_shade);
                break;
            case "partial_shade":
                sunString = context.getString(R.string.zone_sun_partial);
                break;
            case "full_sun":
                sunString = context.getString(R.string.zone_sun_full);
                break;
        }

        return sunString;
    }

    public void setSprinklerType(String sprinklerType) {
        mSprinklerType = sprinklerType;
    }

    public String getSprinklerType() {
        return mSprinklerType;
    }

    /**
     * Maps the sprinkler code to its localized name. Null or unlisted codes give an empty string,
     * which getSprinklerCountString replaces with the generic word.
     */
    public String getSprinklerTypeString(Context context) {
        String typeString = "";
        if (mSprinklerType == null) {
            return typeString;
        }

        switch (mSprinklerType) {
            case "impact":
                typeString = context.getString(R.string.zone_head_type_impact);
                break;
            case "spray":
                typeString = context.getString(R.string.zone_head_type_spray);
                break;
            case "drip":
                typeString = context.getString(R.string.zone_head_type_drip);
                break;
            case "rotor":
                typeString = context.getString(R.string.zone_head_type_rotor);
                break;
            case "rotory":
                typeString = context.getString(R.string.zone_head_type_rotary);
                break;
            case "mixed":
                typeString = context.getString(R.string.zone_head_type_mixed);
                break;
        }

        return typeString;
    }

    /**
     * Stores a copy so the caller can change its array later without altering this zone. Null
     * clears the test data.
     */
    public void setCatchCupVolumes(int[] catchCupVolumes) {
        if (catchCupVolumes == null) {
            mCatchCupVolumes = null;
        } else {
            mCatchCupVolumes = Arrays.copyOf(catchCupVolumes, catchCupVolumes.length);
        }
    }

    public int[] getCatchCupVolumes() {
        // Returns a copy, so callers cannot reorder or edit the stored volumes.
        return (mCatchCupVolumes == null) ? null : Arrays.copyOf(mCatchCupVolumes, mCatchCupVolumes.length);
    }

    /**
     * Empty when no test is recorded. Otherwise it gives the cup count with single or plural
     * wording; an empty array still uses the plural form with 0.
     */
    public String getCatchCupString(Context context) {
        String catchCupString = "";
        if (mCatchCupVolumes == null)
            return catchCupString;

        catchCupString = (mCatchCupVolumes.length == 1) ?
                context.getString(R.string.zone_cup_count_single, mCatchCupVolumes.length) :
                context.getString(R.string.zone_cup_count_multiple, mCatchCupVolumes.length);
        return catchCupString;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
    //endregion

    /**
     * Indicates whether the zone is still in first time smart watering setup. This is the case when:
     * 1. No catch cup volumes are known yet (the catch cup array is null).
     * 2. The catch cup volumes are empty.
     * 3. None of the landscaping details have been filled out.
     *
     * @return True if user is still setting up smart watering, false if they've completed it.
     */
    public boolean isFirstTimeSmartSetup() {
        // A zone with cup data and any one detail filled in counts as set up. Slope grade, run
        // time and image play no part in this check.
        return (mCatchCupVolumes == null ||
                mCatchCupVolumes.length == 0 ||
                (mHoursSun == -1 &&
                mSoilType == null &&
                mSlopeType == null &&
                mNumSprinklers == -1 &&
                mSprinklerType == null &&
                mLandscapeType == null));
    }

    /**
     * Checks if the device reports smart watering is enabled.
     *
     * @return True if smart watering is enabled, false otherwise.
     */
    public boolean isSmartWateringSetup() {
        // Reflects only the flag set from JSON or setSmart. Unlike isFirstTimeSmartSetup, it
        // ignores catch cup and landscape data.
        return mSmart;
    }

    /**
     * A smart zone of the active connected timer that an enabled custom program also waters may
     * get too much water; a lite timer, with its single program, never reports it.
     *
     * @return True if this smart zone is in an enabled custom program, false otherwise.
     */
    public boolean isOverWatering() {
        Model model = Model.getInstance();
        // Returns false for a non-smart zone, for no active timer, or for an active timer of any
        // other type. Otherwise the result is whether that timer has an enabled custom program for
        // this station.
        if (mSmart && model.hasActiveTimer() && model.getActiveTimer() instanceof Timer) {
            return !((Timer) model.getActiveTimer()).getEnabledCustomPrograms(mZoneStation).isEmpty();
        }
        return false;
    }

    /**
     * Compares getApplicationRate with the threshold for the sprinkler type. Impact, rotory,
     * mixed, unlisted and unset types use the default 1.0 in/hr. With no cups or a zero run time
     * the rate is 0, which is bad for every type. For example, a spray zone at 1.5 in/hr is below
     * 1.75 and counts as bad.
     */
    public boolean hasBadApplicationRate() {
        boolean hasBadValue = true;
        double applicationRate = getApplicationRate();

        if (mSprinklerType == null) {
            hasBadValue = applicationRate < APPLICATION_RATE_DEFAULT;
        } else {
            switch (mSprinklerType) {
                case "drip":
                    hasBadValue = applicationRate < APPLICATION_RATE_DRIP;
                    break;
                case "rotor":
                    hasBadValue = applicationRate < APPLICATION_RATE_ROTOR;
                    break;
                case "spray":
                    hasBadValue = applicationRate < APPLICATION_RATE_SPRAY;
                    break;
                case "mixed":
                default:
                    hasBadValue = applicationRate < APPLICATION_RATE_DEFAULT;
                    break;
            }
        }
        return hasBadValue;
    }

    /**
     * Uses the same scheme with getCupDistributionUniformity. A drip zone at 80 is below 85 and
     * bad, while a rotor zone at 80 passes its 75 threshold. With no cups the uniformity is 100,
     * so this returns false.
     */
    public boolean hasBadDistributionUniformity() {
        boolean hasBadValue = true;
        double distributionUniformity = getCupDistributionUniformity();

        if (mSprinklerType == null) {
            hasBadValue = distributionUniformity < DISTRIBUTION_UNIFORMITY_DEFAULT;
        } else {
            switch (mSprinklerType) {
                case "drip":
                    hasBadValue = distributionUniformity < DISTRIBUTION_UNIFORMITY_DRIP;
                    break;
                case "rotor":
                    hasBadValue = distributionUniformity < DISTRIBUTION_UNIFORMITY_ROTOR;
                    break;
                case "spray":
                    hasBadValue = distributionUniformity < DISTRIBUTION_UNIFORMITY_SPRAY;
                    break;
                case "mixed":
                default:
                    hasBadValue = distributionUniformity < DISTRIBUTION_UNIFORMITY_DEFAULT;
                    break;
            }
        }

        return hasBadValue;
    }

    /**
     * Calculates the application rate from the catch cup test information. Returns the
     * application rate in inches per hour.
     *
     * Full formula is (average cup volume (ml) * 3.66 in/hr) /
     *                 (run time (min) * 16.25 in/unit volume)
     *
     * @return Application rate in in/hr.
     */
    public double getApplicationRate() {
        double applicationRate;

        int[] catchCupVolumes = getCatchCupVolumesSorted();
        // A zero run time returns 0 rather than dividing by zero.
        if (mCatchCupRunTime == 0) {
            applicationRate = 0.0;
        } else {
            // For example, cups of 10, 20 and 30 ml over a 10 minute run average 20. Then 20 *
            // 3.66 = 73.2, and dividing by 10 * 16.25 = 162.5 gives about 0.45 in/hr.
            applicationRate = getAverageCupVolume(catchCupVolumes) * 3.66;
            applicationRate /= mCatchCupRunTime * 16.25;
        }

        return applicationRate;
    }

    /**
     * Calculates the cup distribution uniformity from the catch cup test information.
     *
     * Full formula is (average volume of lowest 25% of cup volumes /
     *                  average volume of cups)
     * @return Distribution uniformity (0-100)
     */
    public int getCupDistributionUniformity() {
        int[] catchCupVolumes = getCatchCupVolumesSorted();
        double avgCupVolumes = getAverageCupVolume(catchCupVolumes);
        double avgLowerQuartileVolumes = getAverageLowerQuartileCupVolume(catchCupVolumes);

        int distributionUniformity;
        // No cup data gives both averages 0, so an empty test reports 100.
        if (avgCupVolumes == 0) {
            // Return 100% if the lower quartile average is also 0, otherwise 0%
            distributionUniformity = (avgLowerQuartileVolumes == 0) ? 100 : 0;
        } else {
            // For example, with cups 10, 20, 30, 40 and 50, the lowest two average 15 and all five
            // average 30. 15 / 30 * 100 = 50.
            distributionUniformity = (int) Math.round(avgLowerQuartileVolumes / avgCupVolumes * 100.0);
        }
        return distributionUniformity;
    }

    /**
     * Sorts a copy so the stored entry order stays unchanged. The lower quartile helper depends on
     * ascending order to take the smallest cups first. Null becomes an empty array, so callers
     * need no null check.
     */
    private int[] getCatchCupVolumesSorted() {
        int[] catchCupVolumes;
        if (mCatchCupVolumes == null) {
            catchCupVolumes = new int[0];
        } else {
            // Get a copy of current catch cup volumes and sort in ascending order
            catchCupVolumes = Arrays.copyOf(mCatchCupVolumes, mCatchCupVolumes.length);
            Arrays.sort(catchCupVolumes);
        }
        return catchCupVolumes;
    }

    /**
     * Returns the average cup volume from the catch cup test information. Returns the volume
     * in milliliters (ml).
     */
    public double getAverageCupVolume() {
        return getAverageCupVolume(getCatchCupVolumesSorted());
    }

    /**
     * Sums into a double, so large totals do not overflow an int. Null or empty input gives 0.
     */
    private double getAverageCupVolume(int[] catchCupVolumes) {
        double averageCupVolume;
        if (catchCupVolumes == null || catchCupVolumes.length == 0) {
            averageCupVolume = 0.0;
        } else {
            double totalVolume = 0.0;
            for (int i : catchCupVolumes) {
                totalVolume += i;
            }

            averageCupVolume = totalVolume / catchCupVolumes.length;
        }
        return averageCupVolume;
    }

    /**
     * Returns the average lower quartile cup volume from the catch cup test information. Returns
     * the volume in milliliters (ml).
     */
    public double getAverageLowerQuartileCupVolume() {
        return getAverageLowerQuartileCupVolume(getCatchCupVolumesSorted());
    }

    private double getAverageLowerQuartileCupVolume(int[] catchCupVolumes) {
        double avgLowerQuartileVolumes;

        if (catchCupVolumes == null || catchCupVolumes.length == 0) {
            avgLowerQuartileVolumes = 0.0;
        } else {
            // Get lower quartile from the average of lowest 25% of volume cups
            int lowerQuartileLastSize = (int) Math.ceil(catchCupVolumes.length / 4.0);
            double lowerQuartileVolumes = 0.0;
            for (int i = 0; i < lowerQuartileLastSize; ++i) {
                lowerQuartileVolumes += catchCupVolumes[i];
            }
            avgLowerQuartileVolumes = lowerQuartileVolumes / lowerQuartileLastSize;
        }

        return avgLowerQuartileVolumes;
    }

    /**
     * Equals based on the zone station and name.
     *
     * @param object The object to compare equivalency to.
     * @return True if the zone is the same zone, false otherwise.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Zone)) {
            return false;
        }

        Zone otherZone = (Zone) object;
        // The name comparison is null-safe: two null names match, but a null and a non-null name
        // do not. Settings and volumes play no part.
        return mZoneStation == otherZone.mZoneStation &&
                ((mZoneName == null && otherZone.mZoneName == null) ||
                        (mZoneName != null && mZoneName.equals(otherZone.mZoneName)));
    }

    /**
     * Always writes name, station, smart flag and run time. Every other detail is written only
     * when set, so the unset markers (-1, null, empty text) are left out rather than sent.
     */
    public JSONObject getJSON() {
        JSONObject jsonObject = new JSONObject();

        // Add all the values for the zone, although not all of these values are user assignable
        // Each put is wrapped separately so a failure doesn't stop populating the rest of the object

        // required string values
        try {
            jsonObject.put("name", mZoneName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // required int
        try {
            jsonObject.put("station", mZoneStation);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // required boolean
        try {
            jsonObject.put("smart_watering_enabled", mSmart);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // optional int
        try {
            jsonObject.put("catch_cup_run_time", mCatchCupRunTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // optional string values
        if (mHoursSun > 0) {
            // Written only for positive hours, so unknown (-1) is left out. The value is the
            // category text from getSunShade, which the JSON constructor reads back through
            // setSunShade.
            try {
                jsonObject.put("sun_shade", getSunShade());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Uses >= 0 so that an explicit count of 0 is still sent; only -1 is skipped.
        if (mNumSprinklers >= 0) {
            try {
                jsonObject.put("num_sprinklers", mNumSprinklers);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mSoilType != null && mSoilType.length() > 0) {
            try {
                jsonObject.put("soil_type", mSoilType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Grade 0 is a real value and is sent; only -1 is skipped.
        if (mSlopeGrade != -1) {
            try {
                jsonObject.put("slope_grade", mSlopeGrade);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mSprinklerType != null && mSprinklerType.length() > 0) {
            try {
                jsonObject.put("sprinkler_type", mSprinklerType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mLandscapeType != null && mLandscapeType.length() > 0) {
            try {
                jsonObject.put("landscape_type", mLandscapeType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // image requires special optional handling
        try {
            // An in-memory image takes priority and is sent as encoded data. The URL is sent only
            // when there is no bitmap, so the two never appear together.
            if (mBitmap != null) {
                jsonObject.put("image_data", getEncodedImage());
            } else if (mImageUrl != null && mImageUrl.length() > 0) {
                jsonObject.put("image_url", mImageUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // optional array of int values for catch cup volumes
        if (mCatchCupVolumes != null) {
            // Volumes are written in stored entry order, not sorted.
            JSONArray catchCupVolumes = new JSONArray();
            for (int volume : mCatchCupVolumes) {
                catchCupVolumes.put(volume);
            }
            try {
                jsonObject.put("catch_cup_volumes", catchCupVolumes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    /**
     * Compresses to JPEG at quality 90, then Base64-encodes without line breaks, so the result is
     * a single line for a JSON string. Callers must make sure mBitmap is non-null.
     */
    private String getEncodedImage() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] imageByteArray = stream.toByteArray();
        String encodedImage = Base64.encodeToString(imageByteArray, Base64.NO_WRAP);

        return encodedImage;
    }

    /**
     * Indicates whether the zone is setup for OrbitMode Lite. In other words, the user has set
     * sprinkler type, soil type, and landscape type.
     *
     * @return True if user entered enough data to be able to run auto watering.
     */
    public boolean isSetupForLite() {
        // All three codes must be present and non-empty. Sun, slope and sprinkler count are not
        // required.
        boolean isSetup = false;
        if (mSoilType != null && mSoilType.length() > 0 &&
            mLandscapeType != null && mLandscapeType.length() > 0 &&
            mSprinklerType != null && mSprinklerType.length() > 0) {
            isSetup = true;
        }

        return isSetup;
    }
}
