// Stand-in for Play services' AutocompletePrediction: one geocoder match. The full text is the
// formatted address ("street, locality, Argentina"), the primary text its part before the first
// ", ", and the place id is the formatted address itself (GeoDataApi.getPlaceById looks it up
// again). Text styles are not applied: the texts are returned plain.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String fullText;

    AutocompletePrediction(String fullText) {
        this.fullText = fullText;
    }

    public String getPlaceId() {
        return fullText;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return fullText;
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return Place.primaryPart(fullText);
    }

    @Override
    public String toString() {
        return fullText;
    }
}
