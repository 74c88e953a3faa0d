/*
 * Process-wide share hub, created lazily through getInstance. Platform handlers are made by
 * reflection from a class name built from the social type, then cached by lower-cased type.
 * initWithConfig sets up each platform named in the config. share either shows the KGShareView
 * panel or calls one platform directly. Both routes drop calls within 1 second of the last
 * accepted one, or while the panel is open. Platform results reach mCallback as JSON built by
 * buildShareResultJson.
 */
package com.lorlabex.sharesdk;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KGShareSDK {

    public static final String  _TAG                        = "[sdk-log-shareSdk]";
    public static final int     ERR_TWITTER_AUTH_FAILED     = 1001;
    public static final int     ERR_TWITTER_USER_CANCEL     = 1002;
    public static final String  WINDOW_GROUP_ID             = KGShareSDK.class.getName();

    /**
     * Single instance, created on the first getInstance call.
     */
    private static KGShareSDK   INSTANCE;

    /**
     * Cache keyed by lower-cased type; a null result is stored too, and because get then returns
     * null, creation is tried again on every lookup.
     */
    private ArrayMap<String, BaseSocial> baseSocials;
    private OnShareSDKCallback           mCallback;
    /**
     * elapsedRealtime of the last accepted share; it starts at 0.
     */
    private long                         lastClickTime;

    private KGShareSDK() {
        baseSocials = new ArrayMap<>();
    }

    public static KGShareSDK getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new KGShareSDK();
        }
        return INSTANCE;
    }

    public void initWithConfig(@NonNull JSONObject config, @NonNull OnShareSDKCallback callback) {
        KGLog.i(_TAG, "[KGShareSDK|initWithConfig]==> config: ", config);
        mCallback = callback;

        try {
            // Each top-level key is a social type whose value must be an object; getJSONObject
            // throws otherwise, which ends the loop and skips the remaining types.
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                String socialType = it.next();
                JSONObject config_ = config.getJSONObject(socialType);

                BaseSocial instance = getSocialInstance(socialType);
                if (instance != null) {
                    instance.initWithConfig(config_);
                }
            }
        } catch (Exception e) {
            KGLog.w(_TAG, "[KGShareSDK|initWithConfig]==> init shareSDK failed", e);
        }
    }

    public void auth(@NonNull Map<String,String> pBody) {
        // Refuses while the cache is empty, which is the case when nothing has been looked up yet,
        // for example before initWithConfig.
        if (baseSocials.isEmpty()) {
            KGLog.w(_TAG, "[KGShareSDK|auth]==> not found BaseSocial impl");
            return;
        }

        KGLog.i(_TAG, "[KGShareSDK|auth]==> params: ", pBody.toString());
        BaseSocial instance = getSocialInstance(pBody.get("social_type"));
        if (instance != null) {
            instance.auth(pBody);
        }
    }

    public void share(@NonNull JSONArray shareMode, @NonNull Map<String, Object> pBody, @NonNull OnShareSDKCallback shareSDKCallback) {
        long t = SystemClock.elapsedRealtime();
        long dt = t - lastClickTime;
        // Debounce: with the last accepted share at 5000 ms and now 5600 ms, dt is 600, below
        // 1000, so the call is dropped.
        if (dt < 1000 || KGWindowManager.getNativeWindow(KGShareView.class) != null) {
            return;
        }

        // The callback is replaced only for accepted calls; the panel path then reads it back
        // through getCallback.
        mCallback = shareSDKCallback;
        lastClickTime = t;
        KGShareView.show(shareMode, pBody);
    }

    public void share(@NonNull String methodName, @NonNull Map<String, Object> pBody, @NonNull OnShareSDKCallback shareSDKCallback) {
        long t = SystemClock.elapsedRealtime();
        long dt = t - lastClickTime;
        if (dt < 1000 || KGWindowManager.getNativeWindow(KGShareView.class) != null) {
            return;
        }

        mCallback = shareSDKCallback;
        lastClickTime = t;

        KGShareSDK instance = KGShareSDK.getInstance();
        BaseSocial social = instance.getSocialInstance(methodName);
        if (social != null) {
            // The platform's result is wrapped as a share_result event and sent to whichever
            // callback is current when it arrives.
            social.share(pBody, (p, c) -> mCallback.onShareSDKCallback(buildShareResultJson(p, c)));
        }
    }

    public void sendMessageToSdk(String msg) {
        KGLog.i(_TAG, "[KGShareSDK|sendMessageToSdk]==> ", msg);
        JSONObject jsonObject = JsonUtil.buildJSONObject(msg);
        String method = jsonObject.optString("method");
        // Only "closeShareWindow" is handled, and it closes the panel using the same group and id
        // that KGShareView.show assigns.
        if ("closeShareWindow".equals(method)) {
            KGWindowManager.closeWindow(WINDOW_GROUP_ID, KGShareView.class.getName());
        }
    }

    public OnShareSDKCallback getCallback() {
        return mCallback;
    }

    public BaseSocial getSocialInstance(String socialType) {
        if (TextUtils.isEmpty(socialType)) {
            return null;
        }

        socialType = socialType.toLowerCase();
        BaseSocial instance = baseSocials.get(socialType);
        if (instance == null) {
            instance = (BaseSocial) createInstance(socialType);
            baseSocials.put(socialType, instance);
        }

        return instance;
    }

    private Object createInstance(String socialType) {
        socialType = socialType.toLowerCase(Locale.ENGLISH);
        // For example, "twitter" gives com.lorlabex.sharesdk.twitter.KGTwitterHelper and
        // "system" gives ...system.KGSystemShareHelper. An unlisted name yields "KGnullHelper".
        String cls = "com.lorlabex.sharesdk." + socialType + ".KG" + obtainModuleName(socialType) + "Helper";
        KGLog.i(_TAG, "[KGShareSDK|createInstance]==> create instance: ", cls);

        return KGTools.create(cls);
    }

    /**
     * Maps a lower-cased type to the capitalized part of its helper class name, returning null for
     * any unlisted type.
     */
    private String obtainModuleName(String skuName) {
        switch (skuName) {
            case "facebook":
                return "Facebook";
            case "messenger":
                return "Messenger";
            case "kakaostory":
                return "KakaoStory";
            case "twitter":
                return "Twitter";
            case "vk":
                return "VK";
            case "instagram":
                return "Instagram";
            case "whatsapp":
                return "Whatsapp";
            case "system":
                return "SystemShare";
            case "discord":
                return "Discord";
        }

        return null;
    }

    public static JSONObject buildShareResultJson(String platform, int result) {
        // {"code":0,"message":"ok","type":"action","data":{"sdkEvent":"share_result","result":1,"platform":"facebook"}}
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "sdkEvent", "share_result");
        JsonUtil.put(data, "platform", platform);
        JsonUtil.put(data, "result", result);

        JSONObject json = new JSONObject();
        JsonUtil.put(json, "code", 0);
        JsonUtil.put(json, "message", "ok");
        JsonUtil.put(json, "type", "action");
        JsonUtil.put(json, "data", data);

        return json;
    }

}
