/*
 * Builds a country from a JSON object, reading cca2, name.common and name.native.common. The
 * display name is the native common name, or the English name when the native one is empty or
 * fails Utilities.isPrintable. Sorting puts US, then MX, then CA first, and orders all others by
 * English name.
 */
package com.mivirel.orbitsmarthome.model;

import android.support.annotation.NonNull;

import com.mivirel.orbitsmarthome.shared.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class Country implements Comparable<Country> {
    public static final String JSON_COUNTRY_UNITED_STATES_CCA2 = "US";
    private static final String JSON_COUNTRY_NAME_KEY = "name";
    private static final String JSON_COUNTRY_COMMON_KEY = "common";
    private static final String JSON_COUNTRY_NATIVE_KEY = "native";
    private static final String JSON_COUNTRY_CCA2_KEY = "cca2";
    private static final String JSON_COUNTRY_MEXICO_CCA2 = "MX";
    private static final String JSON_COUNTRY_CANADA_CCA2 = "CA";

    /**
     * compareTo checks these codes in this order, which gives US before MX before CA.
     */
    private static final String[] JSON_COUNTRY_CCA2_ARRAY = new String[] {
            JSON_COUNTRY_UNITED_STATES_CCA2, JSON_COUNTRY_MEXICO_CCA2, JSON_COUNTRY_CANADA_CCA2
    };

    private String mName = null;
    private String mCCA2Code = null;
    private String mEnglishName = null;

    /**
     * A null object leaves every field null. A missing key makes getJSONObject or getString throw
     * JSONException.
     */
    Country(JSONObject countryJson) throws JSONException {
        if (countryJson != null) {
            JSONObject nameJson = countryJson.getJSONObject(JSON_COUNTRY_NAME_KEY);

            String nativeString = nameJson.getJSONObject(JSON_COUNTRY_NATIVE_KEY).getString(JSON_COUNTRY_COMMON_KEY);
            mCCA2Code = countryJson.getString(JSON_COUNTRY_CCA2_KEY);
            mEnglishName = nameJson.getString(JSON_COUNTRY_COMMON_KEY);

            if (nativeString.length() == 0 || !Utilities.isPrintable(nativeString)) {
                nativeString = mEnglishName;
            }
            mName = nativeString;
        }
    }

    /**
     * An argument with a null English name or code sorts after this one. Example: MX against CA
     * checks US, where neither matches, then MX, where this one matches, and returns -1. Two
     * entries with the same special code also return -1.
     */
    public int compareTo(@NonNull Country country) {
        if (country.mEnglishName == null || country.mCCA2Code == null) {
            return 1;
        }

        for (String special : JSON_COUNTRY_CCA2_ARRAY) {
            if (mCCA2Code.equals(special)) {
                return -1;
            } else if (country.mCCA2Code.equals(special)) {
                return 1;
            }
        }

        return mEnglishName.compareTo(country.mEnglishName);
    }

    /**
     * Equal only when the display name, English name and code all match.
     */
    public boolean equals(Object obj) {
        if (obj == null) return false;

        if (obj instanceof Country) {
            Country country = (Country) obj;

            return  mName.equals(country.mName) &&
                    mEnglishName.equals(country.mEnglishName) &&
                    mCCA2Code.equals(country.mCCA2Code);
        } else {
            return false;
        }
    }

    public String getName() {
        return mName;
    }

    public String getEnglishName() {
        return mEnglishName;
    }

    public String getCCA2Code() {
        return mCCA2Code;
    }
}
