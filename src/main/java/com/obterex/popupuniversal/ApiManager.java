/*
 * Sends the SDK's two backend requests, the event list and the details of one event, as JSON POST
 * bodies built from the configuration held by PopupUniversalSDK. Each result reaches an
 * OnApiListener as a code, message and data object. Both requests go through
 * buildAesRequestBuilder, which signs the exact body text in a header. A successful HTTP response
 * passes on the body's own code, msg and data fields. An HTTP error or transport failure passes
 * the HTTP code with null data, and PopupUniversalSDK treats only code 0 with data as success.
 */
package com.obterex.popupuniversal;

import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunRequestBody;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunEncrypt;
import com.milavia.sdk.base.utils.FunJson;
import com.obterex.popupuniversal.bean.ConfigInfo;

import java.util.Locale;

import org.json.JSONObject;

public class ApiManager {

    /**
     * Paths appended to the configured base URL for each request.
     */
    private static String GET_EVENT_LIST_API = "/sdk/event/list";
    private static String GET_EVENT_DETAIL = "/sdk/event/detail";

    /**
     * Called once per completed request; when the request fails at HTTP level, code is the HTTP
     * status and data is null.
     */
    public interface OnApiListener {
        void onApiFinish(int code, String msg, JSONObject data);
    }

    public static void getEventList(final OnApiListener onApiListener) {
        ConfigInfo configInfo = PopupUniversalSDK.getInstance().getConfigInfo();
        // With no configuration (initConfig not yet run) the method returns without calling the
        // listener, so the caller gets no reply at all.
        if (configInfo == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        FunJson.put(jsonObject, "game_project", configInfo.getAppId());
        // The millisecond timestamp is part of the signed body, so each request's signature
        // differs.
        FunJson.put(jsonObject, "timestamp", System.currentTimeMillis());

        // The builder is asked to deliver callbacks on the UI thread (toUIThread), and the
        // listener runs there.
        FunRequest funRequest = buildAesRequestBuilder(configInfo.getBaseUrl() + GET_EVENT_LIST_API, configInfo.getAppId(), jsonObject)
                .toUIThread()
                .build();
        FunHttpHelper.send(funRequest, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                if (response.isSuccessful()) {
                    FunLog.i(PopupUniversalSDK.TAG, "[from-unity|getEventList]==> ", response.bodyString());
                    // These defaults stand when the body lacks a field: code -1, empty msg, null
                    // data. For example, a body of {"code":0,"data":{"event_ids":[...]}} yields
                    // code 0, msg "" and the data object. A body without "code" yields -1, which
                    // callers treat as failure.
                    int code = -1;
                    String msg = "";
                    JSONObject data = null;
                    JSONObject jsonObject = response.bodyJson();
                    if (jsonObject.has("code")) {
                        code = jsonObject.optInt("code");
                    }
                    if (jsonObject.has("msg")) {
                        msg = jsonObject.optString("msg");
                    }
                    if (jsonObject.has("data")) {
                        // optJSONObject returns null if "data" is present but not an object, so an
                        // array or string here also gives null data.
                        data = jsonObject.optJSONObject("data");
                    }
                    onApiListener.onApiFinish(code, msg, data);
                } else {
                    // Non-successful HTTP status: the status code and response message go to the
                    // listener, with no data.
                    onApiListener.onApiFinish(response.httpCode(), response.msg(), null);
                }
            }

            @Override
            public void onFailure(FunHttpException ex) {
                FunLog.i(PopupUniversalSDK.TAG, "[from-unity|getEventList]  error==> ", ex.httpCode());
                // On a transport or HTTP exception, the error's body text is passed as the
                // message.
                onApiListener.onApiFinish(ex.httpCode(), ex.bodyString(), null);
            }
        });
    }

    public static void getEventDetails(String eventId, String lang, final OnApiListener onApiListener) {
        ConfigInfo configInfo = PopupUniversalSDK.getInstance().getConfigInfo();
        if (configInfo == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        FunJson.put(jsonObject, "game_project", configInfo.getAppId());
        FunJson.put(jsonObject, "timestamp", System.currentTimeMillis());
        // Unlike the list request, the details request adds device and channel context. The
        // country comes from the default locale, and lang arrives already normalized by showEvent.
        FunJson.put(jsonObject, "os", "android");
        FunJson.put(jsonObject, "channel", configInfo.getChannel());
        FunJson.put(jsonObject, "country", Locale.getDefault().getCountry());
        FunJson.put(jsonObject, "version", PopupUniversalSDK.VERSION);
        FunJson.put(jsonObject, "lang", lang);
        FunJson.put(jsonObject, "sub_channel", configInfo.getSubChannel());
        FunJson.put(jsonObject, "event_id", eventId);

        FunRequest funRequest = buildAesRequestBuilder(configInfo.getBaseUrl() + GET_EVENT_DETAIL, configInfo.getAppId(), jsonObject)
                .toUIThread()
                .build();
        FunHttpHelper.send(funRequest, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                if (response.isSuccessful()) {
                    FunLog.i(PopupUniversalSDK.TAG, "[from-unity|getEventDetails]==> ", response.bodyString());
                    int code = -1;
                    String msg = "";
                    JSONObject data = null;
                    JSONObject jsonObject = response.bodyJson();
                    if (jsonObject.has("code")) {
                        code = jsonObject.optInt("code");
                    }
                    if (jsonObject.has("msg")) {
                        msg = jsonObject.optString("msg");
                    }
                    if (jsonObject.has("data")) {
                        data = jsonObject.optJSONObject("data");
                    }
                    onApiListener.onApiFinish(code, msg, data);
                } else {
                    onApiListener.onApiFinish(response.httpCode(), response.msg(), null);
                }
            }

            @Override
            public void onFailure(FunHttpException ex) {
                FunLog.i(PopupUniversalSDK.TAG, "[from-unity|getEventDetails]  error==> ", ex.httpCode());
                onApiListener.onApiFinish(ex.httpCode(), ex.bodyString(), null);
            }
        });
    }

    /**
     * Serializes the body once and uses that same string both as the JSON payload and as the input
     * to the HMAC-SHA256 AUTH header, so the signature covers exactly the text sent. Sec-Tag is
     * the app id with "-v1" appended, e.g. "game42" gives "game42-v1". The builder is returned
     * unbuilt so callers can add options such as toUIThread before build.
     */
    public static FunRequest.Builder buildAesRequestBuilder(String url, String appKey, JSONObject body) {
        String aesBodyText = body.toString();

        // Logs the full request body at debug level before it is signed.
        FunLog.d("[FPRequestHelper|buildAesRequestBuilder] paramsText:[{0}]", aesBodyText);

        FunRequestBody requestBody = FunRequestBody.createJsonBody(aesBodyText);
        return new FunRequest.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("AUTH", FunEncrypt.hmacSHA256Encrypt("YOUR_AUTH_SECRET", aesBodyText))
                .addHeader("Sec-Tag", appKey + "-v1");
    }
}
