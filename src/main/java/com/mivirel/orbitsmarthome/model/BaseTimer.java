/*
 * Models a watering controller: it holds device metadata (name, position, address, time zone
 * offsets, forecast, image), a list of zones kept in ascending station order, per-station
 * landscape descriptions, a restricted program and a watering history. Subclasses supply the
 * station count, the programs, the type, the connection state and the JSON form. The restricted
 * program's device id is set from the timer id on construction and again in setId.
 * updateTimerAndZones merges another timer into this one: it copies metadata and restrictions,
 * then updates zones by station number, either in place or by adding a copy.
 */
package com.mivirel.orbitsmarthome.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.networking.StackedWateringRunTime;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.json.JSONObject;

public abstract class BaseTimer {

    /**
     * Package-visible; updateTimerAndZones copies it straight from the other timer instead of
     * going through setStationCount.
     */
    int mStationCount;

    /**
     * addZone keeps this list in ascending station order; setZones replaces it with a copy in
     * whatever order the caller gives.
     */
    private List<Zone> mZones = new ArrayList<>();
    /**
     * Entries are matched to stations through getStation; updateLandscapeDescription appends one
     * only when no entry already has its station.
     */
    private List<LandscapeDescription> mZoneLandscapeDescriptions = new ArrayList<>();

    private DateTime mSuggestedStartTime = null;
    private double mLat = 0;             // Latitude of Device
    private double mLong = 0;            // Longitude of Device
    private String mName = null;         // Name of Device
    private String mUserId = null;
    private String mImageURL;
    private TimerAddress mAddress = new TimerAddress();
    private String mForecastId = null;    // Forecast ID
    private Bitmap mBitmap;
    /**
     * A random UUID string until setId or updateTimerAndZones replaces it.
     */
    private String mTimerId = UUID.randomUUID().toString(); // 36-character device ID
    private int mDSTOffset = 0;
    private int mRawOffset = 0;
    private String mTimezoneID = null;
    private String mTimezoneName = null;
    /**
     * Field initialisers run before the constructor body, so generateRestrictedProgram is called
     * during construction. An override therefore runs before the subclass's own fields are
     * initialised.
     */
    private BaseProgram mRestrictedProgram = generateRestrictedProgram();
    private WeatherForecast mForecast;
    private WateringHistory mWateringHistory;

    /**
     * The base version returns a plain Program; a subclass can override it to supply another
     * BaseProgram type.
     */
    public BaseProgram generateRestrictedProgram(){
        return new Program();
    }

    BaseTimer() {
        // The restricted program carries this timer's id as its device id; setId repeats this step
        // so the two values stay equal.
        mRestrictedProgram.setDeviceId(mTimerId);
    }

    /// Name
    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat( double latitude ) {
        mLat = latitude;
    }

    public double getLong() {
        return mLong;
    }

    public void setLong( double longitude ) {
        mLong = longitude;
    }

    /// Address
    public void setAddress( TimerAddress address ) {
        mAddress = address;
    }

    public String getPostalCode() {
        return mAddress.getPostalCode();
    }

    public void setPostalCode( String postalCode ) {
        mAddress.setPostalCode(postalCode);
    }

    public void setCountryCode( String countryCode ) {
        mAddress.setCountryCode(countryCode);
    }

    public String getCountryCode() {
        return mAddress.getCountryCode();
    }

    public TimerAddress getAddress() {
        return mAddress;
    }

    /// Id

    public void setId( String id ) {
        mTimerId = id;
        // Without this line the restricted program would keep the old id.
        mRestrictedProgram.setDeviceId(mTimerId);
    }

    public String getId() {
        return mTimerId;
    }

    /// Stations
    abstract public void setStationCount( int stationCount );

    abstract public int getStationCount();

    /// Programs
    public List<BaseProgram> getSortedPrograms() {
        // The copy keeps the list returned by getPrograms from being reordered; the order comes
        // from BaseProgram's compareTo.
        List<BaseProgram> sortedPrograms = new ArrayList<>(getPrograms());
        Collections.sort(sortedPrograms);
        return sortedPrograms;
    }

    abstract public List<BaseProgram> getPrograms();

    abstract public BaseProgram getProgram( String programId );

    abstract public boolean addProgram( BaseProgram program );

    abstract public boolean removeProgram( String id );

    abstract public int getAllActiveProgramCount();

    abstract public BaseProgram getActiveProgram( int station );

    abstract public List<BaseProgram> getScheduledPrograms();

    abstract public List<StackedWateringRunTime> getStackedPrograms( Interval interval );

    public void setSuggestedStartTime( DateTime suggestedStartTime ) {
        mSuggestedStartTime = suggestedStartTime;
    }

