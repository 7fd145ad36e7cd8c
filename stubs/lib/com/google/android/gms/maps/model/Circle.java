// Stand-in for Play services' Circle: a circle shown on a GoogleMap. It keeps its stroke colour,
// and remove() takes it off the map's list of circles.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> shownOn;
    private final int strokeColor;

    /** Made by GoogleMap.addCircle; {@code shownOn} is the map's list, which holds this circle. */
    public Circle(CircleOptions options, List<Circle> shownOn) {
        this.shownOn = shownOn;
        this.strokeColor = options.getStrokeColor();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
