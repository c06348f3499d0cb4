package com.mivirel.orbitsmarthome.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model of a user in the system.
 */
public class User {

	private String mId = null;
	private String mEmail = null;
	private String mPassword = null;
	private String mLastName = null;
	private String mFirstName = null;

	private String mBusinessName = null;
	private TimerAddress mBusinessAddress = null;

	private HashMap<String, Object> mNotificationsMap = new HashMap<>();

	/**
	 * Initialize a new instance of user.
	 */
	public User() {
	}

	/**
	 * Initialize a new instance of user initialized with an id.
	 *
	 * @param id the id for the user.
	 */
	public User( String id ) {
		this();
		mId = id;
	}

	/**
	 * Initialize a new instance of user initialized with json data.
	 *
	 * @param json the json data used to create this user.
	 */
	public User( JSONObject json ) {
		this();

		setUser( json );
	}

	/**
	 * Copy constructor for User.
	 *
	 * @param copyUser The user to copy from.
	 */
	public User( User copyUser ) {
		// A null source leaves every field null and the notifications map empty, as in the
		// no-argument constructor.
		this();
		if ( copyUser != null ) {
			mId = copyUser.mId;
			mEmail = copyUser.mEmail;
			mPassword = copyUser.mPassword;
			mLastName = copyUser.mLastName;
			mFirstName = copyUser.mFirstName;

			mBusinessName = copyUser.mBusinessName;
			// The address object is shared with the copied user; changes made through either
			// instance affect both.
			mBusinessAddress = copyUser.mBusinessAddress;

			mNotificationsMap = new HashMap<>( copyUser.mNotificationsMap );
		}
	}

