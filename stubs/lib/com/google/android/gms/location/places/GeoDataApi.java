// Stand-in for Play services' GeoDataApi. Both queries are answered by a plain HTTP GET to
// Google's geocoding web service, http://maps.googleapis.com/maps/api/geocode/json?address=...
// (in this project a local stand-in server). Autocomplete turns each result into a prediction
// whose place id is its formatted address; getPlaceById geocodes each id again and keeps the
// result with that exact formatted address, else the first one. The bounds and the filter only
// bias the real service's answers, so they are ignored. await() runs the request on the calling
// thread; setResultCallback() runs it on a background thread and delivers on the main looper.
package com.google.android.gms.location.places;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class GeoDataApi {
    private static final String GEOCODE_URL =
            "http://maps.googleapis.com/maps/api/geocode/json?address=";
    private static final int CALLBACK_TIMEOUT_MS = 40000;
    private static final int SUCCESS = 0;
    private static final int NETWORK_ERROR = 7;
    private static final int NOT_FOUND = 13;

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, final String query, LatLngBounds bounds,
            AutocompleteFilter filter) {
        return new Request<AutocompletePredictionBuffer>() {
            @Override
            AutocompletePredictionBuffer run(int timeoutMs) {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                try {
                    JSONArray results = geocode(query == null ? "" : query, timeoutMs);
                    for (int i = 0; i < results.length(); i++) {
                        predictions.add(new AutocompletePrediction(
                                results.getJSONObject(i).getString("formatted_address")));
                    }
                } catch (IOException | JSONException e) {
                    return new AutocompletePredictionBuffer(new Status(NETWORK_ERROR), predictions);
                }
                return new AutocompletePredictionBuffer(new Status(SUCCESS), predictions);
            }
        };
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return new Request<PlaceBuffer>() {
            @Override
            PlaceBuffer run(int timeoutMs) {
                List<Place> places = new ArrayList<>();
                try {
                    for (String id : placeIds) {
                        JSONArray results = geocode(id, timeoutMs);
                        JSONObject match = null;
                        for (int i = 0; i < results.length() && match == null; i++) {
                            if (id.equals(results.getJSONObject(i).getString("formatted_address"))) {
                                match = results.getJSONObject(i);
                            }
                        }
                        if (match == null && results.length() > 0) {
                            match = results.getJSONObject(0);
                        }
                        if (match != null) {
                            JSONObject location = match.getJSONObject("geometry").getJSONObject("location");
                            places.add(new Place(Place.primaryPart(match.getString("formatted_address")),
                                    new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
                        }
                    }
                } catch (IOException | JSONException e) {
                    return new PlaceBuffer(new Status(NETWORK_ERROR), places);
                }
                return new PlaceBuffer(new Status(places.isEmpty() ? NOT_FOUND : SUCCESS), places);
            }
        };
    }

    /**
     * Returns the geocoder's results: empty for ZERO_RESULTS, an IOException for other statuses.
     * The text goes URL-encoded in ISO-8859-1, as the app's own geocoder sends it to the same service.
     */
    private static JSONArray geocode(String address, int timeoutMs) throws IOException, JSONException {
        URL url = new URL(GEOCODE_URL + URLEncoder.encode(address, "ISO-8859-1"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    body.write(chunk, 0, n);
                }
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            String status = json.optString("status");
            if ("ZERO_RESULTS".equals(status)) {
                return new JSONArray();
            }
            if (!"OK".equals(status)) {
                throw new IOException("geocoder status " + status);
            }
            return json.getJSONArray("results");
        } finally {
            connection.disconnect();
        }
    }

    /** A query that never throws: failures come back as a result with a failed Status. */
    private abstract static class Request<R extends Result> extends PendingResult<R> {
        abstract R run(int timeoutMs);

        /**
         * The time bounds each connect and read, not the whole call, and a timeout comes back as
         * NETWORK_ERROR; Play services returns a TIMEOUT status once the total time has passed.
         */
        @Override
        public R await(long time, TimeUnit unit) {
            return run((int) Math.min(Integer.MAX_VALUE, unit.toMillis(time)));
        }

        /**
         * Each call runs the query again; Play services delivers a result only once and throws
         * IllegalStateException once it has been consumed.
         */
        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    final R result = Request.this.run(CALLBACK_TIMEOUT_MS);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }, "GeoDataApi");
            worker.setDaemon(true);
            worker.start();
        }
    }
}
