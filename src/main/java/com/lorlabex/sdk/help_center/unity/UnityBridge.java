/*
 * Relays calls from a Unity game into the help-center module and sends its results back to Unity.
 * The game object name stored here is the address for every later callback, so the game should set
 * it before results arrive.
 */
package com.lorlabex.sdk.help_center.unity;

import com.lorlabex.sdk.help_center.KGHelpCenter;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.ThreadUtil;
import com.unity3d.player.UnityPlayer;

public final class UnityBridge {

    // unity gameObject name
    private static String GAME_OBJECT = null;

    /**
     * unity game object name
     *
     * @param objectName gameObject 的名称
     */
    @SuppressWarnings("unused")
    public static void setGameObjectName(String objectName) {
        KGLog.i("[sdk-log-help]", "[from-unity|setGameObjectName]==> ", objectName);
        GAME_OBJECT = objectName;
    }

    /**
     * 初始化客服中心模块的数据
     *
     * @param initConfigJson 配置 json
     */
    public static void initWithConfig(String initConfigJson) {
        KGLog.i("[sdk-log-help]", "[from-unity|initWithConfig]==> ", initConfigJson);
        // Each result object is turned into a string and delivered to the Unity method
        // nativeHelpCenterCallback on the stored game object.
        KGHelpCenter.Instance().initWithConfig(initConfigJson, data -> {
            String str = data.toString();
            KGLog.i("[sdk-log-help]", "[to-unity|onCallback]==> msg: ", str);
            UnityPlayer.UnitySendMessage(GAME_OBJECT, "nativeHelpCenterCallback", str);
        });
    }

    /**
     * 从游戏内传入字符串参数给SDK，实现与SDK的交互
     *
     * @param msgJson 消息 json
     */
    public static void sendMessageToSdk(String msgJson) {
        KGLog.i("[sdk-log-help]", "[from-unity|sendMessageToSdk]==> ", msgJson);
        // Handled on the UI thread rather than the caller's thread, so this method returns before
        // the message has been processed.
        ThreadUtil.runOnUI(() -> KGHelpCenter.Instance().sendMessageToSdk(msgJson));
    }

    /**
     * 关闭所有客服中心界面
     */
    public static void cleanAllHelpCenterWindow() {
        KGWindowManager.closeWindowsByGroup(KGHelpCenter.GROUP_VIEW_ID);
    }

}
