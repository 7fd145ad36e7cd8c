// Stand-in for Play services' Marker: a marker shown on a GoogleMap. It keeps its position and
// title, and remove() takes it off the map's list of markers.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> shownOn;
    private LatLng position;
    private final String title;

    /** Made by GoogleMap.addMarker; {@code shownOn} is the map's list, which holds this marker. */
    public Marker(MarkerOptions options, List<Marker> shownOn) {
        this.shownOn = shownOn;
        // A missing position stays null here; a real addMarker throws IllegalArgumentException for
        // it.
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        shownOn.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + "}";
    }
}
