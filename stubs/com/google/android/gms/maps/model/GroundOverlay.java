/*
 * Stand-in for Google Play services' GroundOverlay: an image laid on the map. The code only
 * names it in a click listener and adds none, so it has no members.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlay {
    private GroundOverlay() {
    }
}
