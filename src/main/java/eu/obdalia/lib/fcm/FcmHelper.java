/*
 * Fetches the current FCM registration token at most once a day unless forced, and passes a
 * non-null token to the listener. The last fetch time in milliseconds is stored under the given
 * preferences name and key, and is written when the fetch completes, whether it succeeded or not;
 * failures go to Crashlytics instead of the listener.
 */
package eu.obdalia.lib.fcm;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import eu.obdalia.lib.preferences.Preferences;

public class FcmHelper {

    public static void getTokenIfNeeded(final Context context, final boolean force,
                                        final String fcmTokenPrefsName,
                                        final String fcmTokenPrefsKey,
                                        @NonNull final FcmTokenListener listener) {
        // Fetch the token when forced or at most once a day
        final long lastTimeUpdated = Preferences.getLongUserPreference(context,
                fcmTokenPrefsName,
                fcmTokenPrefsKey,
                0L);
        // A stored time of 0 means never fetched, so the first call always fetches; a time stored
        // 86,400,001 ms ago passes this test, one stored exactly 86,400,000 ms ago does not.
        if (force || lastTimeUpdated < System.currentTimeMillis() - 86400000L) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // Always set the update time to prevent errors from spiraling out of control
                        Preferences.setLongUserPreference(context,
                                fcmTokenPrefsName,
                                fcmTokenPrefsKey,
                                System.currentTimeMillis());

                        if (!task.isSuccessful()) {
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        if (token != null) {
                            listener.onNewFcmToken(token);
                        }
                    });
        }
    }
}
