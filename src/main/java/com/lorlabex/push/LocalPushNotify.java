package com.lorlabex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;

/**
 * Receives the alarms scheduled by KGPush.sendLocalNotification and, when the app is in the
 * background, shows them through KGPushUtil.showNotification. Only intents carrying the local
 * action and extras are handled; boot broadcasts and any other action are ignored. The tap intent
 * gets the original "data" plus the local action, so KGPush's resume handling reports it with
 * isClickNotification set.
 */
public class LocalPushNotify extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        // A foreground app drops the alarm and nothing is queued; the resume handler clears alarms
        // anyway.
        if (KGActivityLifecycle.isAppInForeground) {
            KGLog.i(KGPush._TAG, "[LocalPushNotify|onReceive]==> app in foreground");
            return;
        }

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (extras != null && !"android.intent.action.BOOT_COMPLETED".equals(action)) {
            if (KGPush.LOCAL_NOTIFICATION_ACTION.equals(action)) {
                String title = extras.getString("title");
                String message = extras.getString("message");
                String data = extras.getString("data");

                KGLog.i_F(KGPush._TAG, "[LocalPushNotify|onReceive]==> t:{0}, m:{1}, d:{2}", title, message, data);

                ApplicationInfo info = context.getApplicationInfo();
                int smallDrawableId = context.getResources().getIdentifier("kg_gcm_icon", "drawable", context.getPackageName());
                smallDrawableId = smallDrawableId == 0 ? info.icon : smallDrawableId;
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                PackageManager pm = context.getPackageManager();
                // Only "data" is forwarded into the launch intent; title and message appear on the
                // notification but never reach the handler.
                Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null) {
                    launchIntent.putExtra("data", data);
                    launchIntent.setAction(KGPush.LOCAL_NOTIFICATION_ACTION);
                }

                KGPushUtil.showNotification(context, title, message, smallDrawableId, soundUri, launchIntent);
            }
        }
    }
}
