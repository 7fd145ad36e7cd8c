// Stand-in for Play services' SupportMapFragment: a support-library Fragment whose view is a
// plain FrameLayout and which owns one GoogleMap from the start (so getMap() never returns
// null). getMapAsync callbacks are posted on the main looper once the fragment's view exists,
// whether the fragment was declared in a layout or added by a transaction.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.setView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverWaiting();
    }

    /**
     * No thread check here; a real getMapAsync throws IllegalStateException when called off the
     * main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (getView() != null) {
            deliverWaiting();
        }
    }

    public GoogleMap getMap() {
        return map;
    }

    private void deliverWaiting() {
        Handler main = new Handler(Looper.getMainLooper());
        for (final OnMapReadyCallback callback : waiting) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
        waiting.clear();
    }
}
