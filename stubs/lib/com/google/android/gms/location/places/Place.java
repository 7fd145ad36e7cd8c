// Stand-in for Play services' Place: a geocoded address. The name is the street part of the
// formatted address (before the first ", "), the LatLng the geocoder's coordinates.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    private final String name;
    private final LatLng latLng;

    Place(String name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public CharSequence getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    static String primaryPart(String formattedAddress) {
        int comma = formattedAddress.indexOf(", ");
        return comma < 0 ? formattedAddress : formattedAddress.substring(0, comma);
    }
}
