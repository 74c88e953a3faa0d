/*
 * Runs the account-deletion flow as an enum singleton. restoreAccount reads the request fields
 * from a JSON string, stores the gameId in the KGPrivacy config and calls
 * ApiManager.cancelUnregister. openDeleteAccountWeb packs its parameters into Base64, adds them to
 * a URL and shows that page in a KGCommonPrivacyView. Both report through callbackResult, which
 * wraps a code and a message into a JSON string. Code 9999 marks a local exception or an HTTP
 * error.
 */
package com.lorlabex.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.lorlabex.privacy.net.ApiManager;
import com.lorlabex.privacy.util.ScaleUtil;
import com.lorlabex.privacy.view.KGCommonPrivacyView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGResponse;

import org.json.JSONObject;

// 单例注销账号
public enum KGAccountDeleteInternal {
    INSTANCE;

    public void restoreAccount(String url, String params, final AccountCallback callback) {
        try {
            // A missing key becomes an empty string, so the request is still sent with blank
            // fields rather than failing here.
            JSONObject config = JsonUtil.buildJSONObject(params);
            final String gameId = config.optString("gameId", "");
            final String fpid = config.optString("fpid", "");
            final String lang = config.optString("lang", "");
            final String token = config.optString("token", "");
            // The game id is saved in the shared privacy config before the request goes out.
            KGPrivacy.getInstance().getConfig().setGameId(gameId);
            ApiManager.cancelUnregister(url, gameId, fpid, lang, token, new Callback() {
                @Override
                public void onResponse(KGResponse response) {
                    try {
                        JSONObject ret = response.toJSONObject();
                        // If the response has no code field, -1 is reported along with whatever
                        // msg it carries.
                        int code = ret.optInt("code", -1);
                        String msg = ret.optString("msg", "");
                        callbackResult(callback, code, msg);
                    } catch (Throwable e) {
                        callbackResult(callback, 9999, "unknown mistake：" + e.toString());
                    }
                }

                @Override
                public void onError(KGResponse response) {
                    callbackResult(callback, 9999, "unknown mistake：" + response.toString());
                }
            });

        } catch (final Throwable e) {
            // Catches failures during parsing or while dispatching the request, so the caller
            // still gets a 9999 result.
            callbackResult(callback, 9999, "unknown mistake：" + e.toString());
            KGLog.w("[sdk-log-privacy]", "cancelAccountDelete error=" + e.toString());
        }
    }


    /**
     * With a null callback, the result is silently dropped. The payload looks like
     * {"code":9999,"msg":"..."}.
     */
    private void callbackResult(AccountCallback callback, int code, String msg) {
        if (callback != null) {
            JSONObject res = new JSONObject();
            JsonUtil.put(res, "code", code);
            JsonUtil.put(res, "msg", msg);
            callback.onResult(res.toString());
        }
    }

    /**
     * Unlike restoreAccount, this method does not call the callback if it fails. The callback
     * fires only when the web view reports a close code.
     */
    public void openDeleteAccountWeb(String url, String para, final AccountCallback callback) {
        try {
            JSONObject params = JsonUtil.buildJSONObject(para);
            JsonUtil.put(params, "sdk_ver", KGConfig.sdkVersion);
            JsonUtil.put(params, "game_name", getAppName(KGTools.getActivity()));
            // Extra fields are merged into the caller's parameters, so the page receives both.
            JsonUtil.put(params, "notch_width", ScaleUtil.getMaxNotchWidth());
            KGLog.d("[sdk-log-privacy]", "openDeleteAccountWeb params = " + params.toString());
            // NO_WRAP keeps the Base64 on one line. getBytes uses the platform default charset.
            String base64Str = Base64.encodeToString(params.toString().getBytes(), Base64.NO_WRAP);
            // url编码一下
            String encodedUrl = KGHttp.encode(base64Str);
            // For example, a url of X becomes X/home?params= followed by the encoded blob.
            String webUrl = url + "/home?params=" + encodedUrl;
            KGLog.d("[sdk-log-privacy]", "openDeleteAccountWeb url = " + webUrl);
            Activity activity = KGTools.getActivity();
            KGCommonPrivacyView commonPrivacyView = new KGCommonPrivacyView(activity, webUrl, new KGCommonPrivacyView.WebCloseListener() {
                @Override
                public void onResult(int code) {
                    // Only the view's code is passed on. The message is always the fixed text
                    // "No!".
                    callbackResult(callback, code, "No!");
                }
            });
            KGTools.showKGView(commonPrivacyView);
        } catch (final Throwable e) {
            KGLog.w("[sdk-log-privacy]", "openDeleteAccountWeb error=" + e.toString());
        }
    }

    /**
     * Returns null if any step throws. For example, when labelRes is 0 because the label was set
     * as a literal string, getString throws and the catch returns null.
     */
    public synchronized static String getAppName(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = info.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
