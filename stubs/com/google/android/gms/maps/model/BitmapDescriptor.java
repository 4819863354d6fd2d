/*
 * Stand-in for Google Play services' BitmapDescriptor: the image of a marker. Markers are not
 * drawn, so it keeps no bitmap.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
