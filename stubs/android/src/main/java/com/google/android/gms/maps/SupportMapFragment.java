// Stand-in for Play services' SupportMapFragment (com.google.android.gms.maps): an androidx Fragment with a plain view, handing out one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;
    /** This fragment's own view (getView() may be overridden). */
    private View mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new FrameLayout(inflater.getContext());
        handler.post(this::deliverMap);
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
    }

    /** callback.onMapReady is called on the main thread, once this fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (mapView != null) {
            handler.post(this::deliverMap);
        }
    }

    private void deliverMap() {
        if (mapView == null) {
            return;
        }
        if (map == null) {
            map = new GoogleMap();
        }
        while (!pendingCallbacks.isEmpty()) {
            pendingCallbacks.remove(0).onMapReady(map);
        }
    }
}
