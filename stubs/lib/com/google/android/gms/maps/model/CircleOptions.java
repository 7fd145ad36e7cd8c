// Stand-in for Play services' CircleOptions: a circle to be added to a GoogleMap. Only its
// stroke colour is kept; centre, radius (metres), fill colour and stroke width are accepted and
// ignored.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    /**
     * Defaults to 0 here; the real default stroke colour is black, 0xff000000.
     */
    private int strokeColor;

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
