/*
 * Turns a remote push's key/value map into one JSON string for the push handler, and when the app
 * is not in the foreground also posts a system notification for it. Tapping that notification
 * reopens the launch activity with the JSON in gcm_message and the remote action, which KGPush
 * handles on resume. showNotification also serves LocalPushNotify and builds the channel, the
 * notification and its one-shot tap intent.
 */
package com.lorlabex.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class KGPushUtil {

    /**
     * 处理 GCM\FCM 通知
     */
    public static void handleRemotePush(Context context, Map<String, String> extras) {
        String jsonString = null;
        try {
            JSONObject jo = new JSONObject();
            // A null or empty map yields "{}", which is still delivered to the handler.
            if (extras != null && !extras.isEmpty()) {
                Set<Map.Entry<String, String>> entries = extras.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    JsonUtil.put(jo, entry.getKey(), entry.getValue());
                }
            }

            jsonString = jo.toString();
            // The handler receives every message, foreground or not; only the notification below
            // depends on the foreground state.
            if (KGPush.helper.getPushHandler() != null) {
                KGPush.helper.getPushHandler().receivePushNotificationMessage(jsonString);
            }
        } catch (Exception e) {
            KGLog.w(KGPush._TAG, "[KGPushUtil|handleRemotePush]==> receive push notification msg failed", e);
        }

        if (KGActivityLifecycle.isAppInForeground) {
            KGLog.d(KGPush._TAG, "[KGPushUtil|handleRemotePush]==> isAppInForeground: true, don't show notification");
            return;
        }

        // Only the "message" and "title" keys feed the visible notification; the remaining keys
        // reach the app only through the JSON.
        String msg = extras.get("message");
        if (TextUtils.isEmpty(msg)) {
            KGLog.w(KGPush._TAG, "[KGPushUtil|handleRemotePush]==> msg is null");
            return;
        }

        PackageManager pm = context.getPackageManager();
        // getIdentifier returns 0 when the app defines no kg_gcm_icon drawable, so the app icon is
        // used instead.
        int smallDrawableId = context.getResources().getIdentifier("kg_gcm_icon", "drawable", context.getPackageName());
        smallDrawableId = smallDrawableId == 0 ? context.getApplicationInfo().icon : smallDrawableId;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // May be null for a package with no launcher activity; the notification then gets a tap
        // intent built from null.
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.putExtra("gcm_message", jsonString);
            intent.setAction(KGPush.REMOTE_NOTIFICATION_ACTION);
        }

        showNotification(context, extras.get("title"), msg, smallDrawableId, soundUri, intent);
    }

    public static void showNotification(Context context, String title, String msg, int icon, Uri soundUri, Intent launchIntent) {
        // API 24 devices whose model name contains a fixed marker get no notification at all.
        if (inAndroidNDeviceBlackList()) {
            KGLog.w(KGPush._TAG, "[KGPushUtil|showNotification]==> in android n device black list, don't show");
            return;
        }

        if (TextUtils.isEmpty(msg)) {
            KGLog.w(KGPush._TAG, "[KGPushUtil|showNotification]==> msg is empty");
            return;
        }

        try {
            KGLog.i_F(KGPush._TAG, "[KGPushUtil|showNotification]==> t:{0}, m:{1}, s:{2}", title, msg, soundUri);

            // 以开机时长作为请求码和通知 id，使每条通知互不相同
            int notificationId = (int) SystemClock.elapsedRealtime();

            // FLAG_ONE_SHOT lets the tap intent be used once; with a distinct request code, each
            // notification keeps its own gcm_message.
            int flags = PendingIntent.FLAG_ONE_SHOT;
            if (Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launchIntent, flags);
            ApplicationInfo info = context.getApplicationInfo();
            if (TextUtils.isEmpty(title)) {
                // An empty title falls back to the app's label string resource.
                int stringId = context.getApplicationInfo().labelRes;
                title = context.getString(stringId);
            }

            Notification notification;
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26 and up the builder's channel id is the package name, matching the
                // channel created below before notify.
                notification = new NotificationCompat.Builder(context, context.getPackageName())
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), info.icon))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(soundUri)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setContentIntent(contentIntent)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .build();
            } else {
                notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), info.icon))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(soundUri)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setContentIntent(contentIntent)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .build();
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                String id = context.getPackageName();
                String name = "Notification";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Creating a channel whose id already exists does not add another, so doing it on
                // every notification is allowed.
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription("LorlaBex Games");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.WHITE);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                mChannel.setSound(soundUri, audioAttributes);
                nm.createNotificationChannel(mChannel);
            }

            nm.notify(notificationId, notification);
        } catch (Exception e) {
            KGLog.e(KGPush._TAG, "[KGPushUtil|showNotification]==> show notification failed", e);
        }
    }

    private static boolean inAndroidNDeviceBlackList() {
        if (android.os.Build.VERSION.SDK_INT == 24 && Build.MODEL.contains("Galaxy Tab")) {
            return true;
        }

        return false;
    }

}
