package eu.obdalia.lib.location;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ServiceCompat;

/**
 * This service starts as foreground service and starts the updates defined by the subclass.
 * Run in foreground and hopefully update as stable as possible.
 * Will stay alive until the time returned by runUntil().
 *
 * The caller needs to handle permission to use location updates, background if API>=29 and notification if API >= 33
 *
 * Run with:
      startService(new Intent(getApplicationContext(), GenericLocationService.class)
	.setAction(TimeControlledForegroundService.START));

 * Stop with:
 	startService(new Intent(getApplicationContext(), GenericLocationService.class)
		.setAction(TimeControlledForegroundService.STOP));
*/
public abstract class TimeControlledForegroundService extends Service
{
	/**
	 * Created with the thread that constructs the service, the main thread, so the stop timer runs
	 * there.
	 */
	Handler stopHandler = new Handler();

	// The identifier to the notification to be displayed for the foreground service
	protected abstract int getNotificationId() ;

	/**
	 * Static, so it is shared by every subclass and holds the class name of the service created
	 * most recently.
	 */
	public static String TAG;
	public static final String START = "start";
	public static final String STOP = "stop";

	@Override
	public void onCreate() {
		super.onCreate();
		TAG = this.getClass().getName();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start intent must carry an action. Subclasses call this only for intents they did
		// not consume.
		String action = intent.getAction();
		if (action == null) {
			throw new RuntimeException("No action in intent");
		}
		Log.i(TAG, "onStartCommand, action:" + action);
		switch (action) {
			case START:
				long intendedStoppingTime = runUntil();
				// If runUntil() is not in the future, START does nothing: the service is not made
				// foreground and no updates start.
				if (intendedStoppingTime > System.currentTimeMillis()) {
					ServiceCompat.startForeground(this, getNotificationId(), getNotification(), getMyForegroundServiceType());
					// Example: runUntil() ten minutes ahead schedules the stop after about 600,000
					// ms.
					stopHandler.postDelayed(stopRunnable, intendedStoppingTime - System.currentTimeMillis());
					onStartForegroundService();
					// handleAutoRun runs before updates start, and again on each location update.
					handleAutoRun();
					startUpdates();
				}
				break;
			case STOP:
				// STOP runs the subclass hook, then the same stop path the timer uses.
				handleStopAction();
				controlledStop();
				break;
		}
		// Unknown actions are ignored. START_NOT_STICKY keeps the system from restarting the
		// service on its own.
		return START_NOT_STICKY;
	}

	/**
	 * Get service type of manifest service.
	 * For example:
	 * if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
	 *        return ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH;
	 *    else
	 *        return 0;
	 */
	abstract int getMyForegroundServiceType();

	protected void onStartForegroundService() {

	}

	/**
	 * Return time until service will stay alive and automatically close.
	 */
	abstract protected long runUntil();

	/**
	 * Time controlled stopping
	 */
	final Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			controlledStop();
		}
	};

	/*
	* Handle action to stop. This will be executed when STOP intent is received.
	 */
	abstract protected void handleStopAction();

	protected void handleAutoRun() {

	}

	private void controlledStop() {
		// Removing the timer keeps a manual STOP from being followed by a second stop later.
		stopHandler.removeCallbacks(stopRunnable);
		// Saving comes before stopping updates and the service.
		saveIfNeeded(getApplicationContext());
		stopUpdates();
		stopSelf();
	}

	protected abstract void saveIfNeeded(Context applicationContext);

	public abstract void startUpdates();
	public abstract void stopUpdates();
	/**
	 * Method to check if this service is currently running in foreground by checking activity manager.
	 */
	public boolean serviceIsRunningInForeground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		// From API 26 this lists only the app's own services, which is enough to find this class.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
				Integer.MAX_VALUE)) {
			if (this.getClass().getName().equals(
					service.service.getClassName())) {
				if (service.foreground) {
					return true;
				}
			}
		}
		return false;
	}

    protected abstract Notification getNotification();
}
