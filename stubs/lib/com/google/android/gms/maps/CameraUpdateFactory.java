// Stand-in for Play services' CameraUpdateFactory: camera updates to a given position, or to
// fit a LatLngBounds (centred on the bounds, zoomed so the box plus padding fits the map view
// with 256 dp Mercator tiles; the zoom is kept while the view has no size yet).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float widthDp, float heightDp, float density) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float widthDp, float heightDp, float density) {
                float zoom = current.zoom;
                float width = widthDp - 2 * padding / density;
                float height = heightDp - 2 * padding / density;
                // A view not yet laid out keeps the zoom here; a real map throws
                // IllegalStateException for this update before layout.
                if (width > 0 && height > 0) {
                    double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                    if (lngSpan < 0) {
                        lngSpan += 360;
                    }
                    double ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
                    double zoomX = log2(width * 360 / (256 * lngSpan));
                    double zoomY = log2(height * 2 * Math.PI / (256 * ySpan));
                    zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
                }
                return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
            }
        };
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
