// Stand-in for Play services' Api: a named token (LocationServices.API, Places.GEO_DATA_API)
// that is handed to GoogleApiClient.Builder.addApi. It has no behaviour here.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
