/*
 * Runs activity recognition inside a time-controlled foreground service. onCreate builds a
 * PendingIntent that targets this same service class, and startUpdates registers it with the
 * activity recognition client, so the platform delivers results back through onStartCommand.
 * Intents carrying an ActivityRecognitionResult go to the subclass's setIdentifiedActivities, and
 * any other intent, such as START or STOP, falls through to the parent's handling. stopUpdates
 * unregisters by that same PendingIntent, so onCreate must have run before either start or stop is
 * used.
 */
package eu.obdalia.lib.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public abstract class GenericActivityRecognitionService extends TimeControlledForegroundService {

    /**
     * Passed to requestActivityUpdates as the requested detection interval, in milliseconds.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000; //Note that this is used for getActivityUpdates after this time

    // Provides access to the Activity Recognition API.
    ActivityRecognitionClient mActivityRecognitionClient;

    @Override
    public void onCreate() {
        super.onCreate();
        mActivityRecognitionClient = ActivityRecognition.getClient(getApplicationContext());
        // The intent names the concrete subclass, so recognition results are routed into this
        // service's own onStartCommand.
        Intent mIntentService = new Intent(getApplicationContext(), this.getClass());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must declare its mutability; it is mutable here so the
        // delivered result can be filled into the intent when it is sent.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {//31
            flags = flags | PendingIntent.FLAG_MUTABLE;
        }
        // The same intent and request code yield a matching PendingIntent, which is what
        // stopUpdates hands to removal.
        mPendingServiceIntent = PendingIntent.getService(getApplicationContext(), REQUEST_ACTIVITY_PI, mIntentService, flags);
    }

    PendingIntent mPendingServiceIntent;
    private static final int REQUEST_ACTIVITY_PI = 1;


    /**
     * Request activity updates by creating a PendingIntent that Location Services will deliver
     * to this service's onStartCommand, containing an ActivityRecognitionResult.
     */
    @Override
    public void startUpdates() {
        try {
            // Registration is asynchronous; the listeners only log, and a failure leaves the
            // service running without recognition results.
            Task<Void> task = mActivityRecognitionClient.requestActivityUpdates(UPDATE_INTERVAL_IN_MILLISECONDS, mPendingServiceIntent);
            task.addOnSuccessListener(v -> Log.d(TAG, "Started listening to updates"));
            task.addOnFailureListener(e -> Log.e(TAG, "Failed started listening", e));
        } catch (SecurityException securityException) {
            // In case permission has been removed after selecting "While using the app"
            Log.e(TAG,
                    "Lost permission. Could not request updates. "
                            + securityException);
        }
    }

    /**
     * Removes activity recognition updates. The pending intent is cancelled when removal was
     * completed.
     */
    @Override
    public void stopUpdates() {
        try {
            // Removal is keyed on the PendingIntent, so a newly obtained client can undo a
            // registration made through another client instance.
            Task<Void> task = ActivityRecognition.getClient(getApplicationContext())
                    .removeActivityUpdates(mPendingServiceIntent);
            task.addOnSuccessListener(v -> {
                // Cancelled only after removal succeeds, so a failed removal leaves the
                // PendingIntent valid.
                mPendingServiceIntent.cancel();
                Log.d(TAG, "Stopped listening to updates");
            });
            task.addOnFailureListener(e -> Log.e(TAG, "Failed stopping", e));
        } catch (SecurityException securityException) {
            // In case permission has been removed after selecting "While using the app"
            try {
                // Crash reporting is best effort: any exception it throws is swallowed so the
                // original error is still logged below.
                FirebaseCrashlytics.getInstance().recordException(securityException);
            } catch (Exception e) {

            }
            Log.e(TAG,
                    "Failed stopping:"
                            , securityException);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // extractResult returns null for intents without a recognition result, which separates
        // platform deliveries from START and STOP commands.
        ActivityRecognitionResult result =
                ActivityRecognitionResult.extractResult(intent);
        if (result!=null) {
            setIdentifiedActivities((ArrayList<DetectedActivity>) result.getProbableActivities());
            // Result deliveries return here without touching the parent's foreground and
            // stop-timer logic.
            return Service.START_NOT_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    protected String getActivityString( int detectedActivityType) {
        switch(detectedActivityType) {
            case DetectedActivity.ON_BICYCLE:
                return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT:
                return "ON_FOOT";
            case DetectedActivity.RUNNING:
                return "RUNNING";
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.TILTING:
                return "TILTING";
            case DetectedActivity.WALKING:
                return "WALKING";
            case DetectedActivity.IN_VEHICLE:
                return "IN_VEHICLE";
            case DetectedActivity.UNKNOWN:
                return "UNKNOWN";

        }
        // Types not listed fall back to their number as text, e.g. an unmapped type 42 yields
        // "42".
        return ""+detectedActivityType;
    }

    /**
     * Process the detected activities.
     */
    protected abstract void setIdentifiedActivities(ArrayList<DetectedActivity> dac);

    @Override
    int getMyForegroundServiceType() {
        // The health service type exists from API 34; on older versions 0 is returned, so no type
        // is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH;
        } else {
            return 0;
        }
    }

}
