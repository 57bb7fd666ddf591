// Stand-in for Firebase Cloud Messaging: the service that receives pushes. Nothing delivers pushes
// here; the host (or a test) calls onNewToken and onMessageReceived on it directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
