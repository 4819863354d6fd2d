package eu.obdalia.primitivevillage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import eu.obdalia.lib.notification.Notification;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.data.Event;
import eu.obdalia.primitivevillage.data.EventArr;

import java.util.ArrayList;

/**
 * Reminds the player of coming events (famine, idle buildings, trades, growth) while the app is not
 * open. The events of each game are kept in the preference group "alarm" under the game id, and
 * one alarm is set at the time of the first of them.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String PREF_GROUP = "alarm";
    private static final String EXTRA_GAME_ID = "gameId";

    public static void setAndTriggerComingEvents(Context context, String gameId, EventArr events) {
        Preferences.setStringUserPreference(context, PREF_GROUP, String.valueOf(gameId), events.toJSONString(), true);
        trigger(context, gameId);
    }

    public static void cancelUpcomingNotifications(Context context, String gameId) {
        Preferences.removePreference(context, PREF_GROUP, String.valueOf(gameId), true);
        context.getSystemService(AlarmManager.class).cancel(createIntent(context, gameId));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        trigger(context, intent.getStringExtra(EXTRA_GAME_ID));
    }

    /**
     * Notifies the events that have passed, keeps the rest and sets the alarm for the next one.
     */
    private static void trigger(Context context, String gameId) {
        String json = Preferences.getStringUserPreference(context, PREF_GROUP, String.valueOf(gameId), null);
        if (json == null) return;

        EventArr events = new EventArr(json);
        ArrayList<Event> passed = events.extractPassedEvents(System.currentTimeMillis());
        for (int i = 0; i < passed.size(); i++) {
            Event event = passed.get(i);
            Notification.showNotification(context, Constants.NOTIFICATION_CHANNEL_ID,
                    (int) (event.getDeviceTime() / 1000) + i, event.getImage(), events.getName(),
                    event.getTitle(context), Notification.createOpenAppIntent(context, MainActivity.class));
        }

        Preferences.setStringUserPreference(context, PREF_GROUP, String.valueOf(gameId), events.toJSONString(), true);
        if (!events.isEmpty()) {
            context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP,
                    events.getFirstDeviceTime(), createIntent(context, gameId));
        }
    }

    private static PendingIntent createIntent(Context context, String gameId) {
        Intent intent = new Intent(context, AlarmReceiver.class)
                .setData(Uri.fromParts("game", String.valueOf(gameId), null))
                .putExtra(EXTRA_GAME_ID, gameId);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
