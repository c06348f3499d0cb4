/*
 * Parses a watering-history response into a list of events, each holding the irrigation runs of
 * one or more stations, and answers lookups by station number. The outer constructor reads the
 * array under NetworkConstants.RESPONSE and builds an Event per JSON object. Each Event builds its
 * Irrigation entries and sorts them so that untimed runs come first and timed runs follow, newest
 * first. Station lookups walk the events in their stored order and loop over copies of the lists.
 * updateWateringHistory swaps in a copy of another history's event list.
 */
package com.mivirel.orbitsmarthome.model;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.mivirel.orbitsmarthome.model.networking.NetworkConstants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model of the watering history for a zone.
 */
public class WateringHistory {
	/**
	 * Model for a watering event
	 */
	public static class Event {
		private String mId = null;
		private String mDeviceId = null;
		/**
		 * Stays null if the date string cannot be parsed, because the constructor catches the
		 * parse exception.
		 */
		private DateTime mDate = null;
		private double mPrecipitationInches = 0d;

		/**
		 * Null until the JSON holds an "irrigation" array; the count and lookup methods treat null
		 * as no irrigations.
		 */
		private List<Irrigation> mIrrigationList = null;

		public Event() {
		}

		public Event( JSONObject json ) {
			this();
			if ( json == null ) {
				return;
			}

			mId = json.optString( "id", mId );
			mDeviceId = json.optString( "device_id", mDeviceId );

			try {
				// ISO 8601
				mDate = new DateTime( json.optString( "date", null ) );
			} catch ( Exception e ) {
				e.printStackTrace();
			}

			// Falls back to the current value, 0, when "precipitation" is absent.
			mPrecipitationInches = json.optDouble( "precipitation", mPrecipitationInches );

			JSONArray jsonIrrigationArray = json.optJSONArray( "irrigation" );
			if ( jsonIrrigationArray != null ) {
				mIrrigationList = new ArrayList<>();
				for ( int i = 0; i < jsonIrrigationArray.length(); i++ ) {
					// Array entries that are not JSON objects are skipped rather than added as
					// empty irrigations.
					JSONObject jsonIrrigation = jsonIrrigationArray.optJSONObject( i );
					if ( jsonIrrigation != null ) {
						mIrrigationList.add( new Irrigation( jsonIrrigation ) );
					}
				}
				// Orders irrigations with no start time first, then the rest by start time
				// descending; for example, runs at 06:00 and 08:00 end up as 08:00 then 06:00.
				Collections.sort( mIrrigationList, new Comparator<Irrigation>() {
					@Override
					public int compare( Irrigation lhs, Irrigation rhs ) {
						boolean lhsTimeNull = lhs == null || lhs.getStartTime() == null;
						boolean rhsTimeNull = rhs == null || rhs.getStartTime() == null;

						if ( lhsTimeNull && rhsTimeNull ) {
							return 0;
						} else if ( lhsTimeNull ) {
							return -1;
						} else if ( rhsTimeNull ) {
							return 1;
						}
						// Comparing rhs to lhs, rather than lhs to rhs, is what makes the order
						// newest first.
						return rhs.getStartTime().compareTo( lhs.getStartTime() );
					}
				} );
			}
		}

		@Nullable
		public String getId() {
			return mId;
		}

		@Nullable
		public String getDeviceId() {
			return mDeviceId;
		}

		@Nullable
		public DateTime getDate() {
			return mDate;
		}

		public double getPrecipitationInches() {
			return mPrecipitationInches;
		}

		public int getIrrigationEventCount() {
			return mIrrigationList == null ? 0 : mIrrigationList.size();
		}

		@Nullable
		public Irrigation getIrrigationEvent( int index ) {
			// An out-of-range index returns null instead of throwing.
			if ( index < 0 || index >= getIrrigationEventCount() ) {
				return null;
			}
			return mIrrigationList != null ? mIrrigationList.get( index ) : null;
		}

