/*
 * Static entry points called from Unity C# that forward to `PopupUniversalSDK`. `init` parses the
 * config on the caller's thread and registers a callback. That callback turns each SDK message
 * into a JSON string and sends it to the `FPSDKPopupUniversalCallback` method of the GameObject
 * set through `setGameObject`. `showEvent` and `closeAll` post their SDK calls through
 * `ThreadUtil.runOnUI`.
 */
package com.obterex.bridge;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.popupuniversal.PopupUniversalSDK;
import com.obterex.popupuniversal.interfaces.OnFPPopupUniversalCallback;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * C#调用
 */
public class FPPopupUniversalBridge {
    /**
     * Read each time a message is sent, not captured by `init`, so a later `setGameObject`
     * redirects the callbacks that follow.
     */
    private static String sGameObjectName;

    /**
     * 设置 Unity GameObjectName（广播消息的目标GameObject）
     */
    public static void setGameObject(String gameObjectName) {
        FunLog.i("[FPPopupUniversalBridge|from] gameObjectName: {0}", gameObjectName);
        sGameObjectName = gameObjectName;
    }

    /**
     * {@link OnFPPopupUniversalCallback}
     */
    public static void init(String configJson) {
        FunLog.i("[FPPopupUniversalBridge|from] init: {0}", configJson);
        JSONObject configJObject = FunJson.toJObject(configJson);
        // The callback stays with the SDK instance; calling `init` again registers a new one.
        PopupUniversalSDK.getInstance().initConfig(configJObject, new OnFPPopupUniversalCallback() {
            @Override
            public void sendMessage(JSONObject jsonObject) {
                String msg = jsonObject.toString();
                FunLog.i("[FPPopupUniversalBridge|to] msg: {0}", msg);
                UnityPlayer.UnitySendMessage(sGameObjectName, "FPSDKPopupUniversalCallback", msg);
            }
        });
    }

    /**
     * {@link PopupUniversalSDK#showEvent(JSONObject)}
     */
    public static void showEvent(String paramsJson) {
        FunLog.i("[FPNoticeUniversalBridge|from] isShow: {0}", paramsJson);
        ThreadUtil.runOnUI(() -> {
            // The params string is parsed inside the UI task, not on the calling thread.
            JSONObject paramsJObject = FunJson.toJObject(paramsJson);
            PopupUniversalSDK.getInstance().showEvent(paramsJObject);
        });
    }

    /**
     * {@link PopupUniversalSDK#closeAll()}
     */
    public static void closeAll() {
        FunLog.i("[FPNoticeUniversalBridge|from] close");
        ThreadUtil.runOnUI(() -> PopupUniversalSDK.getInstance().closeAll());
    }
}
