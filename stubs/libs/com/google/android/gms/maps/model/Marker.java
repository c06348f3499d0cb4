// Stand-in for a Maps marker (maps): holds its options' values and a tag.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private final GoogleMap mMap;
    private Object mTag;

    /**
     * Position and title are fixed at creation here; the library's marker can change them.
     */
    public Marker(MarkerOptions options, GoogleMap map) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mMap = map;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mMap.isInfoWindowShown(this);
    }
}
