/*
 * Fetches the newest help-center notice and reports the outcome through OnGetNewNoticeListener.
 * getNewNotice reads the shared KGConfig from KGHelpCenter and builds a JSON body from app, device
 * and user fields plus a millisecond timestamp. It signs the fields gathered so far into auth,
 * then POSTs the body asynchronously. A missing config, a non-200 status, an exception and a
 * transport error are all delivered through the same listener, with 1001 used for the
 * missing-config and exception cases.
 */
package com.lorlabex.sdk.help_center;

import android.text.TextUtils;

import com.milavia.sdk.base.utils.FunJson;
import com.lorlabex.sdk.help_center.utils.DeviceData;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.NumberUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.util.Iterator;

import org.json.JSONObject;

public class ApiManager {
    public interface OnGetNewNoticeListener {
        void onGetNewNoticeFinish(int code, String message, JSONObject data);
    }

    private static String GET_NOTICE_API = "/api/v2/notice";

    public static void getNewNotice(final OnGetNewNoticeListener l) {
        final KGConfig config = KGHelpCenter.Instance().getConfig();
        // Without config or userInfo, no request is sent and the listener gets 1001 with null
        // data.
        if (config == null || config.userInfo == null) {
            l.onGetNewNoticeFinish(1001, "init fail", null);
            return;
        }

        JSONObject json = new JSONObject();
        JsonUtil.put(json, "appId", config.appId);
        FunJson.put(json, "device_id", DeviceData.getAndroidId());
        // fpid and uid are sent only when userInfo has them; gameId is always sent.
        if (config.userInfo.has("fpid")) {
            String fpid = config.userInfo.optString("fpid");
            JsonUtil.put(json, "fpid", NumberUtil.toLong(fpid));
        }

        String gameId = config.userInfo.optString("gameId");
        JsonUtil.put(json, "gameId", NumberUtil.toLong(gameId));

        // A negative scene is sent as 1, for example -1 becomes 1, while 0 and positive values
        // pass through unchanged.
        FunJson.put(json, "scene", config.scene < 0 ? 1 : config.scene);

        Long ts = System.currentTimeMillis();
        JsonUtil.put(json, "ts", ts);

        if (config.userInfo.has("uid")) {
            String uid = config.userInfo.optString("uid");
            JsonUtil.put(json, "uid", NumberUtil.toLong(uid));
        }
        // auth must be added last: signature covers only the keys present at this point, so auth
        // itself is excluded and any field added afterwards would be unsigned.
        JsonUtil.put(json, "auth", signature(config.secretKey, json));


        // A non-empty commonTicketsBaseUrl overrides baseUrl.
        String baseUrl = TextUtils.isEmpty(config.commonTicketsBaseUrl) ? config.baseUrl : config.commonTicketsBaseUrl;
        final KGRequestBody body = new KGRequestBody().json(json.toString());
        new KGRequest().url(baseUrl + GET_NOTICE_API).post().body(body).callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                try {
                    if (response.code() == 200) {
                        KGLog.i("[sdk-log-help]", "[from-unity|getNewNotice]==> ", response.string());
                        JSONObject json = JsonUtil.buildJSONObject(response.string());
                        // These defaults stand when the reply lacks code, msg or data.
                        int code = -1;
                        String message = "";
                        JSONObject data = null;
                        if (json.has("code")) {
                            code = json.optInt("code");
                        }
                        if (json.has("msg")) {
                            message = json.optString("msg");
                        }

                        if (json.has("data")) {
                            data = json.optJSONObject("data");
                        }

                        l.onGetNewNoticeFinish(code, message, data);

                        KGHelpCenter.Instance().BiMsgReport(1, 1);

                    } else {
                        l.onGetNewNoticeFinish(response.code(), response.message(), null);

                        KGHelpCenter.Instance().BiMsgReport(1, 0);
                    }
                } catch (Throwable e) {
                    // Any throwable, parse failures included, becomes 1001 with the exception's
                    // message and a failed report.
                    l.onGetNewNoticeFinish(1001, e.getMessage(), null);

                    KGHelpCenter.Instance().BiMsgReport(1, 0);
                }
            }

            @Override
            public void onError(KGResponse response) {
                // Transport errors reach the listener but send no BiMsgReport.
                KGLog.i("[sdk-log-help]", "[from-unity|getNewNotice]" + "  error==> ", response.code());
                l.onGetNewNoticeFinish(response.code(), response.message(), null);
            }
        }).start();
    }

    /**
     * Joins each key=value pair in the order keys() returns them, with & only between pairs; for
     * example {appId:5, ts:9} becomes appId=5&ts=9. KGEncrypt.hmacSHA256Encrypt is then applied to
     * that string with secretKey. Values are appended as their string form, with no encoding.
     */
    private static String signature(String secretKey, JSONObject jsonObject) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.opt(key);
            builder.append(key).append("=").append(value);
            if (keys.hasNext()) {
                builder.append("&");
            }
        }
        return KGEncrypt.hmacSHA256Encrypt(secretKey, builder.toString());
    }
}
