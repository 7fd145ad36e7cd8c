// Stand-in for Firebase's FirebaseMessagingService: a plain Service with no push delivery.
// The host (or a test) calls onMessageReceived(RemoteMessage) itself on a created service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called by the host with a message; does nothing here, subclasses override it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
