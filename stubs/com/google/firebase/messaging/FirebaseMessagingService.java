/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, beside the FirebaseMessaging
 * stand-in: the service the host starts for push messages and new tokens. Subclasses override both
 * calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
