// Stand-in for the Maps controller (maps): keeps markers, listeners and the camera in memory.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mMapView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private Marker mShownMarker;

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * The real GoogleMap has no getter for its markers or for its info-window click listener.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return mInfoWindowClickListener;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.apply(mCameraPosition);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /** Called by Marker.showInfoWindow: asks the adapter for the window and shows it in the view. */
    public void showInfoWindow(final Marker marker) {
        mShownMarker = marker;
        View window = null;
        if (mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            // Without an adapter only the title is shown; the real default window also shows the
            // snippet.
            TextView title = new TextView(mMapView.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoWindowClickListener != null) {
                    mInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mMapView.showInfoWindow(window);
    }

    /** True while the given marker's info window is the one shown. */
    public boolean isInfoWindowShown(Marker marker) {
        return mShownMarker == marker;
    }
}
