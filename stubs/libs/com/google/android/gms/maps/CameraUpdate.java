// Stand-in for a Maps camera move (maps): a new camera position, a bounds fit or a zoom change.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MAX_ZOOM = 21f;

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final Float mZoom;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, Float zoom) {
        mPosition = position;
        mBounds = bounds;
        mZoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        if (mPosition != null) {
            return mPosition;
        }
        if (mBounds != null) {
            double span = Math.max(mBounds.northeast.latitude - mBounds.southwest.latitude,
                    mBounds.northeast.longitude - mBounds.southwest.longitude);
            // The zoom is log2(360 / span), capped at 21, so a 1.40625° span gives 8; real Maps
            // fits the bounds to the view size instead.
            float zoom = span <= 0 ? MAX_ZOOM : (float) Math.min(MAX_ZOOM, Math.log(360 / span) / Math.log(2));
            return new CameraPosition(mBounds.getCenter(), zoom);
        }
        LatLng target = current.target;
        return new CameraPosition(target, mZoom);
    }
}
