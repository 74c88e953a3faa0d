/*
 * Turns prepared file lists into a POST request body, attaches the configured identity values as
 * headers with an HMAC signature over them, and maps the JSON reply onto the listener. The two
 * public entry points check their input and build the body from plain Files or from IFileInfo
 * entries, then share one private sender. Every value comes from
 * FunUploadSDK.getInstance().getBuilder() at send time, so init must have run first. Each branch
 * of the reply handling calls a single listener method, while rejected input produces no callback
 * at all.
 */
package com.obterex.sdk.upload.api;

import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunRequestBody;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunEncrypt;
import com.milavia.sdk.base.walle.IFileInfo;
import com.obterex.sdk.upload.FunUploadListener;
import com.obterex.sdk.upload.FunUploadSDK;
import com.obterex.sdk.upload.bean.FPUploadFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunUploadApi {

    public void upload(List<File> filePath, FunUploadListener listener) {
        FunLog.d("[FunUploadApi|upload] filePath：" + filePath);
        // When there is no builder, or the list is null or empty, the method returns with only a
        // log line and the listener hears nothing.
        if (FunUploadSDK.getInstance().getBuilder() == null) {
            FunLog.d("[FunUploadApi|upload] plz init builder");
            return;
        }
        if (filePath == null || filePath.isEmpty()) {
            FunLog.d("[FunUploadApi|upload] filePaths is null  or size == 0");
            return;
        }
        FunRequestBody body = FunRequestBody.createFileBody(filePath);
        upload(listener, body);
    }

    /**
     * 文件上传接口
     *
     * @param uriList  uri地址
     * @param listener 回调接口
     */
    public void uploadByFileInfo(List<IFileInfo> uriList, FunUploadListener listener) {
        FunLog.d("[FunUploadApi|uploadByFileInfo] UriPath：" + uriList);
        // Same silent rejection rules as the File variant, for the stream-backed entries built by
        // the preparation layer.
        if (FunUploadSDK.getInstance().getBuilder() == null) {
            FunLog.d("[FunUploadApi|uploadByFileInfo] plz init builder");
            return;
        }
        if (uriList == null || uriList.isEmpty()) {
            FunLog.d("[FunUploadApi|uploadByFileInfo] uriList is null  or empty");
            return;
        }
        FunRequestBody body = FunRequestBody.createFileInfoBody(uriList);
        upload(listener, body);
    }

    private void upload(FunUploadListener listener, FunRequestBody body) {
        // The fixed path is appended to mServerUrl exactly as configured, with no separator
        // handling.
        String url = FunUploadSDK.getInstance().getBuilder().mServerUrl + "/api/storage/put";

        // 上传参数
        Map<String, Object> params = new HashMap<>();
        // Every entry in this map is sent as a header and is also part of the signed string. All
        // values are Strings or null, which the (String) casts below rely on.
        params.put("appId", FunUploadSDK.getInstance().getBuilder().mAppId);
        params.put("clientId", "1");
        params.put("storage", FunUploadSDK.getInstance().getBuilder().mStorage);
        params.put("uid", FunUploadSDK.getInstance().getBuilder().mUserId);
        params.put("gameId", FunUploadSDK.getInstance().getBuilder().mGameId);
        params.put("channel", FunUploadSDK.getInstance().getBuilder().mChannel);
        params.put("fpid", FunUploadSDK.getInstance().getBuilder().mFpId);
        params.put("sdk_version", FunUploadSDK.VERSION);
        params.put("os", "android");
        params.put("sid", FunUploadSDK.getInstance().getBuilder().mServerId);
        params.put("lang", FunUploadSDK.getInstance().getBuilder().mLang);
        // The millisecond timestamp makes the signed string, and so the AUTH value, differ between
        // requests.
        params.put("ts", String.valueOf(System.currentTimeMillis()));

        // 封装request
        FunRequest.Builder builder = new FunRequest.Builder()
                .url(url)
                .post(body)
                .toUIThread()
                .timeout(240000);

        for (String key : params.keySet()) {
            String value = (String) params.get(key);
            builder.addHeader(key, value);
        }
        // AUTH is FunEncrypt.hmacSHA256Encrypt keyed with mApiKey over the sorted parameter
        // string. Sec-Tag is added afterwards and is not covered by that string.
        builder.addHeader("AUTH", FunEncrypt.hmacSHA256Encrypt(FunUploadSDK.getInstance().getBuilder().mApiKey, getURLParamSign(params)));
        builder.addHeader("Sec-Tag", FunUploadSDK.getInstance().getBuilder().mAppId);

        FunRequest request = builder.build();

        FunHttpHelper.send(request, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                JSONObject json = response.bodyJson();
                FunLog.e("[FunUploadApi|upload] onResponse:" + json);
                // optInt yields 0 when code is missing, so a reply with no code field takes the
                // success branch.
                int code = json.optInt("code");
                String msg = json.optString("msg");
                if (code == 0) {
                    JSONArray jsonArray = json.optJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        List<FPUploadFile> fileList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.optJSONObject(i);
                            // An item lacking file_name, file_type or url is skipped after its
                            // JSONException is printed. onComplete may therefore get fewer entries
                            // than data holds, even none.
                            try {
                                fileList.add(new FPUploadFile(item.getString("file_name"), item.getString("file_type"), item.getString("url")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (listener != null) {
                            listener.onComplete(fileList);
                        }
                    } else {
                        // A success code with a missing or empty data array is still reported as a
                        // failure.
                        if (listener != null) {
                            listener.onFail("upload error:return null");
                        }
                    }
                } else {
                    if (listener != null) {
                        // A non-zero code forwards msg, which optString turns into an empty string
                        // when it is absent.
                        listener.onFail(msg);
                    }
                }
            }

            @Override
            public void onFailure(FunHttpException e) {
                e.printStackTrace();
                FunLog.e("[FunUploadApi|upload] onFailure:" + e.getMessage());
                if (listener != null) {
                    // Transport-level failures pass the exception message through unchanged.
                    listener.onFail(e.getMessage());
                }
            }
        });
    }

    /**
     * 根据参数map返回签名
     *
     * @param params 参数map
     * @return 签名字符串
     */
    private String getURLParamSign(Map<String, Object> params) {
        // Builds the canonical string by formatting each entry as key=value, sorting those whole
        // strings and joining them with &. For example, appId=a and os=android give
        // appId=a&os=android. The sort makes HashMap order irrelevant, and a null value is
        // rendered as the text null.
        StringBuilder param = new StringBuilder();
        List<String> list = new ArrayList<>();
        for (String key : params.keySet()) {
            String value = (String) params.get(key);
            list.add(key + "=" + value);
        }
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++) {
            String item = list.get(i);
            if (i > 0) {
                param.append("&");
            }
            param.append(item);
        }
        FunLog.d("getURLParamSign:" + param.toString());
        return param.toString();
    }
}
