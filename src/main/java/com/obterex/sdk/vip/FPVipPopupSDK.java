/*
 * Builds a VIP page address from the caller's base URL plus account, session, locale, app and
 * device values, then shows it in an H5 view with a loading indicator. All of the work runs inside
 * one task posted to the UI thread, so the callback can fire after showVIPWithUrl has returned. A
 * lazily created single instance serves callers. close removes every view in the group that
 * showVIPWithUrl registers the page under.
 */
package com.obterex.sdk.vip;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.AppUtils;
import com.milavia.sdk.base.utils.DeviceUtils;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.sdk.vip.view.FPH5View;
import com.obterex.sdk.vip.view.FPLoadingView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FPVipPopupSDK {
    private static final String TAG = "FPVipPopupSDK";
    /** 版本号 */
    public static final String VERSION = "1.0.0";

    private static FPVipPopupSDK instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards, without any
     * locking.
     */
    public static FPVipPopupSDK getInstance() {
        if (instance == null) {
            instance = new FPVipPopupSDK();
        }
        return instance;
    }

    /**
     * 打开VIP H5 页面
     * 
     * @param vipUrl H5 URL
     * @param callback 关闭回调
     */
    public void showVIPWithUrl(
            Context mContext,
            String vipUrl,
            String appId,
            String accountId,
            String uid,
            String sid,
            String channel,
            String subChannel,
            String lang,
            String sessionKey,
            HashMap<String, Object> otherDic,
            FPVipPopupCallback callback) {
        ThreadUtil.runOnUI(
                () -> {
                    StringBuilder uri = new StringBuilder(vipUrl);
                    // An empty base URL shows nothing and reports closure at once, so a caller
                    // waiting on onClosed still gets it.
                    if (uri.length() == 0) {
                        if (callback != null) {
                            callback.onClosed();
                        }
                        return;
                    }
                    // Only a non-empty lang changes the SDK language; when lang is empty the lang
                    // parameter below falls back to getLocaleLang instead.
                    if (!TextUtils.isEmpty(lang)) {
                        FunLanguageUtils.init(FunSdk.getActivity(), lang);
                    }
                    // Parameters are appended in a fixed order. Most values pass through
                    // Uri.encode, for example an appId of "a b" becomes app_id=a%20b. The country
                    // code, SDK version, API level, os name and timestamp are appended as they
                    // are.
                    uri.append("?app_id=");
                    uri.append(Uri.encode(appId));
                    uri.append("&account_id=");
                    uri.append(Uri.encode(accountId));
                    uri.append("&uid=");
                    uri.append(Uri.encode(uid));
                    uri.append("&sid=");
                    uri.append(Uri.encode(sid));
                    uri.append("&channel=");
                    uri.append(Uri.encode(channel));
                    uri.append("&sub_channel=");
                    uri.append(Uri.encode(subChannel));
                    uri.append("&lang=");
                    uri.append(Uri.encode(TextUtils.isEmpty(lang) ? FunLanguageUtils.getLocaleLang() : lang));
                    uri.append("&country_code=");
                    uri.append(Locale.getDefault().getCountry());
                    uri.append("&sdk_version=");
                    uri.append(VERSION);
                    uri.append("&version=");
                    uri.append(Uri.encode(AppUtils.getVersionName(mContext)));
                    uri.append("&os_version=");
                    uri.append(Build.VERSION.SDK_INT);
                    uri.append("&device_type=");
                    // An empty device model is sent as "unknown".
                    uri.append(Uri.encode(Build.MODEL.equals("") ? "unknown" : Build.MODEL));
                    uri.append("&os=");
                    uri.append("android");
                    uri.append("&session_key=");
                    uri.append(Uri.encode(sessionKey));
                    uri.append("&device_uniq=");
                    uri.append(Uri.encode(DeviceUtils.getDeviceInfo().deviceId));
                    uri.append("&ts=");
                    // A millisecond timestamp makes each generated URL differ from the previous
                    // call's.
                    uri.append(System.currentTimeMillis());
                    // Extra pairs follow the fixed ones in HashMap iteration order, not insertion
                    // order. Keys are appended raw, and values go through String.valueOf, so a
                    // null value is sent as "null".
                    if (otherDic != null) {
                        for (Map.Entry<String, Object> entry : otherDic.entrySet()) {
                            uri.append("&");
                            uri.append(entry.getKey());
                            uri.append("=");
                            uri.append(Uri.encode(String.valueOf(entry.getValue())));
                        }
                    }

                    // The group id here is the one close() targets, and the view can be cancelled
                    // by the user.
                    FPH5View h5View =
                            FPH5View.create(mContext, uri.toString(), callback)
                                    .setGroupAndViewId(
                                            "fp_vip_popup",
                                            "vip-popup-h5")
                                    .setCancelable(true);
                    FunViewManager.showView(h5View);
                    // The loading view is shown after the H5 view has been handed to the view
                    // manager.
                    FPLoadingView.showView();
                });
    }

    /**
     * 手动关闭VIP H5 页面
     */
    public void close() {
        // Closes every view in the group, not only the most recent page.
        FunViewManager.closeAllView("fp_vip_popup");
    }
}
