/*
 * Static entry points for Unity script calls, logging each call and forwarding it to KGCommunity.
 * Results travel back through UnitySendMessage to the game object named by setGameObjectName, on
 * method "nativeKGCommunityCallback". The name is read when each callback fires, so it must be set
 * before callbacks arrive. Message and close calls are posted to the UI thread, while init runs on
 * the caller's thread.
 */
package com.lorlabex.sdk_community.unity;

import androidx.annotation.NonNull;

import com.lorlabex.sdk_community.KGCommunity;
import com.lorlabex.sdk_community.OnKGCommunityCallback;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.ThreadUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class UnityBridge {

    /**
     * Target of every callback; it stays null until setGameObjectName is called.
     */
    private static String GAME_OBJECT;

    public static void setGameObjectName(String gameObjectName) {
        KGLog.i("[sdk-log-community]", "[from-unity|setGameObjectName]==> ", gameObjectName);
        GAME_OBJECT = gameObjectName;
    }

    public static void initWithConfig(String configJsonObject) {
        KGLog.i("[sdk-log-community]", "[from-unity|initWithConfig]==> ", configJsonObject);
        // Unlike the other entry points, this is called directly on Unity's calling thread, not
        // posted to the UI thread.
        KGCommunity.Instance().initWithConfig(configJsonObject, new OnKGCommunityCallback() {
            @Override
            public void onCallback(@NonNull JSONObject msg) {
                String msgString = msg.toString();
                KGLog.i("[sdk-log-community]", "[to-unity|onCallback]==> msg: ", msgString);
                // The whole JSON callback is sent as one string.
                UnityPlayer.UnitySendMessage(GAME_OBJECT, "nativeKGCommunityCallback", msgString);
            }
        });
    }

    public static void sendMessageToSdk(String messageJsonObject) {
        KGLog.i("[sdk-log-community]", "[from-unity|sendMessageToSdk]==> ", messageJsonObject);
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                KGCommunity.Instance().sendMessageToSdk(messageJsonObject);
            }
        });

    }

    public static void cleanAllCommunityWindow() {
        KGLog.i("[sdk-log-community]", "[from-unity|cleanAllCommunityWindow]");
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                // Closes every window tagged with the community group id, including the
                // load-failed hint.
                KGWindowManager.closeWindowsByGroup(KGCommunity.GROUP_VIEW_ID);
            }
        });
    }

}
