/*
 * Wraps the two network steps of a share around the config that FPShareSDK holds. uploadFile
 * configures the process-wide FunUploadSDK and hands it the local files. getShareInfo posts the
 * picture's URL with the share's title, description and lang to the share server. It reports
 * through OnGetShareListener, and HTTP errors, server error codes and transport failures all end
 * in onGetShareFail.
 */
package com.obterex.fpsharesdk.http;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunRequestBody;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.obterex.fpsharesdk.FPShareSDK;
import com.obterex.fpsharesdk.bean.ConfigBean;
import com.obterex.sdk.upload.FunUploadListener;
import com.obterex.sdk.upload.FunUploadSDK;

import java.util.List;

import org.json.JSONObject;

/**
 * The share SDK's two calls: the picture to the file storage, then the page to share from the share
 * server. Both read the config that FPShareSDK.init set.
 */
public class ApiManager {

    /**
     * Appended to baseUrl as is, so the request goes to baseUrl followed by this path.
     */
    private static final String GET_SHARE_INFO = "/sdk/share/info";

    public interface OnGetShareListener {

        /** data of the server's answer: {share_url}. */
        void onGetShareFinish(JSONObject shareJson);

        /** The server's code, or the HTTP status when the request failed. */
        void onGetShareFail(int csCode, String msg);
    }

    /**
     * Uploads through FunUploadSDK, set up here with the share config (FunUploadSDK is one for the
     * process, so each upload sets it again).
     */
    public static void uploadFile(List<String> filePaths, FunUploadListener listener) {
        // The config is read at call time, so each upload uses the values current when it starts.
        ConfigBean config = FPShareSDK.Instance().configBean;
        FunUploadSDK.Builder builder = new FunUploadSDK.Builder()
                .setServerUrl(config.getUploadUrl())
                .setAppId(config.getAppId())
                .setApiKey(config.getApiKey())
                .setStorage(config.getStorage())
                .setFpId(config.getFpid())
                .setUserId(config.getUid())
                .setServerId(config.getServerId())
                .setGameId(config.getGameId())
                .setChannel(config.getChannel())
                .setLang(config.getLang());
        FunUploadSDK.getInstance().init(FunSdk.getActivity(), builder);
        FunUploadSDK.getInstance().uploadFiles(filePaths, listener);
    }

    /**
     * Asks the share server for the page that shows the uploaded picture with the share's title
     * and description.
     */
    public static void getShareInfo(String imageUrl, final OnGetShareListener listener) {
        // title and description are whatever the last forJsonShare call stored.
        ConfigBean config = FPShareSDK.Instance().configBean;
        JSONObject body = new JSONObject();
        FunJson.put(body, "app_id", config.getAppId());
        FunJson.put(body, "image_url", imageUrl);
        FunJson.put(body, "title", config.getTitle());
        FunJson.put(body, "description", config.getDescription());
        FunJson.put(body, "lang", config.getLang());

        FunRequest request = new FunRequest.Builder()
                .url(config.getBaseUrl() + GET_SHARE_INFO)
                .post(FunRequestBody.createJsonBody(body.toString()))
                .toUIThread()
                .build();
        FunHttpHelper.send(request, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                FunLog.i(FPShareSDK._TAG, "[ApiManager|getShareInfo]==> ", response.bodyString());
                // A non-success HTTP status ends here with that status and message; the body is
                // not parsed.
                if (!response.isSuccessful()) {
                    listener.onGetShareFail(response.httpCode(), response.msg());
                    return;
                }
                JSONObject json = response.bodyJson();
                // A missing code reads as -1 and so counts as failure. For example,
                // {"code":0,"data":{...}} reaches onGetShareFinish, while {"code":5,"msg":"x"}
                // reaches onGetShareFail(5, "x").
                if (json.optInt("code", -1) == 0) {
                    // optJSONObject gives null when data is missing or is not an object, so the
                    // listener can receive null.
                    listener.onGetShareFinish(json.optJSONObject("data"));
                } else {
                    listener.onGetShareFail(json.optInt("code", -1), json.optString("msg"));
                }
            }

            @Override
            public void onFailure(FunHttpException ex) {
                FunLog.i(FPShareSDK._TAG, "[ApiManager|getShareInfo]  error==> ", ex.httpCode());
                // Here the exception's HTTP code and raw body fill the code and msg arguments.
                listener.onGetShareFail(ex.httpCode(), ex.bodyString());
            }
        });
    }
}
