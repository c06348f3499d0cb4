/*
 * Parses a weather response into an optional current observation and a date-sorted list of daily
 * forecasts, and maps weather codes between server words, int constants, drawables and string
 * resources. DayForecast holds a temperature, a date and a weather code. Its string-taking
 * constructor converts the weather word through getWeatherForecast, where null or unknown words
 * become SUNNY. The outer getters take a day index, and an out-of-range index gives
 * TEMPERATURE_NOT_FOUND or SUNNY. getWeatherDrawableForDay treats -1 as the current observation.
 */
package com.mivirel.orbitsmarthome.model;

import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.mivirel.orbitsmarthome.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Weather forecast model for a station.
 */
public class WeatherForecast {
	/**
	 * Daily Forecast Model for a station.
	 */
	public static class DayForecast implements Comparable<DayForecast> {
		/**
		 * These five values are the only ones ForecastWeatherType accepts; the mapping switches
		 * below fall back to sunny for anything else.
		 */
		public static final int RAIN = 0;
		public static final int SNOW = 1;
		public static final int SUNNY = 2;
		public static final int CLOUDY = 3;
		public static final int PARTLY_CLOUDY = 4;

		private int mTemperature;
		private DateTime mDate;
		@ForecastWeatherType
		private int mWeather;

		/**
		 * A missing "temp" gives -404. The weather word and the timestamp are passed on raw for
		 * the other constructors to convert.
		 */
		public DayForecast( JSONObject json ) {
			this(
				json.optInt( "temp", -404 ),
				json.optString( "weather", null ),
				json.optString( "timestamp", null ) );
		}

		public DayForecast( int temperature, String weather, String timestamp ) {
			this( temperature, getWeatherForecast( weather ), timestamp );
		}

		public DayForecast( int temperature, @ForecastWeatherType int weather,
							String timestamp ) {
			mTemperature = temperature;
			mWeather = weather;

			// Joda parses the timestamp as an ISO 8601 string, and a malformed string throws out
			// of the constructor.
			mDate = new DateTime( timestamp );
		}

		public String getWeatherForecastString() {
			return getWeatherForecastString( mWeather );
		}

		@ForecastWeatherType
		public static int getWeatherForecast( String weather ) {
			if ( weather != null ) {
				switch ( weather ) {
					case "rain":
						return RAIN;
					case "snow":
						return SNOW;
					case "cloudy":
						return CLOUDY;
					case "partly_cloudy":
						return PARTLY_CLOUDY;
					case "sunny":
					default:
						return SUNNY;
				}
			}

			return SUNNY;
		}

		/**
		 * The inverse of getWeatherForecast, so a known constant round-trips to the same word.
		 */
		public static String getWeatherForecastString( @ForecastWeatherType int weather ) {
			switch ( weather ) {
				case RAIN:
					return "rain";
				case SNOW:
					return "snow";
				case SUNNY:
					return "sunny";
				case CLOUDY:
					return "cloudy";
				case PARTLY_CLOUDY:
					return "partly_cloudy";
				default:
					return "sunny";
			}
		}

		@DrawableRes
		public static int getWeatherDrawableId( @ForecastWeatherType int weather ) {
			switch ( weather ) {
				case RAIN:
					return R.drawable.weather_rain;
				case SNOW:
					return R.drawable.weather_snow;
				case SUNNY:
					return R.drawable.weather_sunny;
				case CLOUDY:
					return R.drawable.weather_cloudy;
				case PARTLY_CLOUDY:
					return R.drawable.weather_partly_cloudy;
			}

			return R.drawable.weather_sunny;
		}

		@StringRes
		public static int getWeatherStringResourceID( @ForecastWeatherType int weather ) {
			switch ( weather ) {
				case RAIN:
					return R.string.weather_description_rainy;
				case SNOW:
					return R.string.weather_description_snowy;
				case SUNNY:
					return R.string.weather_description_sunny;
				case CLOUDY:
					return R.string.weather_description_cloudy;
				case PARTLY_CLOUDY:
					return R.string.weather_description_partly_cloudy;
			}

			return R.string.weather_description_sunny;
		}

		@Retention(RetentionPolicy.SOURCE)
		@IntDef({RAIN, SNOW, SUNNY, CLOUDY, PARTLY_CLOUDY})
		public @interface ForecastWeatherType {
		}

