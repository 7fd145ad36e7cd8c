// Stand-in for Play services' GoogleMap. Nothing is drawn: the map keeps the markers, circles
// and polylines added to it (readable with getMarkers/getCircles/getPolylines; remove() takes a
// marker or circle off), its camera (getCameraPosition) and its UiSettings; the my-location
// flag and the my-location button listener are accepted and ignored. moveCamera/animateCamera
// set the camera at once; as on a real map, the OnCameraChangeListener is told afterwards, from
// one runnable posted on the main looper that reports the camera as it is then.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean cameraChangePending;
    private OnCameraChangeListener cameraChangeListener;
    private View view;

    GoogleMap() {
    }

    /** Set by SupportMapFragment: its view's size is used to fit bounds. */
    void setView(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The circles on the map, in the order they were added. */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** The polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /**
     * No thread check here; a real GoogleMap throws IllegalStateException when called off the main
     * thread.
     */
    public void moveCamera(CameraUpdate update) {
        float density = view == null ? 1 : view.getResources().getDisplayMetrics().density;
        float width = view == null ? 0 : view.getWidth() / density;
        float height = view == null ? 0 : view.getHeight() / density;
        camera = update.apply(camera, width, height, density);
        if (!cameraChangePending) {
            cameraChangePending = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraChangePending = false;
                    if (cameraChangeListener != null) {
                        cameraChangeListener.onCameraChange(camera);
                    }
                }
            });
        }
    }

    /** Nothing is animated here: the camera is set at once, as by moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * No permission check here; a real map throws SecurityException when location permission has
     * not been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }
}
