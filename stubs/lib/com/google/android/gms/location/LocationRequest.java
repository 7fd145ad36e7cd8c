// Stand-in for Play services' LocationRequest: the interval, fastest interval and priority it
// is given are accepted and ignored (the fused provider stand-in forwards every fix).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
