/*
 * Unity-facing wrapper around `FPShareSDK`. `init` registers a callback that sends each result as
 * a JSON string to `FPSDKShareCallback` on the GameObject named through `setGameObject`.
 * `shareToSocial` posts an image share to the UI thread.
 */
package com.obterex.bridge;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.fpsharesdk.FPShareSDK;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * C#调用
 */
public class FPShareBridge {
    /**
     * Read when each callback fires, so it only needs to be set before results arrive.
     */
    private static String sGameObjectName;

    /**
     * 设置 Unity GameObjectName（广播消息的目标GameObject）
     */
    public static void setGameObject(String gameObjectName) {
        FunLog.i("[FPShareBridge|from] gameObjectName: {0}", gameObjectName);
        sGameObjectName = gameObjectName;
    }

    /**
     * 初始化，回调消息转发给 Unity
     */
    public static void init(String configJson) {
        FunLog.i("[FPShareBridge|from] init: {0}", configJson);
        FPShareSDK.Instance().init(FunJson.toJObject(configJson), jsonData -> {
            String msg = jsonData.toString();
            FunLog.i("[FPShareBridge|to] msg: {0}", msg);
            UnityPlayer.UnitySendMessage(sGameObjectName, "FPSDKShareCallback", msg);
        });
    }

    /**
     * {@link FPShareSDK#shareImage(JSONObject)}
     */
    public static void shareToSocial(String paramsJson) {
        FunLog.i("[FPShareBridge|from] shareToSocial: {0}", paramsJson);
        // Both the parsing and the `shareImage` call run inside the task posted through
        // `ThreadUtil.runOnUI`.
        ThreadUtil.runOnUI(() -> FPShareSDK.Instance().shareImage(FunJson.toJObject(paramsJson)));
    }
}
