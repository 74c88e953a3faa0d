/*
 * Runs the SDK's push plumbing around a single instance, helper, whose concrete subclass supplies
 * the device token through getDevicePushToken. setPushNotificationHandler starts the token request
 * once an activity exists, and the token callback then delivers the token plus any payload queued
 * while no handler was set. Every activity resume, through the lifecycle callback, clears shown
 * notifications and pending alarms, then turns the launching intent's extras into a JSON message
 * for the handler. That message is either delivered at once or kept in mLaunchIntentData or
 * mFCMPushMessage until onToken. sendLocalNotification schedules alarms that LocalPushNotify
 * receives.
 */
package com.lorlabex.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 推送服务接口
 */
public abstract class KGPush {
    /**
     * Built by KGTools.create from the implementation class name; the static block below reads its
     * lifecycle callback, so this line has to come before that block.
     */
    public final static KGPush helper = (KGPush) KGTools.create("com.lorlabex.push.impl.KGPushImpl");

    public static final String _TAG = "[sdk-log-push]";
    public static final String LOCAL_NOTIFICATION_ACTION = "com.lorlabex.local.notification.action";

    public static final String REMOTE_NOTIFICATION_ACTION = "com.lorlabex.remote.notification.action";

    /**
     * Stays null until setPushNotificationHandler; while null, resume payloads are only queued.
     */
    private PushNotificationHandler mPushNotificationHandler;
    private String mPushToken, mLaunchIntentData, mFCMPushMessage;
    /**
     * Next request code for a local alarm, starting at 0; each send takes one, so separate alarms
     * do not replace each other's PendingIntent.
     */
    private int mRequestCode;

    /**
     * 回调 pushToken
     */
    protected abstract void getDevicePushToken(OnPushTokenSuccessListener listener);

    protected KGPush() {}

    public void setPushNotificationHandler(PushNotificationHandler mPushHandler) {
        this.mPushNotificationHandler = mPushHandler;
        // With no activity yet, polls every 500 ms on the main thread through the task below and
        // only asks for the token once one exists.
        if (KGTools.getActivity() == null) {
            new Handler(Looper.getMainLooper()).postDelayed(obtainDelayCallbackPushInfoTask(), 500);
        }else {
            getDevicePushToken(obtainPushTokenSuccessListener());
        }
    }

    /**
     * 发送本地推送
     * @param name 通知名称
     * @param title 推送标题
     * @param msg 推送内容
     * @param data  额外数据
     * @param soudName 音频名称
     * @param triggerTime 延时时间，单位秒
     */
    public void sendLocalNotification(String name, String title, String msg, String data, String soudName, int triggerTime) {
        try {
            Context context = KGTools.getAppContext();

            Intent serverIntent = new Intent(context, LocalPushNotify.class);
            serverIntent.setAction(LOCAL_NOTIFICATION_ACTION);
            serverIntent.putExtra("name", name);
            serverIntent.putExtra("title", title);
            serverIntent.putExtra("message", msg);
            serverIntent.putExtra("data", data);
            serverIntent.putExtra("soundName", soudName);

            // FLAG_IMMUTABLE is only requested from API 23, where it exists.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            // Extras are not part of PendingIntent matching, so only a fresh request code keeps an
            // earlier scheduled alarm from being overwritten.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, mRequestCode++, serverIntent, flags);
            AlarmManager mAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            // Wall-clock target: triggerTime 60 fires about one minute from now, and RTC_WAKEUP
            // wakes the device for it.
            calendar.add(Calendar.SECOND, triggerTime);
            long timeInMillis = calendar.getTimeInMillis();
            mAlarmMgr.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } catch (Exception e) {
            KGLog.e(_TAG, "[PushHelper|sendLocalNotification]==> send notification failed", e);
        }
    }

