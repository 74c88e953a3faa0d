/*
 * Holds the community module's single shared state: the parsed config and the game's callback,
 * both replaced by initWithConfig. Init then runs through KGApi. Game messages later open the
 * community page in a web-game bridge, the system browser, or one of two in-app views chosen by
 * the orientation that init recorded. The other calls assume initWithConfig has run.
 */
package com.lorlabex.sdk_community;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;

import java.lang.reflect.Method;

import org.json.JSONObject;

public final class KGCommunity {

    public static final String _TAG = "[sdk-log-community]";

    private KGConfig mConfig;

    private OnKGCommunityCallback mCallback;
    private static KGCommunity INSTANCE = null;

    /**
     * Creates the instance on first use. The constructor reads the current activity's resources,
     * so an activity must be available at that moment.
     */
    public static KGCommunity Instance() {
        if (INSTANCE == null) {
            INSTANCE = new KGCommunity();
        }
        return INSTANCE;
    }

    private KGCommunity() {
        Resources res = KGTools.getActivity().getResources();
        // getIdentifier returns 0 when the boolean resource is absent, so the check yields false
        // instead of calling getBoolean with an invalid id.
        int boolId = res.getIdentifier(USE_SYSTEM_BROWSER, "bool", KGTools.pkgName);
        isUseSystemBrowser = boolId > 0 && res.getBoolean(boolId);
    }

    /**
     * Fixed at construction; a later change to the resource does not affect this instance.
     */
    public final boolean isUseSystemBrowser;

    public static final String GROUP_VIEW_ID = KGCommunity.class.getName();

    /**
     * Each call discards the previous config and callback. With no baseUrlV2, the single init
     * request picks its endpoint from the parsed orientation. Otherwise the V2 flow with fallback
     * runs, and entrance data is requested alongside it only when the config asks for it.
     */
    public void initWithConfig(String configJsonObjectStr, OnKGCommunityCallback cb) {
        mCallback = cb;
        mConfig = new KGConfigImpl();
        mConfig.parseConfig(JsonUtil.buildJSONObject(configJsonObjectStr));

        if (TextUtils.isEmpty(mConfig.baseUrlV2)) {
            KGApi.initApi();
        } else {
            KGApi.initApiV2();

            if (mConfig.isRequestEntranceData) {
                startRequestEntranceData();
            }
        }

    }