	/**
	 * Retrieve a JSONObject representation of the user data.
	 *
	 * @return json representation of the user.
	 */
	public JSONObject getUserJson() {
		// Builds {"user": {...}}; each field is wrapped in its own try so one failed put does not
		// drop the rest of the fields.
		JSONObject jsonUser = new JSONObject();
		JSONObject jsonUserData = new JSONObject();

		try {
			// org.json removes a key when put is given a null value, so unset fields are left out
			// of the output instead of being sent as null.
			jsonUserData.put( "id", mId );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		try {
			jsonUserData.put( "email", mEmail );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		try {
			jsonUserData.put( "password", mPassword );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		try {
			jsonUserData.put( "last_name", mLastName );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		try {
			jsonUserData.put( "first_name", mFirstName );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		try {
			jsonUserData.put( "business_name", mBusinessName );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		try {
			// The business_address key is only written when an address is set.
			if ( mBusinessAddress != null ) {
				jsonUserData.put( "business_address", mBusinessAddress.getJSON() );
			}
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		try {
			JSONObject jsonNotifications = new JSONObject();

			// Preferences are written as they are held, with no type conversion, under the
			// "preferences" key.
			for ( Map.Entry<String, Object> notificationEntry : mNotificationsMap.entrySet() ) {
				jsonNotifications.put( notificationEntry.getKey(), notificationEntry.getValue() );
			}

			jsonUserData.put( "preferences", jsonNotifications );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		try {
			jsonUser.put( "user", jsonUserData );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		return jsonUser;
	}

	/**
	 * Sets this users fields from a JSONObject.
	 *
	 * @param json the json to set the users values from.
	 */
	public void setUser( JSONObject json ) {
		if ( json == null ) {
			return;
		}

		// Each optString keeps the current value when the key is absent, so setUser merges a
		// partial JSON object into this user instead of clearing fields.
		mId = json.optString( "id", mId );
		mEmail = json.optString( "email", mEmail );
		mPassword = json.optString( "password", mPassword );
		mLastName = json.optString( "last_name", mLastName );
		mFirstName = json.optString( "first_name", mFirstName );
		mBusinessName = json.optString( "business_name", mBusinessName );

		// Unlike the string fields, the address is always replaced, and is built even when
		// "business_address" is absent, so a later call without it discards the old address.
		mBusinessAddress = new TimerAddress( json.optJSONObject( "business_address" ) );

		JSONObject jsonPreferences = json.optJSONObject( "preferences" );

		// Incoming preferences are added to or overwrite existing keys; keys absent from the JSON
		// are kept, never removed.
		if ( jsonPreferences != null ) {
			Iterator<String> jsonKeys = jsonPreferences.keys();
			while ( jsonKeys.hasNext() ) {
				String jsonKey = jsonKeys.next();

				try {
					mNotificationsMap.put( jsonKey, jsonPreferences.get( jsonKey ) );
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sets the users id.
	 *
	 * @param id the new id value for the user.
	 */
	public void setId( String id ) {
		mId = id;
	}

	/**
	 * Retrieves the users id.
	 *
	 * @return the id of this user.
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Sets the users email.
	 *
	 * @param email the new email value for the user.
	 */
	public void setEmail( String email ) {
		mEmail = email;
	}

	/**
	 * Retrieves the users email.
	 *
	 * @return the email of this user.
	 */
	public String getEmail() {
		return mEmail;
	}

	/**
	 * Sets the users password.
	 *
	 * @param password the new password for the user.
	 */
	public void setPassword( String password ) {
		mPassword = password;
	}

	/**
	 * Retrieves the users password.
	 *
	 * @return the password of this user.
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * Sets the users last name
	 *
	 * @param lastName the last name of the user
	 */
	public void setLastName( String lastName ) {
		mLastName = lastName;
	}

	/**
	 * Retrieves the users last name
	 *
	 * @return the last name of the user.
	 */
	public String getLastName() {
		return mLastName;
	}

	/**
	 * Set the first name of the user
	 *
	 * @param firstName the first name of the user.
	 */
	public void setFirstName( String firstName ) {
		mFirstName = firstName;
	}

	/**
	 * Retrieves the users first name
	 *
	 * @return the first name of the user.
	 */
	public String getFirstName() {
		return mFirstName;
	}

	/**
	 * Sets the business name
	 *
	 * @param businessName the name of the business.
	 */
	public void setBusinessName( String businessName ) {
		mBusinessName = businessName;
	}

	/**
	 * Retrieves the business name
	 *
	 * @return the name of the business.
	 */
	public String getBusinessName() {
		return mBusinessName;
	}

	/**
	 * Set the address of the business.
	 *
	 * @param businessAddress the address for the business.
	 */
	public void setBusinessAddress( TimerAddress businessAddress ) {
		mBusinessAddress = businessAddress;
	}

	/**
	 * Retrieves the address of the business.
	 *
	 * @return the Address of the business.
	 */
	public TimerAddress getBusinessAddress() {
		return mBusinessAddress;
	}

	/**
	 * Package-private, so only classes in this package can change preferences directly.
	 */
	void putPreference( String key, Object value ) {
		mNotificationsMap.put( key, value );
	}

	/**
	 * Returns null both for a missing key and for a key stored with a null value.
	 */
	public Object getPreference( String key ) {
		return mNotificationsMap.get( key );
	}

	@Override
	public String toString() {
		// Missing parts are skipped, but the leading spaces stay, so a user with only a last name
		// gives " Smith".
		StringBuilder stringBuilder = new StringBuilder();

		if ( mFirstName != null ) {
			stringBuilder.append( mFirstName );
		}

		if ( mLastName != null ) {
			stringBuilder.append( " " ).append( mLastName );
		}

		if ( mEmail != null ) {
			stringBuilder.append( " " ).append( mEmail ).append( "\n" );
		}

		if ( mBusinessName != null ) {
			stringBuilder.append( mBusinessName ).append( "\n" );
		}

		if ( mBusinessAddress != null ) {
			stringBuilder.append( mBusinessAddress );
		}

		return stringBuilder.toString();
	}
}
