// Stand-in for Firebase messaging: a plain service; no push servers are reached.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike Firebase's class, this declares no onMessageReceived or onNewToken to override.
 */
public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
