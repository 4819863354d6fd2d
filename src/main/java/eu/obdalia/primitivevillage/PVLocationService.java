/*
 * Runs the app's location service for auto mode, passing the shared PVLocationSingleton to the
 * base service on creation. It builds the foreground notification with open and stop buttons and
 * the end time of auto mode, and reads that end time from the "ui"/"automode_until" preference.
 * Tapping stop resets the same preference to 0, so both methods work on one stored value. Each
 * auto-run tick is handed to the singleton's runAutoActions.
 */
package eu.obdalia.primitivevillage;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.lib.location.GenericLocationService;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.data.Db;

import java.util.Date;

public class PVLocationService extends GenericLocationService {

    @Override
    public void onCreate() {
        // Passes the process-wide singleton, so the service and the rest of the app act on the
        // same location state.
        super.onCreate(PVLocationSingleton.getInstance());
    }

    @Override
    protected int getNotificationId() {
        return Constants.NOTIFICATION_LOCATION_SERVICE_ID;
    }

    @Override
    protected Notification getNotification() {
        // Prepare intent which is triggered if the notification is tapped
        PendingIntent intent = eu.obdalia.lib.notification.Notification.createOpenAppIntent(
                getApplicationContext(), MainActivity.class);

        // Create intent for the Stop button
        PendingIntent stopIntent = eu.obdalia.lib.notification.Notification.createServicePendingIntent(
                getApplicationContext(), PVLocationService.class, "stop");

        // Read once here so the date shown in the notification text matches the value the service
        // returns from runUntil().
        long runUntil = runUntil();
        // Build the notification user interface
        Context context = getApplicationContext();
        return eu.obdalia.lib.notification.Notification.getForegroundServiceNotification(context,
                Constants.NOTIFICATION_CHANNEL_ID, R.mipmap.ic_launcher,
                context.getString(R.string.autoEnabledUntil, new Date(runUntil)),
                context.getString(R.string.autoTitle),
                new NotificationCompat.Action(R.mipmap.ic_launcher_foreground,
                        context.getString(R.string.autoMessageOpen),
                        intent),
                new NotificationCompat.Action(R.mipmap.ic_launcher_foreground,
                        context.getString(R.string.autoMessageStop),
                        stopIntent));
    }

    @Override
    protected long runUntil() {
        // Read max time to run from preferences, only for supporters
        try {
            // Only supporters get a stored end time; everyone else falls through to 0.
            if (Db.getInstance().isSupporter()) {
                // A missing preference yields the default 0L, the same result as the non-supporter
                // path.
                return Preferences.getLongUserPreference(getApplicationContext(), "ui", "automode_until", 0L);
            }
        } catch (Exception e) {
            // A failure in the database or preference read is reported to Crashlytics and not
            // rethrown, so the service continues with the 0 result below.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return 0;
    }

    /**
     * Writes 0 to the same "automode_until" key that runUntil() reads, so the next read returns 0
     * just as it does for a non-supporter.
     */
    @Override
    protected void handleStopAction() {
        // Clear the auto mode end time
        Preferences.setLongUserPreference(getApplicationContext(), "ui", "automode_until", 0L);
    }

    @Override
    protected void saveIfNeeded(Context context) {
    }

    @Override
    protected void handleAutoRun() {
        // Uses the application context, not the service, for the singleton's auto actions.
        PVLocationSingleton.getInstance().runAutoActions(getApplicationContext());
    }

}