		@Nullable
		public Irrigation getLastIrrigationWithStation( int stationId ) {
			if ( mIrrigationList != null ) {
				List<Irrigation> irrigationList = new ArrayList<>( mIrrigationList );
				for ( Irrigation irrigation : irrigationList ) {
					if ( irrigation.getStation() == stationId ) {
						return irrigation;
					}
				}
			}

			return null;
		}

		/**
		 * Always returns a new list, which is empty when nothing matches, in the same sorted
		 * order.
		 */
		public List<Irrigation> getIrrigationsWithStation( int stationId ) {
			List<Irrigation> irrigationList = new ArrayList<>();

			if ( mIrrigationList != null ) {
				List<Irrigation> allIrrigationList = new ArrayList<>( mIrrigationList );
				for ( Irrigation irrigation : allIrrigationList ) {
					if ( irrigation.getStation() == stationId ) {
						irrigationList.add( irrigation );
					}
				}
			}

			return irrigationList;
		}

		public boolean containsStationIrrigation( int stationId ) {
			if ( mIrrigationList != null ) {
				List<Irrigation> irrigationList = new ArrayList<>( mIrrigationList );
				for ( Irrigation irrigation : irrigationList ) {
					if ( irrigation.getStation() == stationId ) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * One station run inside an event; fields left at -1 mean the JSON did not supply them.
	 */
	public static class Irrigation {
		public static final int STATUS_COMPLETE = 0;
		public static final int STATUS_SKIPPED = 1;
		public static final int STATUS_FAULTED = 2;

		private int mStation = -1;
		private DateTime mStartTime = null;
		private int mRunTime = -1;
		private String mProgramName = "";
		private String mProgramLetter = "";
		private int mBudget = -1;
		@IrrigationStatus
		private int mStatus = STATUS_FAULTED;

		public Irrigation() {
		}

		public Irrigation( JSONObject json ) {
			this();
			if ( json == null ) {
				return;
			}

			mStation = json.optInt( "station", mStation );

			// A missing "start_time" leaves the time null. An unparseable one throws, which is
			// reported to Crashlytics and also leaves the time null.
			try {
				// ISO 8601
				String startTime = json.optString( "start_time", null );
				mStartTime = startTime == null ? null : new DateTime( startTime );
			} catch ( Exception e ) {
				Crashlytics.logException( new RuntimeException( "Empty start time for watering history run time." ) );
			}
			mRunTime = json.optInt( "run_time", mRunTime );
			mProgramLetter = json.optString( "program", mProgramLetter );
			mProgramName = json.optString( "program_name", mProgramName );
			mBudget = json.optInt( "budget", mBudget );

			// A missing "status" is read as "faulted".
			String status = json.optString( "status", "faulted" );
			mStatus = getStatus( status );
		}

		@IrrigationStatus
		private int getStatus( String status ) {
			if ( status != null ) {
				switch ( status ) {
					case "complete":
						return STATUS_COMPLETE;
					case "skipped":
						return STATUS_SKIPPED;
					case "faulted":
					default:
						return STATUS_FAULTED;
				}
			}

			return STATUS_FAULTED;
		}

		public int getStation() {
			return mStation;
		}

		@Nullable
		public DateTime getStartTime() {
			return mStartTime;
		}

		public int getRunTime() {
			return mRunTime;
		}

		@IrrigationStatus
		public int getStatus() {
			return mStatus;
		}

		public String getProgramLetter() {
			return mProgramLetter;
		}

		public String getProgramName() {
			return mProgramName;
		}

		public int getBudget() {
			return mBudget;
		}

		/**
		 * Source-only retention: the annotation exists only for lint checks of int values and is
		 * gone at runtime.
		 */
		@Retention( RetentionPolicy.SOURCE )
		@IntDef( {STATUS_COMPLETE, STATUS_SKIPPED, STATUS_FAULTED} )
		public @interface IrrigationStatus {
		}
	}

	/**
	 * Null until built from JSON with a response array or replaced by updateWateringHistory.
	 */
	private List<Event> mWateringEvents = null;

	/**
	 * Initialize a new instance of a WateringHistory.
	 */
	public WateringHistory() {
	}

	/**
	 * Initialize a new instance of a WateringHistory backed by json data.
	 *
	 * @param json the json data.
	 */
	public WateringHistory( JSONObject json ) {
		this();

		if ( json == null ) {
			return;
		}

		JSONArray jsonEventsArray = json.optJSONArray( NetworkConstants.RESPONSE );
		if ( jsonEventsArray != null ) {
			mWateringEvents = new ArrayList<>();

			for ( int i = 0; i < jsonEventsArray.length(); i++ ) {
				JSONObject jsonEvent = jsonEventsArray.optJSONObject( i );
				if ( jsonEvent != null ) {
					mWateringEvents.add( new Event( jsonEvent ) );
				}
			}
		}
	}

	/**
	 * A null argument leaves this history unchanged. A history whose list is null clears this one.
	 * The copy is shallow, so both histories share the same Event objects.
	 */
	public void updateWateringHistory( WateringHistory newWateringHistory ) {
		if ( newWateringHistory == null ) {
			return;
		}

		mWateringEvents = newWateringHistory.mWateringEvents == null ? null : new ArrayList<>( newWateringHistory.mWateringEvents );
	}

	/**
	 * Retrieves the number of watering events that are listed in this history.
	 *
	 * @return the number of watering events in this history.
	 */
	public int getWateringEventCount() {
		return mWateringEvents == null ? 0 : mWateringEvents.size();
	}

	/**
	 * Retrieves a specific watering event.
	 *
	 * @param index the index of the watering event to retrieve.
	 * @return the watering event, or null if the index is out of range.
	 */
	@Nullable
	public Event getWateringEvent( int index ) {
		if ( index < 0 || index >= getWateringEventCount() ) {
			return null;
		}

		return mWateringEvents != null ? mWateringEvents.get( index ) : null;
	}

	/**
	 * Retrieve the last time this history shows that the provided station was
	 * watered.
	 *
	 * @param stationNumber the number of the station to find the watering time for.
	 * @return the time the station was last watered, or null if it has never been
	 * watered.
	 */
	@Nullable
	public DateTime getLastWateringTime( int stationNumber ) {
		// Returns null when no irrigation matches or when the matching irrigation has no start
		// time.
		WateringHistory.Irrigation irrigation = getLastWateringIrrigation( stationNumber );
		return irrigation == null ? null : irrigation.getStartTime();
	}

	/**
	 * Retrieve the last irrigation this history shows for the provided station.
	 *
	 * @param stationNumber the number of the station to find the irrigation for.
	 * @return the last irrigation of the station, or null if it has never been
	 * watered.
	 */
	@Nullable
	public Irrigation getLastWateringIrrigation( int stationNumber ) {
		// Returns the match from the first event in stored order that has one, so which event
		// counts as last depends on how the response ordered its events.
		if ( mWateringEvents != null ) {
			List<Event> wateringEventList = new ArrayList<>( mWateringEvents );
			for ( Event event : wateringEventList ) {
				Irrigation irrigation = event.getLastIrrigationWithStation( stationNumber );
				if ( irrigation != null ) {
					return irrigation;
				}
			}
		}

		return null;
	}

	/**
	 * Collects every event that has at least one irrigation for the station, into a new list that
	 * is empty when none match.
	 */
	public List<Event> getWateringEvents( int stationNumber ) {
		List<Event> wateringEventList = new ArrayList<>();

		if ( mWateringEvents != null ) {
			List<Event> allWateringEventList = new ArrayList<>( mWateringEvents );
			for ( Event event : allWateringEventList ) {
				if ( event.containsStationIrrigation( stationNumber ) ) {
					wateringEventList.add( event );
				}
			}
		}

		return wateringEventList;
	}
}
