// Stand-in for Google Maps' SupportMapFragment: a plain coloured view in place of the map, and the
// fragment's single GoogleMap handed out through getMapAsync.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(backgroundFor(map.getMapType()));
        return view;
    }

    /** Hands the map to the callback from the main looper, as a device does once the map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** The fragment's map, for a run or a test to read back (not part of the real API). */
    public GoogleMap getGoogleMap() {
        return map;
    }

    void showMapType(int type) {
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(backgroundFor(type));
        }
    }

    private static int backgroundFor(int type) {
        // Plain colours that tell the two map types apart.
        return type == GoogleMap.MAP_TYPE_SATELLITE ? Color.rgb(0x3a, 0x4a, 0x2e) : Color.rgb(0xe8, 0xe4, 0xd8);
    }
}
