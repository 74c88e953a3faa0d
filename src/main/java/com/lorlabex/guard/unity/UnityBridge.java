/*
 * Static entry points that the Unity side calls to reach the native guard SDK. Results from
 * KGGuard come back through UnityPlayer.UnitySendMessage to the method nativeKGGuardCallback on
 * the object stored by setGameObjectName, with the callback JSON sent as a string. That name is
 * read each time a callback fires, not when initWithConfig registers the callback, so it should be
 * set before results can arrive.
 */
package com.lorlabex.guard.unity;

import com.lorlabex.guard.KGGuard;
import com.lorlabex.guard.OnGuardCallback;
import com.lorlabex.tools.KGLog;
import com.netease.nis.captcha.Captcha;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * unity向原生的一些接口,由unity工程进行调用
 */
public final class UnityBridge {

    // GAME_OBJECT_NAME 将用于回调
    private static String GAME_OBJECT_NAME;

    public static void setGameObjectName(String gameObjectName) {
        GAME_OBJECT_NAME = gameObjectName;
    }

    public static void initWithConfig(String configJsonObject) {
        KGLog.i("[sdk-log-guard]", "[initWithConfig|from-unity]==> ", configJsonObject);

        KGGuard.Instance().initWithConfig(configJsonObject, new OnGuardCallback() {
            @Override
            public void onCallback(JSONObject data) {
                String msg = data.toString();
                KGLog.i("[sdk-log-guard]", "[to-unity]==> ", msg);
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "nativeKGGuardCallback", msg);
            }
        });
    }

    public static void sendMessageToSdk(String jsonMessage) {
        KGLog.i("[sdk-log-guard]", "[sendMessageToSdk|from-unity]==> ", jsonMessage);
        KGGuard.Instance().sendMessageToSdk(jsonMessage);
    }

    public static void cleanAllNativeWindow() {
        Captcha.getInstance().destroy();
    }
}
