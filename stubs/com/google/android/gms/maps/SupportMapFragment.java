/*
 * Stand-in for Google Play services' SupportMapFragment: a fragment (also usable as a
 * <fragment> in a layout) whose view is a plain background with its GoogleMap's tile overlays
 * drawn on it; taps and long taps on it go to its GoogleMap.
 */
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private static final int BACKGROUND_COLOR = 0xFFE8E4DA;

    private GoogleMap googleMap;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = new View(inflater.getContext()) {
            @Override
            protected void onDraw(@NonNull Canvas canvas) {
                googleMap.drawTiles(canvas);
            }
        };
        view.setBackgroundColor(BACKGROUND_COLOR);
        final GoogleMap map = new GoogleMap(view);
        GestureDetector detector = new GestureDetector(view.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(@NonNull MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(@NonNull MotionEvent e) {
                        map.onTap(e.getX(), e.getY());
                        return true;
                    }

                    @Override
                    public void onLongPress(@NonNull MotionEvent e) {
                        map.onLongTap(e.getX(), e.getY());
                    }
                });
        view.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        googleMap = map;
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pendingCallbacks) callback.onMapReady(googleMap);
        pendingCallbacks.clear();
    }

    /**
     * Calls back at once if the view exists, else once it has been created.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            callback.onMapReady(googleMap);
        } else {
            pendingCallbacks.add(callback);
        }
    }
}
