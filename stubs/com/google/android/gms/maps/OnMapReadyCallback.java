/*
 * Stand-in for Google Play services' OnMapReadyCallback: gets the GoogleMap of a
 * SupportMapFragment once its view exists.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
