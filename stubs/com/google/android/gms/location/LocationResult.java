/*
 * Stand-in for Google Play services' LocationResult: the fix that the fused location provider
 * stand-in delivers, one at a time.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