    public DateTime getSuggestedStartTime() {
        return mSuggestedStartTime;
    }

    public int getDSTSecondOffset() {
        return mDSTOffset;
    }

    public void setDSTSecondOffset( int seconds ) {
        mDSTOffset = seconds;
    }

    public int getRawSecondOffset() {
        return mRawOffset;
    }

    public void setRawSecondOffset( int seconds ) {
        mRawOffset = seconds;
    }

    public String getTimezoneID() {
        return mTimezoneID;
    }

    public void setTimezoneID( String timezoneID ) {
        mTimezoneID = timezoneID;
    }

    public String getTimezoneName() {
        return mTimezoneName;
    }

    public void setTimezoneName( String timezoneName ) {
        mTimezoneName = timezoneName;
    }

    /// Forecast
    public void setForecastId( String forecastId ) {
        mForecastId = forecastId;
    }

    public String getForecastId() {
        return mForecastId;
    }

    void setForecast( WeatherForecast forecast ) {
        mForecast = forecast;
    }

    public WeatherForecast getForecast() {
        return mForecast;
    }

    /**
     * The station count and the number of configured zones fill one string resource, and that text
     * is then placed inside the header resource.
     */
    public String getStationsConnectedString(Context context) {
        int stationCount = getStationCount();
        int stationsSetUp = getZones().size();

        String stationsSetUpStr = context.getString(R.string.device_stations_set_up, stationCount, stationsSetUp);
        return context.getString(R.string.device_stations_header, stationsSetUpStr);
    }

    abstract public String getType();

    abstract public void setType( @BaseStationModel.BaseStationModelType String type);

    abstract public boolean isConnected();

    abstract public JSONObject getJSON();

    /**
     * Keeps only the existing entries whose station appears in the new list, then merges each new
     * description into its entry or appends it. Example: old stations 1, 2, 3 and new stations 2,
     * 4 give entry 2 updated in place, 4 appended, and 1 and 3 dropped.
     */
    void setLandscapeDescriptions(List<LandscapeDescription> landscapeDescription) {
        List<LandscapeDescription> previousLandscapes = new ArrayList<>(mZoneLandscapeDescriptions);
        List<LandscapeDescription> union = new ArrayList<>();
        for (LandscapeDescription landscape : landscapeDescription) {
            for (LandscapeDescription oldLandscape : previousLandscapes) {
                if (oldLandscape.getStation() == landscape.getStation()) {
                    union.add(oldLandscape);
                    break;
                }
            }
        }
        mZoneLandscapeDescriptions = union;

        for(LandscapeDescription landscape : landscapeDescription) {
            updateLandscapeDescription(landscape);
        }
    }

    /**
     * The first entry with the same station is updated through its own updateLandscapeDescription,
     * so references to it held elsewhere see the change. Otherwise the given object itself is
     * appended.
     */
    void updateLandscapeDescription(LandscapeDescription landscapeDescription) {
        List<LandscapeDescription> previousLandscapes = new ArrayList<>(mZoneLandscapeDescriptions);
        for (LandscapeDescription oldLandscape : previousLandscapes) {
            if (oldLandscape.getStation() == landscapeDescription.getStation()) {
                oldLandscape.updateLandscapeDescription(landscapeDescription);

                return;
            }
        }
        mZoneLandscapeDescriptions.add(landscapeDescription);
    }

    @Nullable
    public LandscapeDescription getLandscapeDescription(int station) {
        List<LandscapeDescription> previousLandscapes = new ArrayList<>(mZoneLandscapeDescriptions);
        for (LandscapeDescription oldLandscape : previousLandscapes) {
            if (oldLandscape.getStation() == station) {
                return oldLandscape;
            }
        }
        return null;
    }

    /// Restrictions
    public void setWaterRestrictions( BaseProgram restrictedProgram ) {
        if (restrictedProgram == null) {
            mRestrictedProgram = null;
        } else if (mRestrictedProgram == null) {
            mRestrictedProgram = restrictedProgram.generateCopy();
        } else {
            mRestrictedProgram.copyProgram(restrictedProgram);
        }
    }

    public BaseProgram getWaterRestrictions(){ return mRestrictedProgram; }

    /**
     * The first history is stored as given; later calls merge into it through
     * updateWateringHistory.
     */
    void setWateringHistory(WateringHistory history) {
        if (this.mWateringHistory == null) {
            this.mWateringHistory = history;
        } else {
            this.mWateringHistory.updateWateringHistory(history);
        }
    }
    public WateringHistory getWateringHistory() {
        return this.mWateringHistory;
    }

    /// Zones
    public Zone getZone(int zoneStation) {
        for (Zone zone : mZones) {
            if (zone.getStation() == zoneStation) {
                return zone;
            }
        }

        return null;
    }

