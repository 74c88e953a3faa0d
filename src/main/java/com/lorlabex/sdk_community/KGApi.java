/*
 * Sends the community module's HTTP requests and reports their outcome through the community
 * callback or through caller-supplied interfaces. Every request reads user and device fields from
 * the shared KGConfig held by KGCommunity, so initWithConfig must have parsed a config first. The
 * init requests record the returned page path in the config, and the V2 flow also sets
 * orientation, which later picks the view type. The V2 flow falls back to the old endpoint when
 * the server reports show other than 1. Image upload signs a sorted parameter map through
 * KGEncrypt.hmacSHA256Encrypt and sends matching headers.
 */
package com.lorlabex.sdk_community;

import android.net.Uri;
import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KGApi {

    private static final int ERROR_INIT = 1001;

    /**
     * init request
     * <p>
     * response data{show=0, notice=0, img = "", name = ""}
     */
    public static void initApi() {
        // Called by initWithConfig when baseUrlV2 is empty; the endpoint is chosen from the
        // orientation already in the config rather than from the server's answer.
        KGConfig config = KGCommunity.Instance().getConfig();
        KGRequestBody body = new KGRequestBody()
                .add("os", config.os)
                .add("sid", config.userInfo.serverId)
                .add("uid", config.userInfo.gameUid)
                .add("fpid", config.userInfo.fpid)
                .add("lang", config.userInfo.lang)
                .add("gameid", config.userInfo.gameId)
                .add("channel", config.userInfo.pkgChannel)
                .add("game_token", config.userInfo.gameToken)
                .add("sdk_version", config.sdkVersion())
                .add("name", config.userInfo.name)
                .add("avatar", config.userInfo.avatar)
                .add("portrait", config.userInfo.portrait)
                .add("server_time", config.userInfo.serverTime)
                .add("city_lv", config.userInfo.cityLV)
                .add("lord_lv", config.userInfo.lordLV)
                .add("vip_lv", config.userInfo.vipLV)
                .add("vertical_plate", String.valueOf(config.orientation));
        // Captured before the request so the response writes the path field that matches the
        // endpoint actually called: orientation 0 writes path, and any other value writes pathV2.
        final boolean isV2 = config.orientation != 0;
        String url;
        if (config.orientation == 0) {
            url = config.getInitApi();
        } else {
            url = config.getInitApiV2();
        }
        // No retry settings are applied to this request, unlike the private overload below.
        new KGRequest().url(url).body(body).get().encode().callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                KGLog.i(KGCommunity._TAG, "[KGApi|initApi|onResponse]==> response: ", response.string());
                JSONObject jsonObj = response.toJSONObject();
                try {
                    // Only a body code of 200 counts as success; a missing code reads as -1 and
                    // goes to callbackFailed with the server's msg.
                    if (jsonObj.optInt("code", -1) == 200) {
                        // getJSONObject throws when data is missing or is not an object; that
                        // lands in the catch below and reports the exception message as an init
                        // failure.
                        JSONObject data = jsonObj.getJSONObject("data");
                        int isShow = data.optInt("show");
                        int isNotice = data.optInt("notice");
                        String name = data.optString("name");
                        String imgUrl = data.optString("img");
                        if (isV2) {
                            KGCommunity.Instance().getConfig().pathV2 = data.optString("path");
                        } else {
                            KGCommunity.Instance().getConfig().path = data.optString("path");
                        }
                        JSONObject jsonData = new JSONObject();
                        JsonUtil.put(jsonData, "show", isShow);
                        JsonUtil.put(jsonData, "notice", isNotice);
                        JsonUtil.put(jsonData, "name", name);
                        // The server key img reaches the game as imgUrl; the game gets only show,
                        // notice, name and imgUrl, not the path.
                        JsonUtil.put(jsonData, "imgUrl", imgUrl);
                        // Relies on initWithConfig having stored the callback before this request
                        // was started.
                        KGCommunity.Instance().getCallback().onCallback(KGCommunity.buildCallbackJson(0, "init", "ok", jsonData));
                    } else {
                        String msg = jsonObj.optString("msg");
                        callbackFailed(msg);
                    }
                } catch (Exception e) {
                    KGLog.w(KGCommunity._TAG, "[KGApi|initApi|onResponse]==> parse data failed", e);
                    callbackFailed(e.getMessage());
                }
            }

            @Override
            public void onError(KGResponse error) {
                KGLog.i(KGCommunity._TAG, "[KGApi|initApi|onError]==> ", error);
                // Transport errors are reported through the same init failure envelope as server
                // rejections.
                callbackFailed(error.toString());
            }
        }).backOnThread().start();

    }

    /**
     * Shared request for the V2 and old init flows. It sends the same parameters as the public
     * initApi to the given URL and hands the raw data object to the InitCallback, leaving field
     * extraction and config updates to the caller.
     */
    private static void initApi(String url, InitCallback initCallback) {
        KGConfig config = KGCommunity.Instance().getConfig();
        KGRequestBody body = new KGRequestBody()
                .add("os", config.os)
                .add("sid", config.userInfo.serverId)
                .add("uid", config.userInfo.gameUid)
                .add("fpid", config.userInfo.fpid)
                .add("lang", config.userInfo.lang)
                .add("gameid", config.userInfo.gameId)
                .add("channel", config.userInfo.pkgChannel)
                .add("game_token", config.userInfo.gameToken)
                .add("sdk_version", config.sdkVersion())
                .add("name", config.userInfo.name)
                .add("avatar", config.userInfo.avatar)
                .add("portrait", config.userInfo.portrait)
                .add("server_time", config.userInfo.serverTime)
                .add("city_lv", config.userInfo.cityLV)
                .add("lord_lv", config.userInfo.lordLV)
                .add("vip_lv", config.userInfo.vipLV)
                .add("vertical_plate", String.valueOf(config.orientation));
        // Unlike the public initApi, this request sets retryCount(1) with a 60 * 1000 retry
        // interval.
        new KGRequest().url(url).body(body).get().encode().callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                KGLog.i(KGCommunity._TAG, "[KGApi|initApi|onResponse]==> response: ", response.string());
                JSONObject jsonObj = response.toJSONObject();
                try {
                    // Same success rule as the public initApi: code 200 passes data on, and
                    // anything else passes the server msg to onFail.
                    if (jsonObj.optInt("code", -1) == 200) {
                        JSONObject data = jsonObj.getJSONObject("data");
                        initCallback.onSuccess(data);
                    } else {
                        String msg = jsonObj.optString("msg");
                        initCallback.onFail(msg);
                    }
                } catch (Exception e) {
                    KGLog.w(KGCommunity._TAG, "[KGApi|initApi|onResponse]==> parse data failed", e);
                    initCallback.onFail(e.getMessage());
                }
            }

            @Override
            public void onError(KGResponse error) {
                KGLog.i(KGCommunity._TAG, "[KGApi|initApi|onError]==> ", error);
                initCallback.onFail(error.toString());
            }
        }).backOnThread().retryCount(1).retryInterval(60 * 1000).start();
    }

    /**
     * init request
     * response data{show=0, notice=0, img = "", name = ""}
     */
    public static void initApiV2() {
        // Entry point when a V2 base URL is configured. A failed V2 request is reported directly,
        // while a successful reply with show other than 1 falls back to the old endpoint.
        KGConfig config = KGCommunity.Instance().getConfig();
        initApi(config.getInitApiV2(), new InitCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                int isShow = data.optInt("show");
                // Example: show 1 stores pathV2, sets orientation to 1 and reports init ok. Show
                // 0, or a missing show (optInt gives 0), calls initApiOld instead.
                if (isShow == 1) {//可用
                    int isNotice = data.optInt("notice");
                    String name = data.optString("name");
                    String imgUrl = data.optString("img");
                    KGCommunity.Instance().getConfig().pathV2 = data.optString("path");
                    //标识是用的V2
                    KGCommunity.Instance().getConfig().orientation = 1;
                    JSONObject jsonData = new JSONObject();
                    JsonUtil.put(jsonData, "show", isShow);
                    JsonUtil.put(jsonData, "notice", isNotice);
                    JsonUtil.put(jsonData, "name", name);
                    JsonUtil.put(jsonData, "imgUrl", imgUrl);
                    KGCommunity.Instance().getCallback().onCallback(KGCommunity.buildCallbackJson(0, "init", "ok", jsonData));
                } else {//V2不可用，切V1
                    initApiOld();
                }
            }

            @Override
            public void onFail(String errMsg) {
                // A failed V2 request does not try the old endpoint; the game receives the failure
                // envelope.
                callbackFailed(errMsg);
            }
        });
    }

    /**
     * init request
     * response data{show=0, notice=0, img = "", name = ""}
     */
    private static void initApiOld() {
        // Old-endpoint fallback, reached only from initApiV2 when the V2 server reports show other
        // than 1.
        KGConfig config = KGCommunity.Instance().getConfig();
        if (TextUtils.isEmpty(config.baseUrl)) {//old 域名为空，通知游戏
            callbackFailed("baseurl is empty!");
            return;
        }//开始初始化
        initApi(config.getInitApi(), new InitCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Unlike the V2 branch, the show value is reported as received, so the game may
                // get show 0 together with code 0 and message ok.
                int isShow = data.optInt("show");
                int isNotice = data.optInt("notice");
                String name = data.optString("name");
                String imgUrl = data.optString("img");
                KGCommunity.Instance().getConfig().path = data.optString("path");
                //标识是用的old版本
                KGCommunity.Instance().getConfig().orientation = 0;
                JSONObject jsonData = new JSONObject();
                JsonUtil.put(jsonData, "show", isShow);
                JsonUtil.put(jsonData, "notice", isNotice);
                JsonUtil.put(jsonData, "name", name);
                JsonUtil.put(jsonData, "imgUrl", imgUrl);
                KGCommunity.Instance().getCallback().onCallback(KGCommunity.buildCallbackJson(0, "init", "ok", jsonData));
            }

            @Override
            public void onFail(String errMsg) {//通知游戏
                callbackFailed(errMsg);

            }
        });
    }


    /**
     * Fetches entrance data from baseUrlV2 plus /api/v2/init, separately from the init flow, and
     * delivers the result only to the given RequestCallback. A code other than 200 or unreadable
     * data maps to -1, and transport errors map to -2.
     */
    public static void getCommunityEntranceData(RequestCallback requestCallback) {
        KGConfig config = KGCommunity.Instance().getConfig();

        KGRequestBody body = new KGRequestBody()
                .add("os", config.os)
                .add("sid", config.userInfo.serverId)
                .add("uid", config.userInfo.gameUid)
                .add("fpid", config.userInfo.fpid)
                .add("lang", config.userInfo.lang)
                .add("gameid", config.userInfo.gameId)
                .add("channel", config.userInfo.pkgChannel)
                .add("game_token", config.userInfo.gameToken)
                .add("sdk_version", config.sdkVersion())
                .add("name", config.userInfo.name)
                .add("avatar", config.userInfo.avatar)
                .add("portrait", config.userInfo.portrait)
                .add("server_time", config.userInfo.serverTime)
                .add("city_lv", config.userInfo.cityLV)
                .add("lord_lv", config.userInfo.lordLV)
                .add("vip_lv", config.userInfo.vipLV)
                .add("vertical_plate", String.valueOf(config.orientation));
        String url = config.baseUrlV2 + "/api/v2/init";
        // Sets retryCount(5) and retryInterval(100), a higher count and a smaller interval value
        // than the private init request.
        new KGRequest().url(url).body(body).get().encode().callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                KGLog.i(KGCommunity._TAG, "[KGApi|getCommunityEntranceData|onResponse]==> response: ", response.string());
                JSONObject jsonObj = response.toJSONObject();
                try {
                    if (jsonObj.optInt("code", -1) == 200) {
                        JSONObject data = jsonObj.getJSONObject("data");
                        requestCallback.onSuccess(data);
                    } else {
                        String msg = jsonObj.optString("msg");
                        requestCallback.onFail(-1, msg);
                    }
                } catch (Exception e) {
                    KGLog.w(KGCommunity._TAG, "[KGApi|getCommunityEntranceData|onResponse]==> parse data failed", e);

                    requestCallback.onFail(-1, e.getMessage());
                }
            }

            @Override
            public void onError(KGResponse error) {
                KGLog.i(KGCommunity._TAG, "[KGApi|getCommunityEntranceData|onError]==> ", error);
                requestCallback.onFail(-2, error.toString());
            }

        }).backOnThread().retryCount(5).retryInterval(100).start();
    }


    /**
     * Builds the init failure envelope by hand: code 0, type init, the given message, and data
     * with show and notice both 0. The code is 0 here too, the same value the success envelope
     * uses.
     */
    private static void callbackFailed(String msg) {
        JSONObject jsonData = new JSONObject();
        JsonUtil.put(jsonData, "notice", 0);
        JsonUtil.put(jsonData, "show", 0);
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "code", 0);
        JsonUtil.put(data, "type", "init");
        JsonUtil.put(data, "message", msg);
        JsonUtil.put(data, "data", jsonData);
        KGCommunity.Instance().getCallback().onCallback(data);
    }


    /**
     * upload images
     */
    public static void uploadImage(String apiKey, String apiSecret, List<Object> files, UploadCallback callback) {
        // Uploads File and Uri items as files[] parts; any other object in the list is skipped
        // without notice. The callback receives either the parsed data array or null, never an
        // error detail.
        KGConfig config = KGCommunity.Instance().getConfig();
        // The same timestamp goes into the signed parameters and into the ts header, so the
        // signature matches the headers that are sent.
        String ts = Long.toString(System.currentTimeMillis());
        // TreeMap keeps its keys sorted, which fixes the order in which the signature concatenates
        // them, whatever the insertion order.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("channel", config.userInfo.pkgChannel);
        params.put("fpid", config.userInfo.fpid);
        params.put("game_token", config.userInfo.gameToken);
        params.put("gameid", config.userInfo.gameId);
        params.put("lang", config.userInfo.lang);
        params.put("os", config.os);
        params.put("sdk_version", config.sdkVersion());
        params.put("sid", config.userInfo.serverId);
        params.put("ts", ts);
        params.put("uid", config.userInfo.gameUid);
        KGRequestBody body = new KGRequestBody();
        for (Object item : files) {
            if (item instanceof File) {
                body.addFile("files[]", (File) item);
            } else if (item instanceof Uri) {
                body.addUri("files[]", (Uri) item);
            }
        }
        // Each signed parameter is also sent as a header of the same name, along with api_key and
        // the sign value itself.
        new KGRequest().url(config.getUploadApi())
                .post()
                .body(body)
                .addHeader("api_key", apiKey)
                .addHeader("channel", config.userInfo.pkgChannel)
                .addHeader("fpid", config.userInfo.fpid)
                .addHeader("game_token", config.userInfo.gameToken)
                .addHeader("gameid", config.userInfo.gameId)
                .addHeader("lang", config.userInfo.lang)
                .addHeader("os", config.os)
                .addHeader("sdk_version", config.sdkVersion())
                .addHeader("sid", config.userInfo.serverId)
                .addHeader("ts", ts)
                .addHeader("uid", config.userInfo.gameUid)
                .addHeader("sign", signature(apiSecret, params))
                .url(config.getUploadApi())
                .body(body)
                .post()
                .timeout(180000)
                .backOnThread()
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i(KGCommunity._TAG, "[KGApi|uploadImage] response: ", response);
                        JSONObject body = response.toJSONObject();
                        // A reply without a code reads as 0 here and is treated as failure. On 200
                        // the data field is read as a string and parsed into a JSONArray.
                        if (body.optInt("code") == 200) {
                            String dataString = body.optString("data");
                            JSONArray dataJsonArray = JsonUtil.buildJSONArray(dataString);
                            callback.onComplete(dataJsonArray);
                        } else {
                            callback.onComplete(null);
                        }
                    }

                    @Override
                    public void onError(KGResponse error) {
                        KGLog.i(KGCommunity._TAG, "[KGApi|uploadImage] error: ", error);
                        callback.onComplete(null);
                    }
                }).start();
    }

    /**
     * Appends each key directly followed by its value, with no separator and in sorted key order,
     * then passes the result and apiSecret to hmacSHA256Encrypt. Example: {fpid=7, os=android}
     * gives the string fpid7osandroid.
     */
    private static String signature(String apiSecret, TreeMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey()).append(entry.getValue());
        }
        return KGEncrypt.hmacSHA256Encrypt(apiSecret, sb.toString());
    }

    public interface RequestCallback {
        void onSuccess(JSONObject data);

        void onFail(int type, String errMsg);//type -1:返回数据异常 -2:请求失败
    }

    /**
     * Package-private, so only classes in this package can supply upload callbacks.
     */
    interface UploadCallback {
        void onComplete(JSONArray dataArray);
    }

    /**
     * Lets the private initApi overload leave parsing and fallback decisions to its caller.
     */
    public interface InitCallback {
        void onSuccess(JSONObject data);

        void onFail(String errMsg);
    }
}
