/*
 * Unity-facing bridge that opens a VIP web popup through `FPVipPopupSDK` and reports its events
 * back. `open` reads flat fields from the params JSON and converts the nested `jsonData` string
 * into a map. It then calls `showVIPWithUrl` on the UI thread. The popup's "bi" JavaScript
 * callbacks and its close event are wrapped by `buildJson` into a `code`/`type`/`message`/`data`
 * object. That object is sent to `FPSDKVIPEntryPopupCallback` on the GameObject set through
 * `setGameObject`. `close` dismisses the popup on the UI thread.
 */
package com.obterex.bridge;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.sdk.vip.FPVipPopupCallback;
import com.obterex.sdk.vip.FPVipPopupSDK;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * C#调用
 */
public class FPVipPopupBridge {

    /**
     * Read when the popup callbacks fire, not when `open` is called.
     */
    private static String sGameObjectName;

    /**
     * 设置 Unity GameObjectName（广播消息的目标GameObject）
     */
    public static void setGameObject(String gameObjectName) {
        FunLog.i("[FPVipPopupBridge|from] gameObjectName: {0}", gameObjectName);
        sGameObjectName = gameObjectName;
    }

    /**
     * {@link FPVipPopupCallback}
     */
    public static void open(String paramsJson) {
        FunLog.i("[FPVipPopupBridge|from] open: {0}", paramsJson);
        ThreadUtil.runOnUI(() -> {
            JSONObject paramsJObject = FunJson.toJObject(paramsJson);

            // Each missing field defaults to "". Some JSON keys differ from the variable names:
            // "lang" maps to `language`, "uid` to `roleId`, and "session_key" to `accessToken`.
            String baseUrl = FunJson.optString(paramsJObject, "baseUrl", "");
            String fpAppId = FunJson.optString(paramsJObject, "appId", "");
            String language = FunJson.optString(paramsJObject, "lang", "");
            String accountId = FunJson.optString(paramsJObject, "accountId", "");
            String serverId = FunJson.optString(paramsJObject, "serverId", "");
            String roleId = FunJson.optString(paramsJObject, "uid", "");
            String channel = FunJson.optString(paramsJObject, "channel", "");
            String subChannel = FunJson.optString(paramsJObject, "subChannel", "");
            String accessToken = FunJson.optString(paramsJObject, "session_key", "");
            // `jsonData` is itself a JSON string nested inside the params, and is parsed
            // separately below.
            String jsonData = FunJson.optString(paramsJObject, "jsonData", "");

            HashMap<String, Object> param = getStringObjectHashMap(jsonData);

            // Arguments are positional and follow a different order from the extraction above:
            // `roleId` comes before `serverId`, and `language` comes after `subChannel`.
            FPVipPopupSDK.getInstance().showVIPWithUrl(FunSdk.getActivity(),
                    baseUrl,
                    fpAppId,
                    accountId,
                    roleId,
                    serverId,
                    channel,
                    subChannel,
                    language,
                    accessToken,
                    param, new FPVipPopupCallback() {
                        @Override
                        public void onJavaScriptCallback(String key, Map<String, String> data) {
                            // Only the "bi" key is forwarded; any other JavaScript callback key is
                            // dropped.
                            if (key.equals("bi")) {
                                JSONObject result = buildJson(0, "bi", "", data);
                                UnityPlayer.UnitySendMessage(sGameObjectName, "FPSDKVIPEntryPopupCallback", result.toString());
                            }
                        }

                        @Override
                        public void onClosed() {
                            FunLog.i("[FPVipPopupBridge|to] ,onClosed");
                            // A null data map makes `buildJson` emit "data" as an empty object
                            // with no "detail".
                            JSONObject result = buildJson(0, "close", "", null);
                            UnityPlayer.UnitySendMessage(sGameObjectName, "FPSDKVIPEntryPopupCallback", result.toString());
                        }
                    });
        });
    }

    /**
     * Copies the top-level keys of `jsonData` into a map, keeping each raw value, so nested
     * objects stay `JSONObject`s. An object with no keys yields an empty map. If `get` throws
     * partway through, the entries already copied are kept and the error is only logged.
     */
    private static HashMap<String, Object> getStringObjectHashMap(String jsonData) {
        JSONObject jsonDataObject = FunJson.toJObject(jsonData);
        HashMap<String, Object> param = new HashMap<>();
        if (jsonDataObject.length() > 0) {
            try {
                Iterator<String> it = jsonDataObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = jsonDataObject.get(key);
                    param.put(key, value);
                }
            } catch (JSONException e) {
                FunLog.w("[FPVipPopupBridge|from] JsonUtil|toMap: {0}", "sonObject to map failed: " + e);
            }
        }
        return param;
    }


    /**
     * {@link FPVipPopupSDK#close()}
     */
    public static void close() {
        FunLog.i("[FPVipPopupBridge|from] close");
        ThreadUtil.runOnUI(() -> FPVipPopupSDK.getInstance().close());
    }

    /**
     * Example: data `{"event":"click","page":"vip"}` with type "bi" gives
     * `{"code":0,"type":"bi","message":"","data":{"event":"click","detail":{"page":"vip"}}}`. With
     * a non-null but empty map, "data" holds only an empty "detail".
     */
    private static JSONObject buildJson(int code, String type, String message, Map<String, String> data) {
        JSONObject jsonObject = new JSONObject();
        FunJson.put(jsonObject, "code", code);
        FunJson.put(jsonObject, "type", type);
        FunJson.put(jsonObject, "message", message);

        JSONObject innerDataObject = new JSONObject();
        JSONObject dataDetailObject = new JSONObject();


        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (entry.getKey().equals("event")) {
                    // `data.get("event")` returns the same value as `entry.getValue()` for this
                    // entry.
                    FunJson.put(innerDataObject, "event", data.get("event"));
                } else {
                    FunJson.put(dataDetailObject, entry.getKey(), entry.getValue());
                }
            }
            //data
            FunJson.put(innerDataObject, "detail", dataDetailObject);
            FunJson.put(jsonObject, "data", innerDataObject);

        } else {
            FunJson.put(jsonObject, "data", new JSONObject());
        }


        return jsonObject;
    }

}