		/**
		 * Sorts ascending by date; if either date is null the two compare as equal.
		 */
		@Override
		public int compareTo( @NonNull DayForecast another ) {
			if ( mDate != null && another.mDate != null ) {
				return mDate.compareTo( another.mDate );
			}
			return 0;
		}

		@Override
		public String toString() {
			return mTemperature + "° " + mDate;
		}
	}

	/**
	 * Returned by getTemperatureForDayOfWeek for a day index outside the week list.
	 */
	private static final int TEMPERATURE_NOT_FOUND = 404;

	private String mId = null;
	private String mLocation = null;

	/**
	 * Stays null unless the JSON has "current_observations". getCurrentTemperature and
	 * getCurrentWeatherType read it directly, so they need it set.
	 */
	private DayForecast mCurrentForecast = null;
	private List<DayForecast> mWeekForecast = new ArrayList<>();

	/**
	 * Initialize a new instance of WeatherForecast.
	 */
	public WeatherForecast() {
	}

	/**
	 * Initialize a new instance of WeatherForecast with provided json data.
	 */
	public WeatherForecast( JSONObject json ) {
		this();

		// The json argument must be non-null, since it is read here without a check.
		mId = json.optString( "id", mId );
		mLocation = json.optString( "location_name", mLocation );

		JSONObject currentObservationJSON = json.optJSONObject( "current_observations" );
		if ( currentObservationJSON != null ) {
			mCurrentForecast = new DayForecast( currentObservationJSON );
		}

		// Non-object entries are skipped, and after the loop the list is sorted by
		// DayForecast.compareTo so that index 0 is the earliest date.
		JSONArray forecastWeekJSONArray = json.optJSONArray( "forecast" );
		if ( forecastWeekJSONArray != null ) {
			for ( int i = 0; i < forecastWeekJSONArray.length(); i++ ) {
				JSONObject forecastJSON = forecastWeekJSONArray.optJSONObject( i );
				if ( forecastJSON != null ) {
					mWeekForecast.add( new DayForecast( forecastJSON ) );
				}
			}
		}

		// Sort the forecast days by date.
		Collections.sort( mWeekForecast );
	}

	public String getLocation() {
		return mLocation;
	}

	/**
	 * Retrieve the current temperature forecast.
	 *
	 * @return the current temperature forecast.
	 */
	public int getCurrentTemperature() {
		return mCurrentForecast.mTemperature;
	}

	/**
	 * Retrieve the current weather forecast.
	 *
	 * @return the current weather forecast.
	 */
	@DayForecast.ForecastWeatherType
	public int getCurrentWeatherType() {
		return mCurrentForecast.mWeather;
	}

	/**
	 * Retrieve the temperature forecast for a specific day.
	 *
	 * @param day the day of the forecast.
	 * @return the temperature forecast.
	 */
	public int getTemperatureForDayOfWeek( int day ) {
		// With seven parsed days, index 6 gives the last day's temperature, while index 7 or -1
		// gives 404.
		return isValidIndex( day ) ? mWeekForecast.get( day ).mTemperature : TEMPERATURE_NOT_FOUND;
	}

	/**
	 * Retrieve the weather forecast for a specific day.
	 *
	 * @param day the day of the forecast.
	 * @return the weather forecast.
	 */
	@DayForecast.ForecastWeatherType
	public int getWeatherTypeForDayOfWeek( int day ) {
		return isValidIndex( day ) ? mWeekForecast.get( day ).mWeather : DayForecast.SUNNY;
	}

	private boolean isValidIndex( int index ) {
		return index >= 0 && index < mWeekForecast.size();
	}

	@DrawableRes
	public int getCurrentWeatherDrawable() {
		// -1 selects the current observation instead of an index into the week list.
		return getWeatherDrawableForDay( -1 );
	}

	@DrawableRes
	public int getWeatherDrawableForDay( int dayIndex ) {

		int forecastType;

		// Only -1 reaches the current forecast; any other negative index falls through to the week
		// lookup and yields the sunny drawable.
		if ( dayIndex == -1 ) {
			forecastType = getCurrentWeatherType();
		} else {
			forecastType = getWeatherTypeForDayOfWeek( dayIndex );
		}

		return DayForecast.getWeatherDrawableId( forecastType );
	}
}
