/*
 * Exposes static entry points for Unity game scripts: device and system queries passed through to
 * KGDevice, KGUtils and Build, SDK setup calls, and social login and Google Play payment flows.
 * Asynchronous results go back by UnityPlayer.UnitySendMessage to the game object named in
 * setGameObjectName, each kind to its own method name such as socialAuthCallback or
 * payFinishCallback. setGameObjectName must be called before any handler fires, because each send
 * reads the shared static gameObject field at that moment. Parse failures in payment calls are
 * printed and dropped, so no callback reaches the game then.
 */
package com.lorlabex.sdk;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.lorlabex.sdk.Payment.KGGooglePlayIAP;
import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGPlayGamesHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.KGWechatHelper;
import com.lorlabex.sdk.Social.twitter.KGTwitterSDK;
import com.lorlabex.sdk.Utils.KGDevice;
import com.lorlabex.sdk.Utils.KGUtils;
import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnityBridge {
    /**
     * Target of every UnitySendMessage call here; read when a callback fires, not when its handler
     * is created, so changing it redirects results of pending requests.
     */
    private static String gameObject;
    private static final String LOG_TAG = UnityBridge.class.getSimpleName();

    public static void setGameObjectName(String gameObject) {
        // Overwrites the shared target; the last value set wins for all later callbacks.
        UnityBridge.gameObject = gameObject;
    }
    /**
     * get device id
     *
     * @return device id
     */
    public static String getDeviceId() {
        // The context-taking getters read the Activity from KGSDK, so KGSDK must hold one before
        // they are called.
        return KGDevice.getDeviceUUID(KGSDK.getInstance().getContext());
    }

    /**
     * get device type
     *
     * @return device type
     */
    public static String getDeviceType() {
        return KGDevice.getDeviceType();
    }

    /**
     * get device name
     *
     * @return device name
     */
    public static String getDeviceName() {
        return KGDevice.getDeviceName();
    }

    /**
     * get os name
     *
     * @return os name
     */
    public static String getOsName() {
        return KGDevice.getOsName();
    }

    /**
     * get os version
     *
     * @return os version
     */
    public static String getOsVersion() {
        return KGDevice.getOsVersion();
    }

    /**
     * get device language
     *
     * @return device language
     */
    public static String getDeviceLanguage() {

        // Language and country come from the default Locale at call time, so they follow the
        // current default rather than a value cached at startup.
        return KGDevice.getLanguage(Locale.getDefault());
    }

    /**
     * get device country code
     *
     * @return device country code
     */
    public static String getCountryCode() {

        return KGDevice.getCountryCode(Locale.getDefault());
    }

    /**
     * get device hardware
     *
     * @return device hardware
     */
    public static String getHardWare() {

        return KGDevice.getHardWare();
    }

    /**
     * get android id
     *
     * @return android id
     */
    public static String getAndroidId() {

        return KGDevice.getAndroidId(KGSDK.getInstance().getContext());
    }

    /**
     * get android imei
     *
     * @return android imei
     */
    public static String getAndroidIMEI() {

        return KGDevice.getAndroidIMEI(KGSDK.getInstance().getContext());
    }

    /**
     * get mac address
     *
     * @return mac address
     */
    public static String getMacAddress() {

        return KGDevice.getMacAddress(KGSDK.getInstance().getContext());
    }

    /**
     * get google play ad id
     *
     * @return google play ad id
     */
    public static String getAndroidGAID() {

        return KGDevice.getGooglePlayAdId(KGSDK.getInstance().getContext());
    }

    /**
     * get current time zone
     *
     * @return current time zone
     */
    public static String getCurrentTimeZone() {

        return KGDevice.getCurrentTimeZone();
    }

    /**
     * get android key store md5
     *
     * @return android key store md5
     */
    public static String getAndroidKeyStoreMD5() {

        return KGDevice.getAndroidKeyStoreMD5();
    }

    /**
     * judge device level
     *
     * @return device level
     */
    public static int judgeDeviceLevel() {

        return KGDevice.judgeDeviceLevel();
    }

    public static String getBatteryInfo() {

        // Reads the KGDevice field directly without calling into KGDevice first.
        return KGDevice.BATTERY_INFO;
    }

    public static String getNetworkInfo() {

        return KGDevice.NETWORK_INFO;
    }

    public static String getResolutionInfo() {

        return KGDevice.RESOLUTION_INFO;
    }

    /**
     * get display size
     *
     * @return display size
     */
    public static String getDisplaySize() {

        return KGDevice.DISPLAY_SIZE;
    }

    /**
     * get rom gb
     *
     * @return rom size, unit: gb
     */
    public static String getRomGB() {

        // ROM_GB is an int field returned as a string for the bridge.
        return Integer.toString(KGDevice.ROM_GB);
    }

    /**
     * get cpu max frequency in khz
     *
     * @return cpu max frequency in khz
     */
    public static String getCPUMaxFreqKHz() {

        // The frequency int is returned as a decimal string, e.g. 2400000 becomes "2400000".
        return Integer.toString(KGDevice.getCPUMaxFreqKHz());
    }

    /**
     * get total ram size in mb
     *
     * @return total ram size in mb
     */
    public static String getRamMB() {

        // Divides by 1024 twice with truncation, so 3221225472 gives 3072, turning the total into
        // the megabytes the doc names.
        return Long.toString(KGDevice.getTotalMemory() / 1024 / 1024);
    }

    /**
     * get remaining storage mb
     *
     * @return remaining storage mb
     */
    public static long getRemainingStorageMB() {

        // Unlike the other size getters this returns a long, not a string.
        return KGDevice.getRemainingStorageMB();
    }

    /**
     * get cpu type
     *
     * @return cpu type
     */
    public static String getCpuType() {

        return KGDevice.getCpuType();
    }

    /**
     * get gpu type
     *
     * @return gpu type
     */
    public static String getGpuType() {

        return KGDevice.getGPUType();
    }

    /**
     * get product name
     *
     * @return product name
     */
    public static String getProductName() {

        return KGDevice.getBrand();
    }

    /**
     * get client ip
     *
     * @return client ip
     */
    public static String getClientIp() {

        return KGDevice.CLIENT_IP;
    }

    /**
     * @param title            title
     * @param message          message
     * @param okButtonTitle    ok button text
     * @param cancelButtonTitle cancel button text
     */
    public static void showMessageBox(String title, String message, final String okButtonTitle, final String cancelButtonTitle) {
        final Activity activity = KGSDK.getInstance().getContext();
        // The dialog must be built and shown on the UI thread, so the work is posted there and
        // this method returns before the dialog appears.
        KGSDK.getInstance().getContext().runOnUiThread(() -> {
            // The positive button's listener holds its own dialog, so each button dismisses the
            // dialog it belongs to.
            final MaterialDialog dialog = new MaterialDialog(activity);
            dialog.setTitle(title).setMessage(message)
                    .setPositiveButton(okButtonTitle, view -> dialog.dismiss());
            dialog.show();
        });
    }

    public static boolean isNotificationEnable() {
        return KGUtils.isNotificationEnable(KGSDK.getInstance().getContext());
    }

    public static void openNotificationSetting() {
        KGUtils.goToSetting(KGSDK.getInstance().getContext());
    }

    public static String getAssetsJsonConfig(String assetsJsonFileName) {
        // A null file name returns null without calling KGUtils.
        if (assetsJsonFileName != null) {
            return KGUtils.getAssetsJsonConfig(assetsJsonFileName);
        }

        return null;
    }

    public static boolean isMiuiPreinstallApp() {
        return KGUtils.isMiuiPreinstallApp(KGSDK.getInstance().getContext().getPackageName());
    }

    /**
     * Passes the raw config JSON straight to KGSDK; the social helpers later read
     * getConfig().getGoogleClientId() from KGSDK.
     */
    public static void initNativeSDK(String jsonConfig) {
        KGSDK.getInstance().initWithConfig(jsonConfig);
    }

    public static void setLogEnable(boolean enable) {
        KGSDK.getInstance().setLogEnable(enable);
    }

    //DeeplLink Callback
    public static void setDeepLinkHandler() {
        KGLogger.i(LOG_TAG, "setDeepLinkHandler");
        // Each call installs a new handler that forwards deep link messages to the game's
        // receiveDeepLinkMessage method.
        KGSDK.getInstance().setDeepLinkHandler(new KGSDK.DeepLinkHandler() {
            @Override
            public void receiveDeepLinkMessage(String deepLinkMessage) {
                KGLogger.i(LOG_TAG, "receiveDeepLinkMessage deepLinkMessage = " + deepLinkMessage);
                UnityPlayer.UnitySendMessage(gameObject, "receiveDeepLinkMessage", deepLinkMessage);
            }
        });
    }

    public static void setKGSDKLogHandler() {
        KGLogger.i(LOG_TAG, "setKGSDKLogHandler");
        // Each call installs a new handler that forwards SDK log lines to the game's
        // nativeSDKLogCallback method.
        KGSDK.getInstance().setKGSDKLogHandler(new KGSDK.KGSDKLogHandler() {
            @Override
            public void sdkLogCallback(String sdKLogMessage) {
                KGLogger.i(LOG_TAG, "sdkLogCallback sdKLogMessage = " + sdKLogMessage);
                UnityPlayer.UnitySendMessage(gameObject, "nativeSDKLogCallback", sdKLogMessage);
            }
        });
    }

    //Login
    //support google,wechat,vk,play_games,twitter,apple
    public static void socialAuth(String socialName) {
        KGLog.i(LOG_TAG, "socialAuth: ", socialName);
        // The handler is built before the name check, but a null or empty name returns without
        // using it, so the game gets no socialAuthCallback.
        KGSDK.SocialAuthHandler socialAuthHandler = new KGSDK.SocialAuthHandler() {
            @Override
            public void socialAuthFinish(String socialAuthResult) {
                KGLog.i(LOG_TAG, "socialAuthResult received");
                // Each provider's result arrives as one JSON string carrying errorCode, so the
                // game tells success from failure by that field.
                UnityPlayer.UnitySendMessage(gameObject, "socialAuthCallback", socialAuthResult);
            }
        };

        if (socialName == null || socialName.isEmpty()) {
            return;
        }

        // Names are matched exactly and case-sensitively; an unlisted name falls through with no
        // callback, and the "apple" case only logs an error.
        switch (socialName) {
            case "wechat":
                KGWechatHelper.getInstance().wechatLogin(socialAuthHandler);
                break;
            case "vk":
                KGVKHelper.getInstance().vkLogin(socialAuthHandler);
                break;
            case "google":
                // Needs KGGooglePlusHelper.googlePlusHelperInit to have run first, or the helper
                // reports error 42001.
                KGGooglePlusHelper.getInstance().googleLogin(socialAuthHandler);
                break;
            case "play_games":
                // Needs playGamesInit first, or the result is error 42101 with "PlayGames: not
                // init".
                KGPlayGamesHelper.getInstance().playGamesLogin(socialAuthHandler);
                break;
            case "twitter":
                KGTwitterSDK.getInstance().auth(socialAuthHandler);
                break;
            case "apple":
                Log.e(LOG_TAG, "not apple impl");
                break;
        }
    }

    //init items json string
    public static void paymentInit(String itemIdsJsonString) {
        KGLogger.i(LOG_TAG, "paymentInit");
        // Null or empty input returns before any handler is registered, so no
        // paymentInitFinishCallback is sent.
        if (itemIdsJsonString == null || itemIdsJsonString.isEmpty()) {
            return;
        }

        // One handler carries all three payment results; pay and consumePurchase take no handler,
        // so their results can only reach the game through this one registered at init.
        KGSDK.PaymentHandler paymentHandler = new KGSDK.PaymentHandler() {
            @Override
            public void initFinish(String resultJsonString) {
                KGLogger.i(LOG_TAG, "payment initFinish resultJsonString = " + resultJsonString);
                UnityPlayer.UnitySendMessage(gameObject, "paymentInitFinishCallback", resultJsonString);
            }

            @Override
            public void payFinish(String resultJsonString) {
                KGLogger.i(LOG_TAG, "payment payFinish resultJsonString = " + resultJsonString);
                UnityPlayer.UnitySendMessage(gameObject, "payFinishCallback", resultJsonString);
            }

            @Override
            public void consumePuchaseFinish(String resultJsonString) {
                KGLogger.i(LOG_TAG, "payment consumePuchaseFinish resultJsonString = " + resultJsonString);
                UnityPlayer.UnitySendMessage(gameObject, "consumePuchaseFinishCallback", resultJsonString);
            }
        };

        try {
            // The string must be a JSON array such as ["item_a","item_b"]; anything else throws
            // here, the trace is printed and init never runs.
            JSONArray itemIdsJsonArray = new JSONArray(itemIdsJsonString);
            KGGooglePlayIAP.getInstance().googlePlayIAPInit(itemIdsJsonArray, paymentHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //google payment.
    public static void pay(String itemId, String orderId) {
        KGLogger.i(LOG_TAG, "pay");
        // The only handler that can deliver this result is the one paymentInit registered, so
        // paymentInit must run first.
        KGGooglePlayIAP.getInstance().pay(itemId, orderId);
    }

    public static void consumePurchase(String purchaseJsonString) {
        KGLogger.i(LOG_TAG, "consumePurchase");
        try {
            // Expects a JSON object string; invalid input is printed and dropped with no
            // consumePuchaseFinishCallback.
            JSONObject purchaseJsonObject = new JSONObject(purchaseJsonString);
            KGGooglePlayIAP.getInstance().consumePurchase(purchaseJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //notch
    public static boolean isNotchScreen() {
        KGLogger.i(LOG_TAG, "isNotchScreen");
        return KGUtils.isNotchScreen(KGSDK.getInstance().getContext());
    }

    public static int getNotchWidth() {
        KGLogger.i(LOG_TAG, "getNotchWidth");
        return KGUtils.getNotchWidth(KGSDK.getInstance().getContext());
    }

    public static int getAndroidVersion() {
        KGLogger.i(LOG_TAG, "getAndroidVersion = " + Build.VERSION.SDK_INT);
        // Returns the API level integer, e.g. 33, not a release name.
        return Build.VERSION.SDK_INT;
    }

    public static boolean checkGooglePlayServices() {
        return KGDevice.checkPlayServices(KGSDK.getInstance().getContext());
    }
}
