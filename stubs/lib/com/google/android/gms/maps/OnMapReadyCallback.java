// Stand-in for Play services' OnMapReadyCallback: told by SupportMapFragment.getMapAsync when
// the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
