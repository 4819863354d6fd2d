package eu.obdalia.lib.fcm;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply handleData for data messages and sendTokenToServer for every new token.
 */
public abstract class FcmService extends FirebaseMessagingService {

    /**
     * @param token The token used for sending messages to this application instance.
     */
    @Override
    public void onNewToken(String token) {
        // Send the new token to our server
        sendTokenToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only data messages with a payload under the key "d" are handled here
        if (remoteMessage.getData().get("d") != null) {
            try {
                // The payload is expected as a JSON object string under the key "d"; other data
                // keys are ignored.
                final String dataString = remoteMessage.getData().get("d");
                final JSONObject data = new JSONObject(dataString);
                handleData(getApplicationContext(), data);
            } catch (JSONException e) {
                // Malformed JSON is reported and the message is dropped without calling
                // handleData.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // Messages without a "d" entry get the default handling.
            super.onMessageReceived(remoteMessage);
        }
    }

    protected abstract void handleData(final Context context, final JSONObject data);

    protected abstract void sendTokenToServer(String token);
}
