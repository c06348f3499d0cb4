/*
 * Shows a map with one marker for each timer ID passed in the arguments, and each marker's info
 * window opens that timer's edit screen. Markers are added only once the GoogleMap is ready and
 * the MapView has been laid out. These two signals can arrive in either order, so each sets its
 * flag and calls setUpMapContentsIfReady. The fragment forwards its lifecycle calls to the
 * MapView. Across view recreation it keeps the camera position and the timer whose info window was
 * clicked, so returning from the edit screen restores the view and reopens that window. Info
 * window contents load the timer's image asynchronously with Ion and re-show the window once per
 * timer so the image appears.
 */
package com.mivirel.orbitsmarthome.settings.devices;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mivirel.orbitsmarthome.R;
import com.mivirel.orbitsmarthome.model.BaseTimer;
import com.mivirel.orbitsmarthome.model.Model;
import com.mivirel.orbitsmarthome.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DevicesMapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter, ViewTreeObserver.OnGlobalLayoutListener
{

    private static final String DEVICE_IDS_KEY = "DEVICE_ID_KEY";
    /**
     * The MapView's own saved state is nested in its own bundle under this key.
     */
    private static final String MAPVIEW_BUNDLE_KEY = "MAPVIEW_BUNDLE_KEY";
    private static final String CAMERA_POSITION_KEY = "CAMERA_POSITION_KEY";

    /**
     * Shown as the owner label in every info window, whichever timer it belongs to.
     */
    private static final String OWNER_NAME = "First Last";

    private MapView mMapView;
    private GoogleMap mMap;
    /**
     * Both this flag and mMapViewLayedOut must be true before markers are added. onDestroyView
     * resets both, so a new view waits for both signals again.
     */
    private boolean mMapReady;
    private boolean mMapViewLayedOut;
    /**
     * Captured in onDestroyView and reset in onCreate. When set, it takes precedence over fitting
     * the camera to the markers' bounds.
     */
    private CameraPosition mSavedCameraPosition;
    /**
     * Set when an info window is clicked. When markers are re-added, the marker with this ID
     * reopens its window.
     */
    private String mTimerIdForShownInfoWindow;
    /**
     * Timer IDs whose image load has already finished and re-shown the window. Cleared in
     * onResume, so each visit re-shows once per timer.
     */
    private Set<String> mTimersWithLoadedImages;

    private SettingsFragment.OnShowSettingsOptionListener mShowSettingsOptionListener;

    /**
     * A null list is stored as is, and setUpMapContentsIfReady then adds nothing.
     */
    public static DevicesMapFragment newInstance(ArrayList<String> deviceIDs) {

        Bundle args = new Bundle();
        args.putStringArrayList(DEVICE_IDS_KEY, deviceIDs);
        DevicesMapFragment result = new DevicesMapFragment();
        result.setArguments(args);

        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMapViewLayedOut = false;
        mMapReady = false;
        mSavedCameraPosition = null;
        mTimerIdForShownInfoWindow = null;
        mTimersWithLoadedImages = new HashSet<>();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.fragment_devices_map, viewGroup, false);

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.devices_map_toolbar);
        toolbar.setTitle(R.string.devices_map_title);
        toolbar.setNavigationOnClickListener(this);

        mMapView = (MapView) root.findViewById(R.id.devices_map);
        // Waits for layout because fitting the camera to bounds needs the map view's measured
        // size.
        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        Bundle mapViewBundle = null;
        if (bundle != null) {
            mapViewBundle = bundle.getBundle(MAPVIEW_BUNDLE_KEY);
        }
        // MapView needs its host to forward lifecycle calls, starting with onCreate, and it gets
        // only its nested bundle.
        mMapView.onCreate(mapViewBundle);
        mMapView.getMapAsync(this);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mShowSettingsOptionListener = (SettingsFragment.OnShowSettingsOptionListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString() + " must implement " +
                    SettingsFragment.OnShowSettingsOptionListener.class.getSimpleName() + ".");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses an existing nested bundle if one is present, otherwise creates one and attaches
        // it before the MapView writes into it.
        Bundle mapViewSaveState = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if(mapViewSaveState == null){
            mapViewSaveState = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewSaveState);
        }
        mMapView.onSaveInstanceState(mapViewSaveState);
    }

    @Override
    public void onResume() {
        super.onResume();

        mMapView.onResume();
        mTimersWithLoadedImages.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onPause() {
        // Forwards before super, mirroring onResume, which forwards after super.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mMap != null) {
            // Saved before the MapView is destroyed so the next view can restore the same camera.
            mSavedCameraPosition = mMap.getCameraPosition();
        }
        mMapViewLayedOut = false;
        mMapReady = false;
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMapReady = true;
        setUpMapContentsIfReady();
    }

    @Override
    public void onGlobalLayout() {
        mMapViewLayedOut = true;
        // Removes itself so setup runs once per view, even though layout passes repeat.
        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        setUpMapContentsIfReady();
    }

    /**
     * Sets up/adds the Markers in the map view if the map view has laid out and the map has been created
     */
    private void setUpMapContentsIfReady() {
        if (mMapReady && mMapViewLayedOut) {
            // IDs the model does not know are skipped. If none match, hasMarkers stays false and
            // the bounds are never built, because the Maps LatLngBounds.Builder throws on build()
            // with no points.
            ArrayList<String> deviceIDs = getArguments().getStringArrayList(DEVICE_IDS_KEY);
            if (deviceIDs != null) {
                mMap.setInfoWindowAdapter(this);
                mMap.setOnInfoWindowClickListener(this);
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                boolean hasMarkers = false;
                for (String id : deviceIDs) {
                    BaseTimer timer = Model.getInstance().getTimerById(id);
                    if (timer != null) {
                        LatLng latLng = new LatLng(timer.getLat(), timer.getLong());

                        // Build the bounds of all the timers
                        boundsBuilder.include(latLng);
                        hasMarkers = true;

                        Marker newMarker = mMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .title(timer.getName()));
                        // The tag carries the timer ID, which the info window click and contents
                        // callbacks read back.
                        newMarker.setTag(timer.getId());
                        if (timer.getId().equals(mTimerIdForShownInfoWindow)) {
                            newMarker.showInfoWindow();
                        }
                    }
                }
                // If we have returned from another fragment, use the saved camera position, otherwise
                // zoom to the bounds of the device
                if (mSavedCameraPosition != null) {
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mSavedCameraPosition));
                } else if (hasMarkers) {
                    LatLngBounds bounds = boundsBuilder.build();
                    // The resource gives the margin in pixels between the outermost markers and
                    // the map edges.
                    int margin = (int) getResources().getDimension(R.dimen.device_map_marker_margin); // offset from edges of the map in pixels

                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, margin);
                    mMap.moveCamera(cu);

                    // Limit max zoom to 16
                    if (mMap.getCameraPosition().zoom > 16) {
                        mMap.moveCamera(CameraUpdateFactory.zoomTo(16));
                    }
                }
            }
        }
    }

    /**
     * Only the toolbar navigation button is registered here, so every click acts as Back.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String timerId = (String)marker.getTag();
        // Remembered so the same window reopens when the user returns from the edit screen.
        mTimerIdForShownInfoWindow = timerId;
        if (mShowSettingsOptionListener != null) {
            DevicesEditFragment devicesEditFragment = DevicesEditFragment.newInstance(timerId);
            mShowSettingsOptionListener.showSettingsFragment(devicesEditFragment);
        }
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
        // Returning null keeps the map's default window frame and makes it call getInfoContents
        // for the inner view.
        return null;
    }


    @Override
    public View getInfoContents(Marker marker)
    {
        final String timerID = (String) marker.getTag();
        final BaseTimer timer = Model.getInstance().getTimerById(timerID);
        // A timer no longer in the model yields null, and the map falls back to its default
        // contents.
        if(timer == null) return null;

        // The map draws the returned view once as a static image, so an image that loads later
        // shows only after showInfoWindow renders it again.
        View markerInfoWindow = getActivity().getLayoutInflater().inflate(R.layout.info_window_device, mMapView, false);
        RoundedImageView thisTimerImage = (RoundedImageView) markerInfoWindow.findViewById(R.id.info_window_image_view);
        //Image
        if(timer.getURL() != null && timer.getURL().length() > 0)
        {
            // The set limits the re-show to once per timer. Each showInfoWindow calls
            // getInfoContents again, which starts a new load whose callback would otherwise
            // re-show endlessly. The ID is added even when loading fails, so there is no retry
            // until onResume clears the set.
            FutureCallback<ImageView> callback = new FutureCallback<ImageView>() {
                @Override
                public void onCompleted(Exception e, ImageView result) {
                    // Only re-show the info window once per timer after its image loads
                    if (!mTimersWithLoadedImages.contains(timerID)) {
                        mTimersWithLoadedImages.add(timerID);
                        // Re-show the info window so the loaded image appears in it
                        if (result != null && marker.isInfoWindowShown()) {
                            marker.showInfoWindow();
                        }
                    }
                }
            };
            // Skipped when the URL is null or empty, so the image view keeps its layout default.
            Ion.with(getContext())
                    .load(timer.getURL())
                    .intoImageView(thisTimerImage)
                    .setCallback(callback);
        }
        ((TextView) markerInfoWindow.findViewById(R.id.info_window_device_name)).setText(timer.getName());
        ((TextView) markerInfoWindow.findViewById(R.id.info_window_owner_name)).setText(OWNER_NAME);
        ((TextView) markerInfoWindow.findViewById(R.id.info_window_device_address)).setText(timer.getAddress().toString());
        ((ImageView) markerInfoWindow.findViewById(R.id.info_window_right_chevron)).setColorFilter(ContextCompat.getColor(getContext(), R.color.text_black));

        return markerInfoWindow;
    }
}
