/*
 * Receives a newly fetched, non-null FCM registration token from FcmHelper.
 */
package eu.obdalia.lib.fcm;

public interface FcmTokenListener {
    void onNewFcmToken(String fcmToken);
}
