/*
 * Holds the weather recorded for one day of watering history, parsed once from a JSON object in
 * the constructor and then read through getters. Numeric readings are copied straight in. The
 * wind-direction text becomes one of eight compass constants, which getWindDirectionResourceId
 * later turns back into a display string. The weather text becomes a type code that
 * WeatherForecast.DayForecast maps to an icon and a label. Any field missing from the JSON stays
 * at zero, and wind then reads as north.
 */
package com.mivirel.orbitsmarthome.model;

import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.StringRes;

import com.mivirel.orbitsmarthome.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class HistoryWeatherForecast {

    //Wind Direction
    @ForecastWindDirection
    static final int WIND_NORTH = 0; //also used if no wind
    /**
     * The eight constants count clockwise from north, 0 through 7. The ForecastWindDirection
     * IntDef at the end lists exactly these values so lint can check annotated ints.
     */
    static final int WIND_NORTH_EAST = 1;
    static final int WIND_EAST = 2;
    static final int WIND_SOUTH_EAST = 3;
    static final int WIND_SOUTH = 4;
    static final int WIND_SOUTH_WEST = 5;
    static final int WIND_WEST = 6;
    static final int WIND_NORTH_WEST = 7;
    private int mHigh;
    private int mLow;
    private int mHumidity;
    //probability of precipitation
    private int mPrecipitationProbability;
    private int mWindSpeed;
    @ForecastWindDirection
    private int mWindDirection = WIND_NORTH;
    //Use this to see the weather type
    private int mWeatherType;
    private JSONObject mRawWeatherData;

    HistoryWeatherForecast(JSONObject data) {
        // With null data every reading stays 0, the weather type stays 0 and the raw object stays
        // null.
        if (data != null) {
            mHigh = data.optInt("high");
            mLow = data.optInt("low");
            mHumidity = data.optInt("humidity");
            mPrecipitationProbability = data.optInt("precip_prob");
            mWindSpeed = data.optInt("wind_speed");
            // optString returns an empty string for a missing key, and getWindDirection maps that
            // to north.
            mWindDirection = getWindDirection(data.optString("wind_direction"));
            mWeatherType = WeatherForecast.DayForecast.getWeatherForecast(data.optString("weather"));
            mRawWeatherData = data.optJSONObject("raw");
        }
    }

    public int getTempHigh() {
        return mHigh;
    }

    public int getTempLow() {
        return mLow;
    }

    public int getHumidity() {
        return mHumidity;
    }

    public int getPrecipitationProbability() {
        return mPrecipitationProbability;
    }

    public int getWindSpeed() {
        return mWindSpeed;
    }

    public int getWindDirection() {
        return mWindDirection;
    }

    public int getWeatherType() {
        return mWeatherType;
    }

    @DrawableRes
    public int getWeatherDrawableId() {
        // The mapping from weather type to icon is delegated, so this class keeps no table of its
        // own.
        return WeatherForecast.DayForecast.getWeatherDrawableId(mWeatherType);
    }

    @StringRes
    public int getWeatherStringResourceID() {
        return WeatherForecast.DayForecast.getWeatherStringResourceID(mWeatherType);
    }

    public JSONObject getRawWeatherData() {
        return mRawWeatherData;
    }

    @StringRes
    public int getWindDirectionResourceId() {
        // Preset to the north string, so a value outside 0–7 still returns a real resource rather
        // than 0.
        int resourceId = R.string.weather_description_north_wind;
        switch (mWindDirection) {
            case WIND_NORTH:
                resourceId = R.string.weather_description_north_wind;
                break;
            case WIND_NORTH_EAST:
                resourceId = R.string.weather_description_north_east_wind;
                break;
            case WIND_EAST:
                resourceId = R.string.weather_description_east_wind;
                break;
            case WIND_SOUTH_EAST:
                resourceId = R.string.weather_description_south_east_wind;
                break;
            case WIND_SOUTH:
                resourceId = R.string.weather_description_south_wind;
                break;
            case WIND_SOUTH_WEST:
                resourceId = R.string.weather_description_south_west_wind;
                break;
            case WIND_WEST:
                resourceId = R.string.weather_description_west_wind;
                break;
            case WIND_NORTH_WEST:
                resourceId = R.string.weather_description_north_west_wind;
                break;
        }
        return resourceId;
    }

    /***************************************************
     * Private Methods
     ***************************************************/

    @ForecastWindDirection
    private static int getWindDirection(String networkString) {
        // The north default covers null, empty and unrecognised text. Matching is exact and
        // case-sensitive, so "NE" or "North" also end up as north; only lowercase names with
        // underscores, such as "south_west", select the other directions.
        int type = WIND_NORTH;
        if (networkString != null) {
            switch (networkString) {
                case "north":
                    type = WIND_NORTH;
                    break;
                case "north_east":
                    type = WIND_NORTH_EAST;
                    break;
                case "east":
                    type = WIND_EAST;
                    break;
                case "south_east":
                    type = WIND_SOUTH_EAST;
                    break;
                case "south":
                    type = WIND_SOUTH;
                    break;
                case "south_west":
                    type = WIND_SOUTH_WEST;
                    break;
                case "west":
                    type = WIND_WEST;
                    break;
                case "north_west":
                    type = WIND_NORTH_WEST;
                    break;
            }
        }

        return type;
    }


    /***************************************************
     * Definitions
     ***************************************************/

    @IntDef({WIND_NORTH,
            WIND_NORTH_EAST,
            WIND_EAST,
            WIND_SOUTH_EAST,
            WIND_SOUTH,
            WIND_SOUTH_WEST,
            WIND_WEST,
            WIND_NORTH_WEST
    })
    @Retention(RetentionPolicy.SOURCE) @interface ForecastWindDirection { }
}
