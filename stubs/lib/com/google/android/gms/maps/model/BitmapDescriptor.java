// Stand-in for Play services' BitmapDescriptor: a marker image. Nothing is drawn here and no
// marker keeps its icon, so it holds nothing of the bitmap, resource or hue it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
