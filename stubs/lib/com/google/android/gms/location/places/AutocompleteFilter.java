// Stand-in for Play services' AutocompleteFilter. The app only passes null, so it has no
// settings and cannot be built here.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}
