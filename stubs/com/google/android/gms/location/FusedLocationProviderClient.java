/*
 * Stand-in for Google Play services' fused location provider: hands requests on to
 * android.location.LocationManager's GPS provider, so a run sets the device's position the way
 * the platform (or Robolectric's ShadowLocationManager) allows, and each fix reaches the
 * LocationCallback as a LocationResult.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /**
     * The listeners registered for each callback. Shared by all clients, as the real provider is
     * one for the device.
     */
    private static final Map<LocationCallback, LocationListener> listeners =
            Collections.synchronizedMap(new HashMap<>());

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A callback registered again replaces its earlier registration. Without a looper the
     * callback runs on the main looper.
     *
     * @throws SecurityException without location permission.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                       Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location ->
                callback.onLocationResult(new LocationResult(location));
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getFastestInterval(), 0f, listener,
                looper != null ? looper : Looper.getMainLooper());
        listeners.put(callback, listener);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
    }
}
