/*
 * Runs activity transition detection inside a time-controlled foreground service. onCreate builds
 * an ActivityTransitionRequest from getTransactionsToLog and a PendingIntent aimed at this service
 * class. startUpdates registers both with the activity recognition API, and transition results
 * come back through onStartCommand, where each event is handed to setActivityTransitionEvent;
 * other intents fall through to the parent's START and STOP handling. stopUpdates removes the
 * registration by the same PendingIntent and cancels it once removal succeeds.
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
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericActivityTransitionService extends TimeControlledForegroundService {
    
    /**
     * The default subscription has four transitions: entering and exiting WALKING and entering and
     * exiting RUNNING. Subclasses can override it; it is read only once, in onCreate, so an
     * override must not depend on state that is set later.
     */
    public List<ActivityTransition> getTransactionsToLog() {
        List<ActivityTransition> transitions = new ArrayList<>();
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());
        return transitions;
    }


    // Provides access to the Activity Recognition API.
    ActivityRecognitionClient mActivityRecognitionClient;

    @Override
    public void onCreate() {
        super.onCreate();
        mActivityRecognitionClient = ActivityRecognition.getClient(getApplicationContext());
        // The request is built once per service instance, so a later change in
        // getTransactionsToLog takes effect only when the service is created again.
        List<ActivityTransition> transitions = getTransactionsToLog();
        activityTransitionRequest = new ActivityTransitionRequest(transitions);
        // Names the concrete subclass, so transition results arrive in its own onStartCommand.
        Intent mIntentService = new Intent(getApplicationContext(), this.getClass());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 mutability must be declared; it is mutable so the transition result can be
        // filled into the intent on delivery.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {//31
            flags = flags | PendingIntent.FLAG_MUTABLE;
        }
        // The same intent and request code give the PendingIntent that stopUpdates later
        // unregisters.
        mPendingServiceIntent = PendingIntent.getService(getApplicationContext(), REQUEST_ACTIVITY_PI, mIntentService, flags);
    }

    PendingIntent mPendingServiceIntent;
    ActivityTransitionRequest activityTransitionRequest;
    /**
     * The PendingIntent is matched on this code together with the intent, which names this
     * subclass, so it differs from PendingIntents created for other service classes.
     */
    private static final int REQUEST_ACTIVITY_PI = 1;

    /**
     * Request activity transition updates by creating a PendingIntent that Location Services will
     * deliver to this service's onStartCommand, containing an ActivityTransitionResult.
     */
    @Override
    public void startUpdates() {
        try {
            // Registration is asynchronous; the listeners only log, and a failure leaves the
            // service running without transition events.
            Task<Void> task = ActivityRecognition.getClient(getApplicationContext())
                    .requestActivityTransitionUpdates(activityTransitionRequest, mPendingServiceIntent);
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
     * Removes activity transition updates. The pending intent is cancelled when removal was
     * completed.
     */
    @Override
    public void stopUpdates() {
        try {
            // Removal is keyed on the PendingIntent, not on the client instance that registered
            // it.
            Task<Void> task = ActivityRecognition.getClient(getApplicationContext())
                    .removeActivityTransitionUpdates(mPendingServiceIntent);
            task.addOnSuccessListener(v -> {
                // Cancelled only after removal succeeds; if removal fails, the PendingIntent stays
                // valid.
                mPendingServiceIntent.cancel();
                Log.d(TAG, "Stopped listening to updates");
            });
            task.addOnFailureListener(e -> Log.e(TAG, "Failed stopping", e));
        } catch (SecurityException securityException) {
            // In case permission has been removed after selecting "While using the app"
            try {
                // Crash reporting is best effort; any exception from it is swallowed so the log
                // line below still runs.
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
        // hasResult filters out START and STOP intents, which carry no transition result, so
        // extractResult is only called on platform deliveries.
        if(ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult res = ActivityTransitionResult.extractResult(intent);

            // One result can hold several events; each is passed on in list order, so a WALKING
            // exit followed by a RUNNING enter reaches the subclass as two separate calls.
            List<ActivityTransitionEvent> list = res.getTransitionEvents();
            for (ActivityTransitionEvent event : list) {
                setActivityTransitionEvent(event);
            }
            // Result deliveries return here without reaching the parent's foreground or stop-timer
            // logic.
            return Service.START_NOT_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * Static, so it can be used without a service instance; unmapped types return their number as
     * text, e.g. 42 becomes "42".
     */
    public static String getActivityString( int detectedActivityType) {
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
        return ""+detectedActivityType;
    }

    /**
     * Process a transition event.
     */
    protected abstract void setActivityTransitionEvent(ActivityTransitionEvent event);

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
