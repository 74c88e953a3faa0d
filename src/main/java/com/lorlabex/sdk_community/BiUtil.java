/*
 * Builds tracking events for the community web page and hands them to the game through the
 * community callback, wrapped as type "bi" with code 0. Nothing is sent when no callback has been
 * set.
 */
package com.lorlabex.sdk_community;

import com.lorlabex.sdk.Utils.KGDevice;
import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

public final class BiUtil {

    public static final String LOAD_FAIL = "failed";
    public static final String LOAD_START = "webview_start";
    public static final String LOAD_END = "webview_end";

    public static void loadWebView(String status) {
        OnKGCommunityCallback cb = KGCommunity.Instance().getCallback();
        if (cb != null) {
            JSONObject data = new JSONObject();
            // biTrackKey comes from the config, where sendMessageToSdk stores it from the
            // openCommunity parameters.
            JsonUtil.put(data, "biTrackKey", KGCommunity.Instance().getConfig().biTrackKey);
            JsonUtil.put(data, "sdkEvent", "sdk_homepage_loading_failed");
            JsonUtil.put(data, "status", status);
            cb.onCallback(KGCommunity.buildCallbackJson(0, "bi", "ok", data));
        }
    }

    /**
     * Failure variant: the status is always LOAD_FAIL, and the event also carries the device
     * network info, the client IP, the URL and the error code and message.
     */
    public static void loadWebView(String url, int errorCode, String msg) {
        OnKGCommunityCallback cb = KGCommunity.Instance().getCallback();
        if (cb != null) {
            JSONObject data = new JSONObject();
            JsonUtil.put(data, "biTrackKey", KGCommunity.Instance().getConfig().biTrackKey);
            JsonUtil.put(data, "sdkEvent", "sdk_homepage_loading_failed");
            JsonUtil.put(data, "status", LOAD_FAIL);
            JsonUtil.put(data, "network", KGDevice.NETWORK_INFO);
            JsonUtil.put(data, "userIp", KGDevice.CLIENT_IP);
            JsonUtil.put(data, "url", url);
            JsonUtil.put(data, "errorCode", errorCode);
            JsonUtil.put(data, "msg", msg);
            cb.onCallback(KGCommunity.buildCallbackJson(0, "bi", "ok", data));
        }
    }

}