    private void startRequestEntranceData() {
        KGApi.getCommunityEntranceData(new KGApi.RequestCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject entranceDataFail = buildCallbackJson(0, "entranceData", "ok", data);
                if (mCallback != null) {
                    mCallback.onCallback(entranceDataFail);
                }
            }

            @Override
            public void onFail(int type, String errMsg) {//type -1:返回数据异常 -2:请求失败
                // Maps the request type onto the envelope code: -1 becomes 1, and any other value,
                // such as -2, becomes 2. Success uses code 0.
                JSONObject entranceDataFail = buildCallbackJson(type == -1 ? 1 : 2, "entranceData", errMsg, null);
                if (mCallback != null) {
                    mCallback.onCallback(entranceDataFail);
                }
            }
        });
    }

    /**
     * Only the openCommunity method is handled; other methods are ignored. A parsed config is
     * required, since the parameters are written into it.
     */
    public void sendMessageToSdk(String msgJson) {
        JSONObject messageJson = JsonUtil.buildJSONObject(msgJson);
        String method = messageJson.optString("method");
        if ("openCommunity".equals(method)) {
            JSONObject parameters = messageJson.optJSONObject("parameters");
            String articleId = null;
            String articleType = null;
            String extend = null;

            if (parameters != null) {
                // Stored before the page opens, so BiUtil events for this visit carry the new key.
                mConfig.biTrackKey = parameters.optString("biTrackKey");

                updateUserInfo(parameters);

                articleId = parameters.optString("articleId");
                articleType = parameters.optString("articleType");
                extend = parameters.optString("extend");
            }

            if (isUseSystemBrowser) {
                String url = mConfig.getH5Url(articleId, articleType, extend);
                //1.webPlayer
                if (!sendWebGameMsg(url)) {
                    //2.android default
                    openSystemBrowser(url);
                }

            } else {
                if (KGWindowManager.getNativeWindow(KGH5View.class) == null) {//如果没有正在显示中的 view-h5
                    // Orientation 0, set by the old init flow, opens KGH5ViewImpl; any other value
                    // opens the portrait view.
                    if (mConfig.orientation == 0) {
                        KGTools.showKGView(new KGH5ViewImpl(KGTools.getActivity(), mConfig.getH5Url(articleId, articleType, extend)));
                    } else {
                        String url = mConfig.getH5Url(articleId, articleType, extend);
                        KGTools.showKGView(new KGH5ViewPortraitImpl(KGTools.getActivity(), url));
                    }//~
                }
            }

        }
    }

    private void updateUserInfo(JSONObject parameterObject) {
        if (parameterObject == null || mConfig.userInfo == null) {
            return;
        }
        // optString returns an empty string for a missing key, so absent fields overwrite the
        // stored values with empty strings; only transLang is kept when empty.
        mConfig.userInfo.name = parameterObject.optString("name");
        mConfig.userInfo.avatar = parameterObject.optString("avatar");
        // 翻译语言类型，为空时保留原值
        String transLang = parameterObject.optString("transLang");
        if (!TextUtils.isEmpty(transLang)) {
            mConfig.userInfo.transLang = transLang;
        }

        mConfig.userInfo.portrait = parameterObject.optString("portrait");
        mConfig.userInfo.serverTime = parameterObject.optString("serverTime");
        mConfig.userInfo.cityLV = parameterObject.optString("cityLV");
        mConfig.userInfo.lordLV = parameterObject.optString("lordLV");
        mConfig.userInfo.vipLV = parameterObject.optString("vipLV");
    }

    public OnKGCommunityCallback getCallback() {
        return mCallback;
    }

    public KGConfig getConfig() {
        return mConfig;
    }

    private static final String USE_SYSTEM_BROWSER = "kg_help_center__use_system_browser";

    /**
     * open system browser
     *
     * @param openUrl url to open
     */
    private void openSystemBrowser(String openUrl) {
        // A failure to parse the URL or start the intent, such as no app handling it, is logged
        // and swallowed, so the caller gets no signal.
        try {
            Uri uri = Uri.parse(openUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            KGTools.getActivity().startActivity(intent);
        } catch (Throwable tr) {
            Log.e(_TAG, "[KGCommunity.openSystemBrowser] open browser fail", tr);
        }
    }

    /**
     * send msg to WebGame
     *
     * @param openUrl url to open
     * @return true if the message was delivered
     */
    private boolean sendWebGameMsg(String openUrl) {
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "cmd", "open_in_browser");
        JsonUtil.put(jsonObject, "url", openUrl);
        String msg = jsonObject.toString();
        try {
            // Looks up the web-game bridge by class name at run time. When that class is not in
            // the app, the exception is caught, and returning false sends the caller to the system
            // browser.
            final Class<?> SystemProperties = Class.forName("com.lorlabex.sdk.webgame.WebGameUnityBridge");
            final Method set = SystemProperties.getMethod("fromUnityMsg", String.class);
            set.invoke(SystemProperties, msg);
            return true;
        } catch (IllegalArgumentException iae) {
            KGLog.e("[KGCommunity.sendWebGameMsg IllegalArgumentException] v:[{1}]", msg, iae);
        } catch (Exception e) {
            KGLog.e("[KGCommunity.sendWebGameMsg Exception] v:[{1}]", msg, e);
        }
        return false;
    }

    /**
     * Standard envelope for game callbacks with the keys code, type, message and data. Example:
     * buildCallbackJson(1, "entranceData", "timeout", null) gives code 1, type entranceData and
     * message timeout.
     */
    public static JSONObject buildCallbackJson(int code, String type, String msg, JSONObject data) {
        JSONObject base = new JSONObject();
        JsonUtil.put(base, "code", code);
        JsonUtil.put(base, "type", type);
        JsonUtil.put(base, "message", msg);
        JsonUtil.put(base, "data", data);
        return base;
    }

    static {
        // Logs a build identification line once, when the class is first loaded.
        Log.d("CI_Version", "KG SDK lib:com.lorlabex.sdk_community,Version:local-build,commitId:3624b5219815dda164358da01cab9c6da1c6be83,buildTime:2023.07.20-15:11:56");
    }
}
