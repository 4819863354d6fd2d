/*
 * Keeps one app-wide source of the user's location, fed by the fused location provider, and judges
 * whether the user has stayed near a target long enough. setupLocationHandling must run before
 * startLocationUpdates or stopLocationUpdates, because it creates the client, callback and request
 * they use. Each accepted fix passes through setLocation, which publishes it as LiveData and
 * appends it with a timestamp to a short history. getInRangeWarning reads that history from newest
 * to oldest to return a distance warning, a countdown warning, or null once the user has been in
 * range for five seconds. Subclasses supply the range and the warning texts.
 */
package eu.obdalia.lib.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.lib.geoutil.GeoUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class GenericLocationSingleton {
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;
    /**
     * Seconds the recent history must stay continuously within range before getInRangeWarning
     * returns null.
     */
    final long IN_RANGE_SECONDS = 5;
    /**
     * Age in seconds beyond which setLocation trims old history entries.
     */
    final long STORE_POS_SECONDS = 30;

    /**
     * One instance shared by all subclasses; volatile so the double-checked creation in
     * getInstance publishes a fully built object.
     */
    private static volatile GenericLocationSingleton INSTANCE = null;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;

    private class LocationAndTime {
        Location location;
        long time;
        public LocationAndTime(Location location, long time) {
            this.location = location;
            this.time = time;
        }
    }
    private ArrayList<LocationAndTime> lastLocations = new ArrayList<>();
    private MutableLiveData<Location> userLocation = new MutableLiveData<Location>();
    WeakReference<Context> applicationContextRef;

    public GenericLocationSingleton() {
        // Never use the default constructor. Use GenericLocationSingleton.getInstance instead.
    }

    /**
     * Creates the instance on the first call with classType's no-argument constructor, wrapping
     * any reflection failure in a RuntimeException. Because INSTANCE is a single static field, the
     * subclass requested first is the one kept, and later calls cast it to T.
     */
    protected static <T extends GenericLocationSingleton> T getInstance(final Class<T> classType) {
        if (INSTANCE == null) {
            synchronized (classType) {
                if (INSTANCE == null) {
                    try {
                        INSTANCE = classType.getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return (T)INSTANCE;
    }

    /**
     * Returns 0 while no fix has arrived, otherwise the fix's own timestamp in milliseconds.
     */
    public long getLastLocationTime() {
        Location location = userLocation.getValue();
        if(location == null) {
            return 0;
        } else {
            return location.getTime();
        }
    }

    public CharSequence getInRangeWarning(LatLng target) {
        return getInRangeWarning(target, getUserRange());
    }

    public CharSequence getInRangeWarning(LatLng target, double maxDistanceMeters) {
        float distance = GeoUtil.distance(userLocation.getValue(), target);

        if(distance > maxDistanceMeters) {
            return getInRangeWarningDistance(applicationContextRef.get(), distance, maxDistanceMeters);
        } else {
            long timeInRange = 0;
            long nowTime = System.currentTimeMillis();
            // Walks newest to oldest and stops at the first entry out of range. Example: entries 1
            // s, 3 s and 6 s old, all in range, give timeInRange 1000, 3000, then 6000, which
            // reaches 5000 and returns null; if the 6 s entry were out of range, the loop breaks
            // at 3000 and the warning reports 5 - 3 = 2 seconds left.
            for (int i = lastLocations.size() - 1; i >= 0; i -= 1) {
                boolean stillInRange = GeoUtil.distance(lastLocations.get(i).location, target) < maxDistanceMeters;
                if (stillInRange) {
                    timeInRange = nowTime - lastLocations.get(i).time;
                    if (timeInRange >= IN_RANGE_SECONDS * 1000) {
                        return null;
                    }
                } else {
                    break;
                }
            }
            // With no in-range history, timeInRange stays 0 and the full 5 seconds are reported.
            return getInRangeWarningTime(applicationContextRef.get(), IN_RANGE_SECONDS - (int)(timeInRange/1000));
        }

    }

    /**
     * Range in meters used by the one-argument getInRangeWarning.
     */
    protected abstract int getUserRange();
    protected abstract CharSequence getInRangeWarningTime(Context context, long secondsLeft);
    protected abstract CharSequence getInRangeWarningDistance(Context context, float distance, double maxDistance);


    public LiveData<Location> getUserLocation() {
        return this.userLocation;
    }

    public LatLng getUserLatLng() {
        Location location = this.userLocation.getValue();
        if (location == null) {
            return null;
        } else {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    public void setLocation(Location newLocation) {
        // postValue lets this be called from any thread; observers receive the fix on the main
        // thread.
        this.userLocation.postValue(newLocation);
        this.lastLocations.add(new LocationAndTime(newLocation, System.currentTimeMillis()));
        // The test looks at the second entry's age, so the oldest entry is dropped only when the
        // next one is also past 30 seconds, and at least two entries always remain. Example:
        // entries 40 s, 35 s and 10 s old drop the 40 s one, then stop because the new second
        // entry is 10 s old.
        while(lastLocations.size() > 2 && System.currentTimeMillis() - lastLocations.get(1).time > 1000 * STORE_POS_SECONDS) {
            lastLocations.remove(0);
        }
    }

    public void setupLocationHandling(Context context) {
        // A weak reference to the application context, used later for warning texts and the
        // mock-location setting.
        this.applicationContextRef = new WeakReference<>(context.getApplicationContext());
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context.getApplicationContext());
        // Create location callback
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (locationResult == null) {
                    return;
                }

                // Fixes from a mock provider are dropped; below API 18 every fix is dropped while
                // the system setting allows mock locations, so observers see no update at all.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && locationResult != null && locationResult.getLastLocation().isFromMockProvider())
                        || (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && !Settings.Secure.getString(applicationContextRef.get().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))) {
                    // pretend that we don't get any location updates
                    return;
                } else {
                    setLocation(locationResult.getLastLocation());
                }
            }
        };

        // Asks for high-accuracy fixes about every second, accepting them as often as every half
        // second.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public boolean hasLocationPermissions(Context context) {
        return ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Callbacks run on the looper of the calling thread; without location permission the
     * SecurityException is only logged, not rethrown.
     */
    public void startLocationUpdates() {
        try {
            // Start listening
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
            Log.d("LOCATION", "Started listening to location updates");
        } catch (SecurityException e) {
            Log.e("LOCATION", "Lost location permission. Could not request updates. " + e);
        }
    }

    public void stopLocationUpdates() {
        try {
            // Stop listening
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            Log.d("LOCATION", "Stopped listening to location updates");
        } catch (SecurityException e) {
            // Crashlytics failures are swallowed so the error is still logged below.
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                // Ignore exceptions logging to Crashlytics
            }
            Log.e("LOCATION", "Lost location permission. Could not remove updates. " + e);
        }
    }
}
