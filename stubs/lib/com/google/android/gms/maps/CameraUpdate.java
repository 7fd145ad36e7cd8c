// Stand-in for Play services' CameraUpdate: a change of camera, made by CameraUpdateFactory and
// applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /**
     * The camera after this update, from the current one and the map view's size in dp
     * (0 when the view has not been laid out).
     */
    abstract CameraPosition apply(CameraPosition current, float widthDp, float heightDp, float density);
}
