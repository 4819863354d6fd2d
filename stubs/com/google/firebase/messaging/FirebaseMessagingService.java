/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service that push
 * messages and new tokens are handed to. Nothing pushes here, so only direct calls (as from
 * tests) reach it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