    /**
     * 移除所有通知和闹铃推送
     */
    public void cancelAllNotificationAndAlarm() {
        try {
            NotificationManager mNotificationManager = (NotificationManager) KGTools.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        } catch (Throwable tr) {
            KGLog.e(_TAG, "[UnityBridge|cancelAllNotificationAndAlarm]==> cancel notification failed", tr);
        }

        //取消所有本地推送
        Activity activity = KGTools.getActivity();
        AlarmManager mAlarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent serverIntent = new Intent(activity, LocalPushNotify.class);
        serverIntent.setAction(LOCAL_NOTIFICATION_ACTION);
        // Rebuilds PendingIntents matching those from sendLocalNotification (same receiver, action
        // and code) so AlarmManager can cancel them. After three sends, codes 0 to 2 were used,
        // mRequestCode is 3, and the loop tries 3, 2, 1, 0. The counter is not reset, so later
        // sends keep new codes.
        for (int requestCode = mRequestCode; requestCode >= 0; requestCode--) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            try {
                if (Build.VERSION.SDK_INT >= 23) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }

                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, serverIntent, flags);
                mAlarmMgr.cancel(pendingIntent);
            } catch (Exception e) {
                KGLog.w(_TAG, "[KGPush|cancelAllNotificationAndAlarm]==> cancel alarm failed", e);
            }
        }
    }

    /**
     * 刷新 Push token
     */
    public void refreshPushToken(String token) {
        KGLog.i(_TAG, "[KGPush|refreshPushToken]==> token: ", token);
        // Forwards a refreshed token only after onToken has stored a first token and a handler is
        // set.
        if (mPushNotificationHandler != null && mPushToken != null) {
            mPushNotificationHandler.receivePushDeviceToken(token);
        }
    }

    public PushNotificationHandler getPushHandler() {
        return mPushNotificationHandler;
    }

    private Runnable obtainDelayCallbackPushInfoTask() {
        return new Runnable() {
            public void run() {
                if (KGTools.getActivity() == null) {
                    // Re-posts itself, so the wait lasts until an activity exists.
                    new Handler(Looper.getMainLooper()).postDelayed(this, 500);
                }else {
                    getDevicePushToken(obtainPushTokenSuccessListener());
                }
            }
        };
    }

    private OnPushTokenSuccessListener obtainPushTokenSuccessListener() {
        return new OnPushTokenSuccessListener() {
            public void onToken(String token) {
                // Stored even when empty or when no handler is set, which lets refreshPushToken
                // forward later tokens.
                mPushToken = token;

                if (mPushNotificationHandler == null) return;

                if (!TextUtils.isEmpty(token)) {
                    mPushNotificationHandler.receivePushDeviceToken(token);
                }

                // A queued payload came from the launcher's intent, which is cleared as after a
                // direct delivery, so a later resume does not deliver it again.
                if (mLaunchIntentData != null) {
                    mPushNotificationHandler.receivePushNotificationMessage(mLaunchIntentData);
                    mLaunchIntentData = null;
                    removeLaunchData(KGTools.getActivity().getIntent());
                }

                if (mFCMPushMessage != null) {
                    mPushNotificationHandler.receivePushNotificationMessage(mFCMPushMessage);
                    mFCMPushMessage = null;
                    // Removes only the remote extra, so a later resume does not rebuild this
                    // message.
                    KGTools.getActivity().getIntent().removeExtra("gcm_message");
                }
            }
        };
    }

    /**
     * 注册 Activity 生命周期回调
     */
    static {
        // Static initializers run in textual order, so helper is already constructed here, and its
        // instance field mLifecycleCallback was set during construction.
        KGActivityLifecycle.instance().registerLifecycle(helper.mLifecycleCallback);
    }

    private KGActivityLifecycle.ILifecycleCallback mLifecycleCallback = new KGActivityLifecycle.LifecycleCallback() {

        public void onResumed(Activity act) {
            handlePushOnResumed(act);
        }

    };

    private void handlePushOnResumed(Activity act) {
        // Each resume clears the tray and all scheduled local alarms, so local pushes only fire
        // while the app stays away from the foreground.
        cancelAllNotificationAndAlarm();
        Bundle extras = act.getIntent().getExtras();
        JSONObject jsonExtras = null;
        // LocalPushNotify only adds "data" to its launch intent; the other keys come from whatever
        // else started the activity.
        if (extras != null && !extras.isEmpty()) {
            jsonExtras = new JSONObject();
            JsonUtil.put(jsonExtras, "name", extras.getString("name"));
            JsonUtil.put(jsonExtras, "title", extras.getString("title"));
            JsonUtil.put(jsonExtras, "message", extras.getString("message"));
            String data = extras.getString("data");
            JsonUtil.put(jsonExtras, "data", data);
            KGLog.i(_TAG, "[KGPushHelper|onResumed]==> intentData: ", data);
        }

        String action = act.getIntent().getAction();
        // Marks a launch from a tapped local notification, for example
        // {"data":"x","isClickNotification":true}.
        if (LOCAL_NOTIFICATION_ACTION.equals(action)) {
            if (jsonExtras == null) jsonExtras = new JSONObject();

            JsonUtil.put(jsonExtras, "isClickNotification", true);
        }

        // Overwritten on each resume. Without a handler it stays queued for onToken. Extras with
        // none of the push keys (Unity's own command line, say) leave nothing to deliver.
        mLaunchIntentData = jsonExtras == null || jsonExtras.length() == 0 ? null : jsonExtras.toString();
        if (mPushNotificationHandler != null && mLaunchIntentData != null) {
            mPushNotificationHandler.receivePushNotificationMessage(mLaunchIntentData);
            mLaunchIntentData = null;
            removeLaunchData(act.getIntent());
        }

        String gcmMessage = act.getIntent().getStringExtra("gcm_message");
        // The flag is only added when the activity was opened through the remote notification
        // built in KGPushUtil; a bare gcm_message extra is passed on unchanged.
        if (gcmMessage != null && REMOTE_NOTIFICATION_ACTION.equals(action)) {
            JSONObject msgJo = JsonUtil.buildJSONObject(gcmMessage);
            JsonUtil.put(msgJo, "isClickNotification", true);
            gcmMessage = msgJo.toString();
        }

        // Replaces any earlier queued remote message, including with null when this intent carries
        // none.
        mFCMPushMessage = gcmMessage;
        if (mPushNotificationHandler != null && gcmMessage != null) {
            mPushNotificationHandler.receivePushNotificationMessage(gcmMessage);
            mFCMPushMessage = null;
            act.getIntent().removeExtra("gcm_message");
        }
    }

    /**
     * Extras and the action are removed once delivered, so a later resume of the same intent does
     * not deliver them again.
     */
    private static void removeLaunchData(Intent intent) {
        intent.setAction(null);
        intent.removeExtra("data");
        intent.removeExtra("name");
        intent.removeExtra("title");
        intent.removeExtra("message");
    }

    public interface OnPushTokenSuccessListener {

        /**
         * @param token 当前设备的Pushtoken
         */
        void onToken(String token);

    }

    public interface PushNotificationHandler {

        void receivePushDeviceToken(String pushToken);

        void receivePushNotificationMessage(String message);

    }
}
