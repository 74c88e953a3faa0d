/*
 * Receives static calls from Unity, whose arguments are JSON strings, parses them and forwards
 * them to the KGShareSDK singleton. Results go back through the callback built by
 * obtainShareSDKCallback, which sends each result's JSON text to the nativeShareSDKCallback method
 * of the Unity object named in gameObject. setGameObject therefore has to run before any result is
 * delivered, or UnitySendMessage is given a null object name.
 */
package com.lorlabex.sharesdk.unity;

import com.lorlabex.sharesdk.KGAppOpenUrlHelper;
import com.lorlabex.sharesdk.KGShareSDK;
import com.lorlabex.sharesdk.OnShareSDKCallback;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGWindowManager;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnityBridge {

    /**
     * Read each time a callback runs rather than captured when it is built, so a later
     * setGameObject also redirects callbacks that were handed out earlier.
     */
    private static String gameObject;

    public static void setGameObject(String gameObject) {
        KGLog.i("[sdk-log-shareSdk]", "[setGameObject|from-unity]==> ", gameObject);
        UnityBridge.gameObject = gameObject;
    }

    public static void initWithConfig(String configJsonStr) {
        KGLog.i("[sdk-log-shareSdk]", "[initWithConfig|from-unity]==> ", configJsonStr);
        KGShareSDK.getInstance().initWithConfig(JsonUtil.buildJSONObject(configJsonStr), obtainShareSDKCallback());
    }

    public static void auth(String paramsJsonStr) {
        KGLog.i("[sdk-log-shareSdk]", "[auth|from-unity]==> ", paramsJsonStr);
        JSONObject paramsJson = JsonUtil.buildJSONObject(paramsJsonStr);

        // Copies each top-level key as a string: optString turns numbers, booleans and nested
        // objects into their text, so auth receives only strings.
        Map<String, String> params = new HashMap<>();
        Iterator<String> keys = paramsJson.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            params.put(key, paramsJson.optString(key));
        }

        KGShareSDK.getInstance().auth(params);
    }

    public static void share(String jsonObjectStr) {
        KGLog.i("[sdk-log-shareSdk]", "[share|from-unity]==> info: ", jsonObjectStr);
        JSONObject json = JsonUtil.buildJSONObject(jsonObjectStr);
        try {
            // Removing share_channel keeps the channel list out of shareInfo. If the key is absent
            // the cast gives null; if it holds a non-array value, the ClassCastException is caught
            // below and nothing is shared or sent back to Unity.
            JSONArray channels = (JSONArray)json.remove("share_channel");
            HashMap<String, Object> shareInfo = JsonUtil.toMap(json);
            KGShareSDK.getInstance().share(channels, shareInfo, obtainShareSDKCallback());
        } catch (Exception e) {
            KGLog.e("[sdk-log]", "[UnityBridge|share]==> parse failed", e);
        }
    }

    public static void share(String shareChannel, String jsonObjectStr) {
        KGLog.i_F("[sdk-log-shareSdk]", "[share|from-unity]==> t:{0}, i:{1}", shareChannel, jsonObjectStr);
        JSONObject json = JsonUtil.buildJSONObject(jsonObjectStr);
        try {
            HashMap<String, Object> shareInfo = JsonUtil.toMap(json);
            KGShareSDK.getInstance().share(shareChannel, shareInfo, obtainShareSDKCallback());
        } catch (Exception e) {
            KGLog.e("[sdk-log]", "[UnityBridge|share]==> parse failed", e);
        }
    }

    public static void openSocialPage(String socialType, String socialParameters) {
        KGLog.i_F("[sdk-log-shareSdk]", "[openSocialPage|from-unity]==> social:{0}, socialParameters:{1}", socialType, socialParameters);
        KGAppOpenUrlHelper.openSocialPage(socialType, socialParameters);
    }

    public static void sendMessageToSdk(String msgJsonStr) {
        KGLog.i("[sdk-log-shareSdk]", "[sendMessageToSdk|from-unity]==> ", msgJsonStr);
        KGShareSDK.getInstance().sendMessageToSdk(msgJsonStr);
    }

    public static void cleanKGShareSDKWindow() {
        KGWindowManager.closeWindowsByGroup(KGShareSDK.WINDOW_GROUP_ID);
    }
    
    public static OnShareSDKCallback obtainShareSDKCallback() {
        return jsonData -> {
            String jsonStr = jsonData.toString();
            KGLog.i("[sdk-log-shareSdk]", "[to-unity]==> " + jsonStr);
            UnityPlayer.UnitySendMessage(gameObject, "nativeShareSDKCallback", jsonStr);
        };
    }
}
