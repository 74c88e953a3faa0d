/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token goes to
 * KGPush.helper.refreshPushToken, and each incoming message has its data map logged and then
 * passed with the application context to KGPushUtil.handleRemotePush.
 */
package com.lorlabex.push.impl;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlabex.push.KGPush;
import com.lorlabex.push.KGPushUtil;
import com.lorlabex.tools.KGLog;

import java.util.Map;

public class KGFCMPushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        KGLog.i("[sdk-log-push]", "[KGFCMPushService|onNewToken]==> token:", token);
        KGPush.helper.refreshPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the key-value data map is read and forwarded; the message's notification section is
        // not used.
        Map<String, String> data = remoteMessage.getData();

        KGLog.i("[sdk-log-push]", "[KGFCMPushService|onMessageReceived]==> data: ", data);
        KGPushUtil.handleRemotePush(this.getApplicationContext(), data);
    }

}