    /**
     * Keeps mZones in ascending station order. A zone with an existing station is copied into that
     * zone. Otherwise it is inserted before the first larger station, or appended. Example: with
     * stations 1, 3, 5, adding 4 inserts at index 2, giving 1, 3, 4, 5, while adding 3 copies into
     * the existing zone 3.
     */
    public void addZone(Zone zone) {
        int zoneStation = zone.getStation();

        int numberOfZones = mZones.size();

        // Zones are kept sorted by station; an existing station is updated in place
        for (int i = 0; i < numberOfZones; i++) {
            Zone existingZone = mZones.get(i);

            int station = existingZone.getStation();

            if (station == zoneStation) {
                existingZone.copy(zone);
                return;
            } else if (existingZone.getStation() > zone.getStation()) {
                mZones.add(i, zone);
                return;
            }
        }

        mZones.add(zone);
    }

    /**
     * Removes only the first zone with that station. Returning straight after remove stops the
     * for-each from going on over a list it has just changed, which would throw
     * ConcurrentModificationException.
     */
    public void removeZone(int zoneStation) {
        for (Zone zone : mZones) {
            if (zone.getStation() == zoneStation) {
                mZones.remove(zone);
                return;
            }
        }
    }

    /**
     * The list is copied as given and not sorted; addZone's insertion relies on ascending station
     * order.
     */
    public void setZones(List<Zone> zones) {
        mZones = new ArrayList<>(zones);
    }

    /**
     * Callers get a new list, so they cannot resize or reorder mZones, but the Zone objects are
     * shared.
     */
    public List<Zone> getZones() {
        return new ArrayList<>(mZones);
    }

    /// Device Data
    public void updateTimerAndZones(BaseTimer anotherTimer) {
        // Merging a timer into itself, or merging null, changes nothing.
        if (this == anotherTimer || anotherTimer == null) return;

        mLat = anotherTimer.mLat;
        mLong = anotherTimer.mLong;
        mName = anotherTimer.mName;
        mUserId = anotherTimer.mUserId;
        mTimerId = anotherTimer.mTimerId;
        mImageURL = anotherTimer.mImageURL;
        mForecastId = anotherTimer.mForecastId;
        // Built through TimerAddress's copy constructor, so this timer does not hold the other
        // timer's instance.
        mAddress = new TimerAddress(anotherTimer.mAddress);
        // Same three-way rule as setWaterRestrictions: null clears, a missing program receives a
        // generated copy, and an existing one is updated in place.
        if (anotherTimer.mRestrictedProgram == null) {
            mRestrictedProgram = null;
        } else if (mRestrictedProgram == null) {
            mRestrictedProgram = anotherTimer.mRestrictedProgram.generateCopy();
        } else {
            mRestrictedProgram.copyProgram(anotherTimer.mRestrictedProgram);
        }
        mStationCount = anotherTimer.mStationCount;
        mSuggestedStartTime = anotherTimer.mSuggestedStartTime;

        for (Zone zone : anotherTimer.getZones()) {

            // Existing zones keep their identity and receive only the fields listed below.
            Zone currentZone = getZone(zone.getStation());
            if (currentZone != null) {
                currentZone.setName(zone.getName());
                currentZone.setSmart(zone.isSmart());
                currentZone.setSoilType(zone.getSoilType());
                currentZone.setHoursSun(zone.getHoursSun());
                currentZone.setImageUrl(zone.getImageUrl());
                currentZone.setSlopeType(zone.getSlopeType());
                currentZone.setLandscapeType(zone.getLandscapeType());
                currentZone.setSprinklerType(zone.getSprinklerType());
                currentZone.setSprinklerCount(zone.getSprinklerCount());
                currentZone.setCatchCupVolumes(zone.getCatchCupVolumes());
            } else {
                // A new Zone built from the other timer's zone; addZone then places it in station
                // order.
                Zone copyZone = new Zone(zone);
                addZone(copyZone);
            }
        }
    }

    /// Image
    public void setImage(Bitmap bmp) {
        mBitmap = bmp;
    }

    public Bitmap getImage() {
        return mBitmap;
    }

    public void setURL(String url) {
        mImageURL = url;
    }

    public String getURL() {
        return mImageURL;
    }

    /**
     * Requires setImage to have stored a bitmap. The image is compressed to JPEG at quality 90 and
     * Base64 encoded with NO_WRAP, so the result has no line breaks.
     */
    String getEncodedImage() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        getImage().compress(Bitmap.CompressFormat.JPEG, 90, bos);
        byte[] imageBytes = bos.toByteArray();

        return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
    }

}
