/*
 * Holds a timer's postal address as optional address lines, city, state, postal code and country
 * code. It can be built empty, copied, read from a JSON object or filled from an Android Address.
 * getJSON writes it back out with the same keys the JSON constructor reads, and toString shows it
 * as multi-line text.
 */
package com.mivirel.orbitsmarthome.model;

import android.location.Address;

import com.mivirel.orbitsmarthome.OrbitApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerAddress {
    private String mLineOne;
    private String mLineTwo;

    private String mCity;
    private String mState;
    private String mPostalCode;
    private String mCountryCode;

    public TimerAddress() {
        mLineOne = null;
        mLineTwo = null;
        mCity = null;
        mState = null;
        mPostalCode = null;
        mCountryCode = null;
    }

    /**
     * Copies every field; a null source leaves all fields null.
     */
    TimerAddress(TimerAddress other) {
        this();
        if (other != null) {
            mLineOne = other.mLineOne;
            mLineTwo = other.mLineTwo;
            mCity = other.mCity;
            mState = other.mState;
            mPostalCode = other.mPostalCode;
            mCountryCode = other.mCountryCode;
        }
    }

    /**
     * Missing keys become null through the null fallback of optString; a null object leaves every
     * field at its default null.
     */
    TimerAddress(JSONObject address) {
        if (address != null) {
            mLineOne = address.optString("line_1", null);
            mLineTwo = address.optString("line_2", null);
            mCity = address.optString("city", null);
            mState = address.optString("state", null);
            mPostalCode = address.optString("postal_code", null);
            mCountryCode = address.optString("country", null);

            // A country code that Model.getCountryForCode does not resolve to a country is
            // replaced by US.
            if (Model.getInstance().getCountryForCode(mCountryCode, OrbitApplication.getContext()) == null) {
                mCountryCode = "US";
            }
        }
    }

    /**
     * Builds line one from street number and street name joined by a space, e.g. 12 and Main St
     * give 12 Main St and a name alone gives Main St; with neither, line one stays null. Line two
     * is never filled from an Address.
     */
    public TimerAddress(Address src) {
        // Line One #Street
        // Line Two Apt #
        String streetNum;
        String streetName;

        streetNum = src.getSubThoroughfare();
        streetName = src.getThoroughfare();

        if (streetNum != null || streetName != null) {
            mLineOne = (streetNum != null) ? streetNum : "";
            mLineOne += (streetNum != null && streetName != null) ? " " : "";
            mLineOne += (streetName != null) ? streetName : "";
        }

        mLineTwo = null;
        mCity = src.getLocality();
        mState = src.getAdminArea();
        mPostalCode = src.getPostalCode();
        mCountryCode = src.getCountryCode();
    }

    public String getAddressLineOne() {
        return mLineOne;
    }

    public void setAddressLineOne(String one) {
        mLineOne = one;
    }

    public String getAddressLineTwo() {
        return mLineTwo;
    }

    public void setAddressLineTwo(String two) {
        mLineTwo = two;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public void setPostalCode(String code) {
        mPostalCode = code;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String code) {
        mCountryCode = code;
    }

    /**
     * Writes only non-empty optional fields, so empty strings and nulls produce no key and the
     * JSON constructor reads them back as null.
     */
    public JSONObject getJSON() {
        JSONObject jsonAddress = new JSONObject();

        // Add address line one
        if (mLineOne != null && mLineOne.length() > 0) {
            try {
                jsonAddress.put("line_1", mLineOne);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Add address line two
        if (mLineTwo != null && mLineTwo.length() > 0) {
            try {
                jsonAddress.put("line_2", mLineTwo);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Add city
        if (mCity != null && mCity.length() > 0) {
            try {
                jsonAddress.put("city", mCity);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Add state
        if (mState != null && mState.length() > 0) {
            try {
                jsonAddress.put("state", mState);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Add postal code
        if (mPostalCode != null && mPostalCode.length() > 0) {
            try {
                jsonAddress.put("postal_code", mPostalCode);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Add country
        try {
            // Country is put without the empty check applied to the other fields.
            jsonAddress.put("country", mCountryCode);
        } catch (JSONException ex) {
            ex.printStackTrace();

        }

        return jsonAddress;
    }

    @Override
    public String toString() {
        // Builds up to four lines: address lines, a city, state and postal line, and the country,
        // with separators only between parts that are present; e.g. 1 A St, Town, ST, 12345 and US
        // give 1 A St, newline, Town, ST 12345, newline, US, and all-null fields give an empty
        // string.
        String text = "";

        if (mLineOne != null) {
            text += mLineOne;
        }
        if (mLineTwo != null) {
            text += (mLineOne != null) ? "\n" : "";
            text += mLineTwo;
        }

        if (mCity != null || mState != null || mPostalCode != null) {
            text += (mLineOne != null || mLineTwo != null) ? "\n" : "";
            if (mCity != null) {
                text += mCity;
                text += (mState != null || mPostalCode != null) ? ", " : "";
            }
            if (mState != null) {
                text += mState;
                text += (mPostalCode != null) ? " " : "";
            }
            if (mPostalCode != null) {
                text += mPostalCode;
            }
        }

        if (mCountryCode != null) {
            // A leading newline only when some earlier part was written.
            text += (mLineOne != null || mLineTwo != null || mCity != null || mState != null || mPostalCode != null) ? "\n" : "";
            text += mCountryCode;
        }
        return text;
    }
}
