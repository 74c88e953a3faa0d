// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging, a Google Maven
// AAR): issues this app a registration token once and keeps it in the app's preferences; deliver
// plays FCM handing a data message to the service that the manifest registers for MESSAGING_EVENT.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Iterator;

public class FirebaseMessaging {

    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** As the library: throws when the default FirebaseApp has not been initialised. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** The app's token: issued on the first call, the same one after. */
    public Task<String> getToken() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString("token", null);
            // The token is made from random bytes on the device and kept in the app's preferences;
            // the library gets it from FCM's servers.
            if (token == null) {
                byte[] id = new byte[8];
                byte[] secret = new byte[105];
                SecureRandom random = new SecureRandom();
                random.nextBytes(id);
                random.nextBytes(secret);
                int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
                token = Base64.encodeToString(id, flags) + ":APA91b" + Base64.encodeToString(secret, flags);
                prefs.edit().putString("token", token).commit();
            }
            return Task.forResult(token);
        }
    }

    /**
     * FCM delivers a data message (a JSON object of strings) to this app: the service registered
     * for MESSAGING_EVENT gets it in onMessageReceived on FCM's own thread.
     */
    public static void deliver(String dataJson) throws Exception {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        Intent intent = new Intent(MESSAGING_EVENT).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            throw new IllegalStateException("No service is registered for " + MESSAGING_EVENT);
        }
        JSONObject data = new JSONObject(dataJson);
        Bundle bundle = new Bundle();
        bundle.putString("from", "fcm");
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, data.getString(key));
        }
        FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(info.serviceInfo.name).newInstance();
        service.attach(context);
        Thread thread = new Thread(() -> {
            service.onCreate();
            service.onMessageReceived(new RemoteMessage(bundle));
            service.onDestroy();
        }, "Firebase-Messaging-Intent-Handle");
        thread.start();
        // The caller blocks until onDestroy has run, so the service's effects are in place on
        // return.
        thread.join();
    }
}
