// Stand-in for Play services' Places: the API token for GoogleApiClient and the GeoDataApi,
// which here answers from Google's geocoding web service (the project's stand-in server).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}
