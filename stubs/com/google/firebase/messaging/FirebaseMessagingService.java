// Stand-in for Firebase Cloud Messaging (its push server and Play services back end cannot be had here): see README.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The push service's part (the start, a test) calls onMessageReceived and onNewToken, as Play services would. */
public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}
}
