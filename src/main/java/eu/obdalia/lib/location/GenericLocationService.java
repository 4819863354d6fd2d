/*
 * Feeds high-accuracy fused location fixes into a GenericLocationSingleton while a time-controlled
 * foreground service runs. onCreate(GenericLocationSingleton) creates the client, the callback and
 * a one-second request, and must be called before startUpdates or stopUpdates, which use those
 * fields. Each callback stores the newest non-mock fix in the singleton and then triggers
 * handleAutoRun.
 */
package eu.obdalia.lib.location;

import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class GenericLocationService extends TimeControlledForegroundService
{
	private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
	private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

	private FusedLocationProviderClient mFusedLocationClient;

	// These are about the callback to receive data
	private LocationCallback mLocationCallback;
	private LocationRequest mLocationRequest;

	public void onCreate(GenericLocationSingleton generalLocationSingleton) {
		super.onCreate();

		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

		mLocationCallback = new LocationCallback() {

			@Override
			public void onLocationResult(LocationResult locationResult)
			{
				super.onLocationResult(locationResult);
				// Only the last location is checked; a batch whose last fix is mocked is dropped
				// whole, even if earlier fixes in it are real.
				if(locationResult!=null) {
					// Note that result can contain more than one location, so consider analyzing
					if((locationResult != null && locationResult.getLastLocation().isFromMockProvider())) {
						return;
					}
					generalLocationSingleton.setLocation(locationResult.getLastLocation());
					// Runs after every accepted fix, roughly once per interval, giving subclasses
					// a hook to react to each new position.
					handleAutoRun();
				}
			}
		};

		// High-accuracy priority with a 1000 ms interval.
		mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_IN_MILLISECONDS).build();
	}

	@Override
	public void startUpdates()
	{
		try
		{
			// Callbacks arrive on the calling thread's looper; without location permission the
			// SecurityException is swallowed and updates simply never start.
			mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
		}
		catch (SecurityException unlikely)
		{
		}
	}

	@Override
	public void stopUpdates()
	{
			try
			{
				// Removal is keyed on the same callback object created in
				// onCreate(GenericLocationSingleton).
				mFusedLocationClient.removeLocationUpdates(mLocationCallback);
			}
			catch (SecurityException securityException)
			{
				// In case permission has been removed after selecting "While using the app"
				try {
					FirebaseCrashlytics.getInstance().recordException(securityException);
				} catch (Exception e) {

				}
				Log.e(
					"LOCATION",
					"Lost location permission. Could not remove updates. "
					+ securityException);
			}
	}

	/**
	 * Re-declared abstract, so each subclass supplies its own onCreate; the setup in the overload
	 * runs only when that overload is invoked.
	 */
	@Override
	public abstract void onCreate();

	@Override
	int getMyForegroundServiceType() {
		// The location service type exists from API 29; older versions return 0, so no type is
		// requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
		} else {
			return 0;
		}
	}
}
