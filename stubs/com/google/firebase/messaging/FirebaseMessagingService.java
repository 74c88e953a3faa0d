// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging, a Google
// Maven AAR): the service that FCM hands new tokens and messages to; both hooks do nothing here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Never called here; the library calls it when a token is issued.
     */
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Gives the service the app's context, as the system does before onCreate. */
    void attach(Context context) {
        attachBaseContext(context);
    }
}
