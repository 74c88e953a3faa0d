/*
 * Single entry point for help-center commands sent as JSON strings. It stores their parameters in
 * a KGConfig, then opens FAQ or ticket pages either in native web windows or through a web-game
 * bridge or the system browser. Every result and BI event goes back through one callback as a
 * {code, type, message, data} envelope built by buildJson. Open native views are kept in the
 * public currentWeb list, which the views themselves add to and remove from; removing the last one
 * sends a "closeView" event. initWithConfig has to be called before sendMessageToSdk, which only
 * logs an error while no config exists.
 */
package com.lorlabex.sdk.help_center;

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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class KGHelpCenter {

    /**
     * Lazily created by Instance() on its first call.
     */
    private static KGHelpCenter Instance;

    /**
     * Name of an optional bool resource in the host package that switches pages to an external
     * browser.
     */
    private static final String USE_SYSTEM_BROWSER = "kg_help_center__use_system_browser";

    private KGConfig mConfig;

    private OnKGHelpCenterCallback mCallback;

    public static final String _TAG = "[sdk-log-help]";
    public static final String GROUP_VIEW_ID = KGHelpCenter.class.getName();

    /**
     * Set once in the constructor; when the resource is missing, getIdentifier returns 0 and the
     * flag is false.
     */
    public final boolean isUseSystemBrowser;

    static {
        Log.d("CI_Version", "KG SDK lib:com.lorlabex.sdk.help_center,Version:local-build,commitId:3624b5219815dda164358da01cab9c6da1c6be83,buildTime:2023.07.20-15:02:27");
    }


    private KGHelpCenter() {
        // Construction needs KGTools.getActivity() to return an activity, so the first Instance()
        // call needs one to be available.
        Resources res = KGTools.getActivity().getResources();
        int resId = res.getIdentifier(USE_SYSTEM_BROWSER, "bool", KGTools.pkgName);
        isUseSystemBrowser = resId > 0 && res.getBoolean(resId);
        KGLog.i(_TAG, "[KGHelpCenter] isUseSystemBrowser:", isUseSystemBrowser);
    }


    public static KGHelpCenter Instance() {
        if(Instance == null) {
            Instance = new KGHelpCenter();
        }
        return Instance;
    }


    /**
     * Each call replaces both the callback and the whole config, so values from earlier commands
     * are lost.
     */
    public void initWithConfig(final String configJson, OnKGHelpCenterCallback callback) {
        KGLog.i(_TAG, "[KGHelpCenter|initWithConfig] configJson:", configJson);
        this.mCallback = callback;
        this.mConfig = new KGConfigImpl();
        this.mConfig.parseConfig(JsonUtil.buildJSONObject(configJson));
    }


    /**
     * Dispatches on the "method" field; any other method name is ignored. When "parameters" is
     * absent, the config keeps the values from earlier commands.
     */
    public void sendMessageToSdk(String message) {
        if (mConfig != null) {
            JSONObject json = JsonUtil.buildJSONObject(message);
            String method = json.optString("method");
            JSONObject parameters;
            if ("openFAQ".equals(method)) {
                parameters = json.optJSONObject("parameters");
                if (parameters != null) {
                    mConfig.biTrackKey = parameters.optString("biTrackKey", "");
                    mConfig.avatar = parameters.optString("avatar", "");
                    mConfig.portrait = parameters.optString("portrait", "");
                    mConfig.serverTime = parameters.optString("serverTime", "");
                    extractedLogin(parameters);
                    // Only is_redirect equal to 1 counts as true. A missing key resets the flag to
                    // false so an earlier true does not carry over.
                    if(parameters.has("is_redirect")) {
                        mConfig.isRedirect = parameters.optInt("is_redirect") == 1;
                    } else {
                        mConfig.isRedirect = false;
                    }
                    // A missing json_data resets to "{}" rather than keeping the previous
                    // command's data.
                    if(parameters.has("json_data")) {
                        mConfig.jsonData = parameters.optString("json_data");
                    } else {
                        mConfig.jsonData = "{}";
                    }
                }
                // The URL is built after the config update so it reflects this command's
                // parameters.
                String urlEncode = mConfig.getEncodeFAQUrl();
                if (this.isUseSystemBrowser) {
                    KGLog.i(_TAG, "[KGHelpCenter|sendMessageToSdk] openFAQ.isUseSystemBrowser: true");
                    // The web-game bridge is tried first, and the system browser is used only when
                    // the bridge call fails.
                    if (!sendWebGameMsg(urlEncode)) {
                        openSystemBrowser(urlEncode);
                    }
                } else {
                    KGLog.i(_TAG, "[KGHelpCenter|sendMessageToSdk] openFAQ.isUseSystemBrowser: false");
                    // An already open FAQ window is reused and only loads the new URL. Otherwise a
                    // new window with needHead true is shown and pushed onto currentWeb so that
                    // closeView and closeAllView can track it.
                    KGFAQView faqView = KGWindowManager.getNativeWindow(KGFAQView.class);
                    if(faqView == null) {
                        faqView = new KGFAQViewImpl(KGTools.getActivity(), urlEncode, true);
                        KGTools.showKGView(faqView);

                        currentWeb.add(faqView);
                    } else {
                        faqView.loadUrl(urlEncode, mConfig.isFaqV2);
                    }
                }
                // Sends the entry BI event, then a window report with window 0 (FAQ) and action 0
                // (open).
                JSONObject jsonData = new JSONObject();
                JsonUtil.put(jsonData, "sdkEvent", "sdk_helpCenter_faq_entry");
                JsonUtil.put(jsonData, "url_encode", urlEncode);
                JsonUtil.put(jsonData, "url", urlEncode);
                JsonUtil.put(jsonData, "biTrackKey", this.mConfig.biTrackKey);
                mCallback.onCallback(buildJson(0, "bi", "ok", jsonData));
                BiWindowReport(0, 0, urlEncode);

            } else if ("openTickets".equals(method)) {
                parameters = json.optJSONObject("parameters");
                if (parameters != null) {
                    mConfig.biTrackKey = parameters.optString("biTrackKey", "");
                    // scene defaults to 1 and pay_amount to 0 when missing.
                    mConfig.scene = parameters.optInt("scene", 1);
                    mConfig.payAmount = parameters.optInt("pay_amount");
                    extractedLogin(parameters);
                    if (parameters.has("json_data")) {
                        mConfig.jsonData = parameters.optString("json_data");
                    } else {
                        mConfig.jsonData = "{}";
                    }
                }
                if (this.isUseSystemBrowser) {
                    KGLog.i(_TAG, "[KGHelpCenter|sendMessageToSdk] openTickets.isUseSystemBrowser: true");
                    String openUrl = mConfig.getTicketsUrl();
                    if (!sendWebGameMsg(openUrl)) {
                        openSystemBrowser(openUrl);
                    }
                } else {
                    KGLog.i(_TAG, "[KGHelpCenter|sendMessageToSdk] openTickets.isUseSystemBrowser: false");
                    KGCommonViewImpl commonView = KGWindowManager.getNativeWindow(KGCommonViewImpl.class);

                    // Nothing is opened natively when the tickets URL is empty.
                    if(!TextUtils.isEmpty(mConfig.getTicketsUrl())) {
                        if(commonView == null) {
                            commonView = new KGCommonViewImpl(KGTools.getActivity(), mConfig.getTicketsUrl(), true);
                            KGTools.showKGView(commonView);

                            currentWeb.add(commonView);
                        } else {
                            commonView.loadUrl(mConfig.getTicketsUrl(), mConfig.isFaqV2);
                        }
                    }
                }
                BiWindowReport(1, 0, mConfig.getTicketsUrl());
            }
            else if(TextUtils.equals("requestUnreadMessage", method)) {
                parameters = json.optJSONObject("parameters");
                if(parameters != null) {
                    mConfig.scene = parameters.optInt("scene", 1);
                    extractedLogin(parameters);
                    if (parameters.has("json_data")) {
                        mConfig.jsonData = parameters.optString("json_data");
                    } else {
                        mConfig.jsonData = "{}";
                    }
                }
                // Reports a "loading" message request before asking for notices. The listener
                // forwards the returned code, msg and data under type "unread".
                BiMsgReport(0, 0);
                getNoticeMsg((code, msg, data) -> {
                    KGLog.w(_TAG, "[KGHelpCenter|getNoticeMsg]==> code: " + code);
                    mCallback.onCallback(buildJson(code, "unread", msg, data));
                });
            }
        } else {
            KGLog.e(_TAG, "plz init set config");
        }
    }

    /**
     * @param window 0 faq  1 tickets
     * @param action 0 open 1 close
     */
    private void BiWindowReport(int window, int action, String url) {
        // Nothing is sent while no callback is set. The action maps 0 to "open" and any other
        // value to "close".
        if (mCallback != null) {
            JSONObject json = new JSONObject();
            JsonUtil.put(json, "sdkEvent", "window");
            JsonUtil.put(json, "window", window);
            JsonUtil.put(json, "action", action == 0 ? "open" : "close");
            JsonUtil.put(json, "origin", "");
            JsonUtil.put(json, "url", url);
            JsonUtil.put(json, "biTrackKey", mConfig.biTrackKey);
            mCallback.onCallback(buildJson(0, "bi", "ok", json));
        }
    }

    /**
     * 消息发送[请求 - 返回]
     */
    public void BiMsgReport(int action, int result) {
        if (mCallback != null) {
            JSONObject json = new JSONObject();
            JsonUtil.put(json, "sdkEvent", "newmsg_request");
            JsonUtil.put(json, "action", action == 0 ? "loading" : "turnback");
            JsonUtil.put(json, "origin", "");
            JsonUtil.put(json, "biTrackKey", mConfig.biTrackKey);
            JsonUtil.put(json, "result", result);
            mCallback.onCallback(buildJson(0, "bi", "ok", json));
        }
    }

    /**
     * 文件上传[请求 - 返回]
     * @param action  0 loading, 1 turnback
     */
    public void BiFileUploadReport(int action, int result) {
        if(mCallback != null) {
            JSONObject json = new JSONObject();
            JsonUtil.put(json, "sdkEvent", "upload_file");
            JsonUtil.put(json, "action", action == 0 ? "loading" : "turnback");
            JsonUtil.put(json, "origin", "");
            JsonUtil.put(json, "biTrackKey", mConfig.biTrackKey);
            JsonUtil.put(json, "result", result);
            mCallback.onCallback(buildJson(0, "bi", "ok", json));
        }
    }


    /**
     * Only keys present in the parameters overwrite the config, so userInfo keeps earlier fpid,
     * uid and gameToken values for keys this command omits.
     */
    private void extractedLogin(JSONObject parameters) {
        if (parameters.has("fpid")) {
            JsonUtil.put(mConfig.userInfo, "fpid", parameters.optString("fpid", "-1"));
        }
        if (parameters.has("uid")) {
            JsonUtil.put(mConfig.userInfo, "uid", parameters.optString("uid", "-1"));
        }
        if (parameters.has("gameToken")) {
            JsonUtil.put(mConfig.userInfo, "gameToken", parameters.optString("gameToken", ""));
        }
        if (parameters.has("name")) {
            mConfig.name = parameters.optString("name", "");
        }
    }


    /**
     * Anything getNewNotice throws directly is logged and swallowed, and in that case the listener
     * is not called from here.
     */
    public void getNoticeMsg(final ApiManager.OnGetNewNoticeListener listener) {
        try {
            ApiManager.getNewNotice(listener);
        } catch(Throwable e) {
            KGLog.w(_TAG, "getNoticeMsg error: " + e.getMessage());
        }
    }


    public OnKGHelpCenterCallback getCallback() {
        return this.mCallback;
    }


    public KGConfig getConfig() {
        return this.mConfig;
    }


    /**
     * Wraps the URL in an "open_in_browser" command and calls the bridge's static fromUnityMsg by
     * reflection. It returns true once the call completes; any Exception, such as the bridge class
     * being absent, returns false.
     */
    private boolean sendWebGameMsg(String url) {
        JSONObject msgJson = new JSONObject();
        JsonUtil.put(msgJson, "cmd", "open_in_browser");
        JsonUtil.put(msgJson, "url", url);
        String msg = msgJson.toString();
        try {
            Class<?> cls = Class.forName("com.lorlabex.sdk.webgame.WebGameUnityBridge");
            Method method = cls.getMethod("fromUnityMsg", String.class);
            method.invoke(cls, msg);
            KGLog.i(_TAG, "[KGHelpCenter|sendWebGameMsg] webgame: true");
            return true;
        }catch (Exception e) {
            KGLog.w(_TAG, "[KGHelpCenter.sendWebGameMsg] Exception: " + msg, e);
        }
        return false;
    }


    /**
     * Common envelope for every callback payload; data is nested as given.
     */
    public static JSONObject buildJson(int code, String type, String message, JSONObject data) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "code", code);
        JsonUtil.put(json, "type", type);
        JsonUtil.put(json, "message", message);
        JsonUtil.put(json, "data", data);
        return json;
    }


    /**
     * Open native views in opening order, with index 0 the oldest; views push themselves here and
     * closeView removes them.
     */
    public List<KGFAQView> currentWeb = new ArrayList<>();


    /**
     * Closes views from newest to oldest and then swaps in an empty list. No per-window close BI
     * report is sent here; isNotify only controls the closeView event.
     */
    public void closeAllView(boolean isNotify) {
        for(int i=currentWeb.size()-1; i>=0; i--) {
            currentWeb.get(i).closeCurrentWindow();
        }
        currentWeb = new ArrayList<>();
        if(isNotify) {
            notifyCloseCurrentView();
        }
    }


    /**
     * Opens a stacked view with needHead false, used by overrideUrlLoading for outgoing links.
     */
    public void addFaqView(String url) {
        KGFAQViewImpl faqView = new KGFAQViewImpl(KGTools.getActivity(), url, false);
        KGTools.showKGView(faqView);

        currentWeb.add(faqView);
    }


    /**
     * Reports a close for window 1 when given a ticket view and window 0 otherwise, with an empty
     * URL. With two views open, closing the second leaves one and sends no notification; closing
     * the last then sends the closeView event.
     */
    public void closeView(KGFAQView faqView) {
        if(faqView instanceof KGCommonViewImpl) {
            BiWindowReport(1, 1, "");
        } else {
            BiWindowReport(0, 1, "");
        }
        currentWeb.remove(faqView);

        if(currentWeb.size() == 0) {
            notifyCloseCurrentView();
        }
    }


    /**
     * Sent with type "action" through the singleton's current callback.
     */
    private void notifyCloseCurrentView() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "sdkEvent", "closeView");
        KGHelpCenter.Instance().getCallback().onCallback(KGHelpCenter.buildJson(0, "action", "ok", json));
    }

    /**
     * Opens the URL with an ACTION_VIEW intent; any failure to start it is logged and swallowed.
     */
    public static void openSystemBrowser(String openUrl) {
        KGLog.i(_TAG, "[KGHelpCenter|openSystemBrowser] openUrl:", openUrl);
        try {
            Uri uri = Uri.parse(openUrl);
            Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
            KGTools.getActivity().startActivity(viewIntent);
        }catch (Throwable t) {
            Log.w(_TAG, "[KGHelpCenter.openSystemBrowser] open browser fail", t);
        }
    }
}
