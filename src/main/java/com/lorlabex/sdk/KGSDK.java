/*
 * Keeps one process-wide SDK object that holds the parsed game configuration, the current
 * activity, and the handlers the game registers. The host activity forwards its lifecycle events
 * here; most of them first store the activity via setContext and then notify each registered
 * IActivityCallback in registration order. initWithConfig parses the JSON, stores the config, and
 * then initializes the Google Plus, Play Games, VK and Twitter helpers with the stored activity,
 * so onCreate or setContext should run first for those helpers to get a context. Deep-link data
 * from the latest intent is kept so that a handler set later still receives it.
 */
package com.lorlabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGPlayGamesHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.twitter.KGTwitterSDK;
import com.lorlabex.sdk.Utils.KGDevice;
import com.lorlabex.sdk.Utils.ReflectionUtils;
import com.lorlabex.tools.KGLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KGSDK {

    static {
        // Runs once when the class loads and writes build identification to the debug log.
        Log.d("CI_Version", "KG SDK lib:com.lorlabex.sdk,Version:local-build,commitId:3624b5219815dda164358da01cab9c6da1c6be83,buildTime:2023.07.17-14:18:32");
    }

    public static final String SDK_VERSION = "2.0";

    private static final String LOG_TAG = KGSDK.class.getSimpleName();

    /**
     * Stays null until initWithConfig or setConfig stores a value; a JSON error in initWithConfig
     * keeps the previous value, because the new config is assigned only after parsing succeeds.
     */
    private KGSDKConfig config;
    /**
     * Holds the latest activity passed to setContext or to a lifecycle method; helper setup and
     * delayed work run against it.
     */
    private Activity context;
    /**
     * Pending work that needs an activity; setContext runs it once on that activity's UI thread
     * and then clears it.
     */
    private Runnable delayedTask;
    private static KGSDK instance = null;
    private DeepLinkHandler deepLinkHandler = null;
    private KGSDKLogHandler kgsdkLogHandler = null;
    /**
     * Data URI string of the latest launch or new intent, kept so setDeepLinkHandler can replay
     * it; null when that intent had no data.
     */
    private String currentIntentDataString = null;

    /**
     * DaldaLiaAgent is loaded by reflection so the SDK still runs without that library. Any failure
     * here is ignored.
     */
    private KGSDK() {
        //		对 Fun SDK 进行初始化
        try {
            ReflectionUtils.invokeStaticMethod("com.lorlabex.obterex.daldalia.DaldaLiaAgent", "getInstance", null);
        } catch (Exception ignored) {
        }
    }

    /**
     * The first call builds the instance, which also runs the reflective agent lookup in the
     * constructor; later calls return the same object.
     */
    public static KGSDK getInstance() {
        if (instance == null) {
            instance = new KGSDK();
        }
        return instance;
    }

    /**
     * 游戏配置信息设置
     *
     * @param jsonString 包含游戏配置信息的字符串，必须是Json格式
     *
     */
    public void initWithConfig(String jsonString) {
        try {
            try {
                // A device-info failure is only logged, so configuration parsing still goes ahead.
                KGDevice.initDeviceInfo();
            } catch (Throwable e) {
                Log.w(LOG_TAG, "init device Info fail", e);
            }

            KGSDKConfig tmpConfig = new KGSDKConfig();
            // An invalid JSON string throws here and skips to the outer catch, which logs the
            // error, sends it to the log handler, and stores no config.
            JSONObject jsonObject = new JSONObject(jsonString);
            tmpConfig.setJson(jsonObject);
            // Each optional key is copied only when present; keys left out keep whatever
            // KGSDKConfig holds by default.
            if (jsonObject.has("gcmSenderId")) {
                String gcmSenderId = jsonObject.getString("gcmSenderId");
                tmpConfig.setGcmSenderId(gcmSenderId);
            }
            if (jsonObject.has("googleClientId")) {
                String googleClientId = jsonObject.getString("googleClientId");
                tmpConfig.setGoogleClientId(googleClientId);
            }
            if (jsonObject.has("googlePlayIAPBase64Key")) {
                String googlePlayIAPBase64Key = jsonObject.getString("googlePlayIAPBase64Key");
                tmpConfig.setGooglePlayIAPBase64Key(googlePlayIAPBase64Key);
            }
            if (jsonObject.has("vkAppId")) {
                String vkAppId = jsonObject.getString("vkAppId");
                tmpConfig.setVkAppId(vkAppId);
            }
            if (jsonObject.has("wechatAppId")) {
                String wechatAppId = jsonObject.getString("wechatAppId");
                tmpConfig.setWechatAppId(wechatAppId);
            }
            if (jsonObject.has("wechatAppSecret")) {
                String wechatAppSecret = jsonObject.getString("wechatAppSecret");
                tmpConfig.setWechatAppSecret(wechatAppSecret);
            }
            // 日志开关设置
            try {
                if (jsonObject.has("logEnable")) {
                    // Only the value 1 enables logging, so 0 and 2 both disable it; a value that
                    // can't be read as an int is caught below and initialization continues.
                    int logEnable = jsonObject.getInt("logEnable");
                    setLogEnable(logEnable == 1);
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "[initWithConfig]==> set log enable failed", e);
            }

            //	set App Config
            this.config = tmpConfig;

            //	Google Plus 初始化
            try {
                // Each helper is set up in its own try block, so one failing or missing library
                // does not stop the others from initializing.
                KGGooglePlusHelper.getInstance().googlePlusHelperInit(context);
            } catch (Throwable e1) {
                Log.e(LOG_TAG, "GooglePlus init fail", e1);
            }
            //	Play Games 初始化
            try {
                KGPlayGamesHelper.getInstance().playGamesInit(context);
            } catch (Throwable e1) {
                Log.e(LOG_TAG, "PlayGames init fail", e1);
            }
            //	vk 初始化
            try {
                KGVKHelper.getInstance().vkHelperInit(context);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "VK init fail", e);
            }
            //  Twitter Init
            try {
                KGTwitterSDK.getInstance().initWithConfig(null);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Twitter init fail", e);
            }

            // Runs after all helper setups, so the log handler hears "init success" even if some
            // helpers failed.
            KGLogger.i(LOG_TAG, "[KGSDK] initWithConfig this.config = " + config.toString());
            if (kgsdkLogHandler != null) {
                kgsdkLogHandler.sdkLogCallback("native sdk init success.");
            }
        } catch (Throwable e) {
            // Catching Throwable means errors such as a missing class also end here instead of
            // reaching the caller.
            KGLog.w("[sdk-log]", "[KGSDK|initWithConfig] parse failed", e);
            if (kgsdkLogHandler != null) {
                kgsdkLogHandler.sdkLogCallback(e.toString());
            }
        }

    }

    /**
     * 日志开关
     * @param boolValue 传false 关闭 否则开启
     *
     */
    public void setLogEnable(boolean boolValue) {
        // Switches both internal loggers, then calls FunSdk through reflection so the method still
        // completes when that class is absent; a failure there is only logged.
        KGLogger.setLogEnable(boolValue);
        KGLog.setDebug(boolValue);
        // 日志开关设置
        try {
            ReflectionUtils.invokeStaticMethod("com.milavia.sdk.base.FunSdk", "setLogEnable", new Class[]{boolean.class}, boolValue);
        } catch (Throwable e) {
            Log.e("sdk-log", "setLogEnable failed", e);
        }
    }

    public void setContext(Activity context) {
        this.context = context;
        // A pending task is posted only once; clearing it stops a later setContext from running it
        // again.
        if (null != this.delayedTask) {
            this.context.runOnUiThread(this.delayedTask);
            this.delayedTask = null;
        }
    }

    public Activity getContext() {
        return context;
    }

    /**
     * Lifecycle listeners in registration order; setActivityCallback skips null and entries
     * already present by equals, and no method removes one.
     */
    private List<IActivityCallback> activityCallbacks = new ArrayList<>(1);

    public void setActivityCallback(IActivityCallback callback) {
        if (!activityCallbacks.contains(callback) && callback != null) {
            activityCallbacks.add(callback);
        }
    }

    public void setConfig(KGSDKConfig config) {
        this.config = config;
    }

    public KGSDKConfig getConfig() {
        return this.config;
    }

    public void setDeepLinkHandler(DeepLinkHandler deepLinkHandler) {
        this.deepLinkHandler = deepLinkHandler;
        // If an intent with data was already seen, the new handler receives it at once; installing
        // a handler twice delivers the same string twice.
        if (deepLinkHandler != null && currentIntentDataString != null) {
            deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }
    }

    public DeepLinkHandler getDeepLinkHandler() {
        return deepLinkHandler;
    }

    public void setKGSDKLogHandler(KGSDKLogHandler kgsdkLogHandler) {
        this.kgsdkLogHandler = kgsdkLogHandler;
    }

    public KGSDKLogHandler getKGSDKLogHandler() {
        return kgsdkLogHandler;
    }

    /**
     * Passes the result unchanged to every callback, which sort it by request code themselves.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onBackPressed() {
        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onBackPressed();
            }
        }
    }

    public void onCreate(Activity activity) {
        // The activity is stored first, so the ad-id lookup and any pending task use it, before
        // the launch data is captured and callbacks run.
        setContext(activity);
        KGDevice.initializeGooglePlayAdId(context);
        // A launch intent without data sets the stored string to null, so no deep link is
        // delivered now or replayed later.
        currentIntentDataString = activity.getIntent().getDataString();
        if (deepLinkHandler != null && currentIntentDataString != null) {
            deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }
        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onCreate();
            }
        }
    }

    public void onStart(Activity activity) {
        setContext(activity);
        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onStart();
            }
        }
        // Logged after the callbacks run, using the action of the activity's current intent.
        KGLogger.i(LOG_TAG, "onStart activity intentAction = " + activity.getIntent().getAction());
    }

    public void onPause(Activity activity) {
        setContext(activity);
        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onPause();
            }
        }
    }

    public void onResume(Activity activity) {
        setContext(activity);
        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onResume();
            }
        }
    }

    public void onNewIntent(Intent newIntent) {
        // Unlike the other lifecycle methods, this one does not call setContext, so the ad-id
        // lookup uses the activity stored earlier.
        KGDevice.initializeGooglePlayAdId(context);
        // The new intent's data replaces the stored string; an intent without data clears it, so a
        // handler installed afterwards gets nothing to replay.
        currentIntentDataString = newIntent.getDataString();
        if (deepLinkHandler != null && currentIntentDataString != null) {
            deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }

        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onNewIntent(newIntent);
            }
        }
    }

    public void onStop(Activity activity) {
        setContext(activity);
        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onStop();
            }
        }
    }

    public void onDestroy(Activity activity) {
        // The destroyed activity stays stored as context until another lifecycle call replaces it.
        setContext(activity);
        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onDestroy();
            }
        }
    }

    public void onRestart(Activity activity) {
        setContext(activity);
        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onRestart();
            }
        }
    }

    /**
     * Like onActivityResult, onBackPressed and onRequestPermissionResult, this method leaves the
     * stored activity unchanged.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onConfigurationChanged(newConfig);
            }
        }
    }

    public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onRequestPermissionResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Receives status text from initWithConfig: a success message, or the exception's toString
     * when initialization fails.
     */
    public interface KGSDKLogHandler {
        void sdkLogCallback(String log);
    }

    /**
     * Receives the intent data string from onCreate, from onNewIntent, or as a replay from
     * setDeepLinkHandler.
     */
    public interface DeepLinkHandler {
        void receiveDeepLinkMessage(String message);
    }

    public interface SocialAuthHandler {
        void socialAuthFinish(String result);
    }

    public interface PaymentHandler {
        void consumePuchaseFinish(String params4Json);

        void payFinish(String params4Json);

        void initFinish(String params4Json);
    }
}
