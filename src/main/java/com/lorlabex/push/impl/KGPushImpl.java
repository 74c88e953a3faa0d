/*
 * Provides the Firebase version of KGPush's device-token lookup. It initializes Firebase with the
 * app context and asks FirebaseMessaging for the registration token asynchronously. On success the
 * token is delivered to the caller's listener.
 */
package com.lorlabex.push.impl;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorlabex.push.KGPush;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

public final class KGPushImpl extends KGPush {

    /**
     * 初始化 Firebase 并获取 FCM 推送 token。
     */
    @Override
    protected void getDevicePushToken(final OnPushTokenSuccessListener listener) {
        try {
            FirebaseApp firebaseApp = FirebaseApp.initializeApp(KGTools.getAppContext());
            // When initializeApp returns null, no token is requested and the listener is never
            // called.
            if (firebaseApp == null) {
                KGLog.w("[sdk-log-push]", "[KGPushImpl|getDevicePushToken]==> FirebaseApp is null");
            } else {
                // getToken returns a Task right away, so onComplete runs after getDevicePushToken
                // has already returned.
                FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // On failure the exception is only logged and the listener is not
                            // called, so the caller gets no failure signal.
                            if (!task.isSuccessful()) {
                                KGLog.w("[sdk-log-push]", "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            KGLog.i("[sdk-log-push]", "[KGPushImpl|getDevicePushToken|onSuccess]==> token: ", token);
                            listener.onToken(token);
                        }
                    });
            }
        } catch (Exception e) {
            // Exceptions thrown synchronously by initialization or the token request stop here and
            // never reach the caller.
            KGLog.e("[sdk-log-push]", "[KGPushImpl|getDevicePushToken]==> firebaseApp init failed", e);
        }
    }

}
