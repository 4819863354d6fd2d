/*
 * Builds and posts notifications and creates the PendingIntents they launch. showNotification and
 * getForegroundServiceNotification both call createChannel first, so on Android 8.0 and later the
 * channel exists before any notification refers to it. The first posts a notification that opens
 * its intent and dismisses itself when tapped. The second only returns an ongoing notification for
 * the caller to use. Both intent helpers return immutable PendingIntents with request code 0 and
 * FLAG_UPDATE_CURRENT.
 */
package eu.obdalia.lib.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts notifications and builds the intents they open. The channel is created on first use,
 * named after the app.
 */
public class Notification {

    private static void createChannel(Context context, String channelId) {
        // Notification channels exist only from Android 8.0 (API 26), so older versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is left untouched, so any settings the user changed on it are kept.
        if (manager.getNotificationChannel(channelId) != null) return;
        manager.createNotificationChannel(new NotificationChannel(channelId,
                context.getApplicationInfo().loadLabel(context.getPackageManager()),
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static void showNotification(Context context, String channelId, int id, int smallIcon,
                                        String title, CharSequence text, PendingIntent intent) {
        createChannel(context, channelId);
        android.app.Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        context.getSystemService(NotificationManager.class).notify(id, notification);
    }

    /**
     * An intent that brings the app's activity to the front.
     */
    public static PendingIntent createOpenAppIntent(Context context, Class<?> activityClass) {
        // With CLEAR_TOP, any activities above an existing instance of activityClass are finished,
        // so no new copy is stacked on top.
        Intent intent = new Intent(context, activityClass)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * An intent that starts the service with the given action.
     */
    public static PendingIntent createServicePendingIntent(Context context, Class<?> serviceClass, String action) {
        Intent intent = new Intent(context, serviceClass).setAction(action);
        // Equal intents share one PendingIntent, and the action is part of that match. Two
        // different actions on the same service therefore give two separate intents, even with
        // request code 0.
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static android.app.Notification getForegroundServiceNotification(Context context, String channelId,
                                                                             int icon, String text, String title,
                                                                             NotificationCompat.Action... actions) {
        createChannel(context, channelId);
        // setOngoing keeps the user from swiping the notification away, and no content intent is
        // set.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true);
        // Actions appear in the order given, and with no actions the notification has none.
        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }
        return builder.build();
    }
}
