/*
 * Receives push-messaging callbacks: a new token is posted to the main looper and queued on the
 * game's network, and incoming data is applied to the database and may raise a chat alert.
 * handleData reads the activity flag once and uses it for both steps. While the main screen is
 * active, the data goes to the database and chat appears as an in-app message; otherwise only a
 * chat system notification is shown.
 */
package eu.obdalia.primitivevillage;

import android.content.Context;
import android.os.Handler;

import eu.obdalia.lib.fcm.FcmService;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.notification.Notification;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.primitivevillage.data.ChatMessage;
import eu.obdalia.primitivevillage.data.Db;
import eu.obdalia.primitivevillage.network.SetFcmTokenAction;

import org.json.JSONException;
import org.json.JSONObject;

public class PVFcmService extends FcmService {

    @Override
    protected void sendTokenToServer(String token) {
        // Queued on the main thread, where every other action is added.
        new Handler(getMainLooper()).post(() -> PVNetwork.getInstance(getApplicationContext()).addAction(new SetFcmTokenAction(token)));
    }

    @Override
    protected void handleData(Context context, JSONObject map) {
        // Read once so the database update and the choice between message and notification agree,
        // even if the flag changes meanwhile.
        boolean isActive = MainActivity.isActive;
        if (isActive) {
            // Runs only while active; in the background the payload is not applied to the database
            // here.
            new Handler(getMainLooper()).post(() -> Db.getInstance().setData(context, map, true));
        }
        if (map.has("chatm")) {
            // Chat alerts are on unless the user has turned this preference off.
            if (Preferences.getBooleanUserPreference(context, "ui", "notify_chat", true)) {
                try {
                    ChatMessage chatm = new ChatMessage(map.getJSONObject("chatm"));
                    if (isActive) {
                        MessageQueue.addMessage(new Message(getApplicationContext().getString(R.string.chatTitle) + ": " + chatm.getText(), -1));
                    } else {
                        Notification.showNotification(context, Constants.NOTIFICATION_CHANNEL_ID, -1, R.mipmap.ic_launcher, getApplicationContext().getString(R.string.chatTitle) + ": " + chatm.getText(), chatm.getInfo(), Notification.createOpenAppIntent(context, MainActivity.class));
                    }
                } catch (JSONException e) {
                    // A malformed chat object only drops the alert; the database update was
                    // already posted.
                    e.printStackTrace();
                }
            }
        }
    }
}
