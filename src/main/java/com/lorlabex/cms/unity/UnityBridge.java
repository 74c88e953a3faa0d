/*
 * Static entry points that Unity calls to drive the CMS SDK: configuration and messages go to
 * KGCMS with the current activity, and SDK callbacks return as JSON strings through
 * UnitySendMessage to the object named by setGameObject. The name is read each time a callback is
 * sent, so setGameObject should run before any callback fires.
 */
package com.lorlabex.cms.unity;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.OnCMSCallback;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.ThreadUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityBridge {

    /**
     * Name of the Unity object receiving callbacks; null until setGameObject is called.
     */
    private static String gameObject;

    public static void setGameObject(String gameObject) {
        UnityBridge.gameObject = gameObject;
    }

    public static void initWithConfig(String json) {
        KGLog.i("[sdk-log-cms]", "[initWithConfig|from-unity]==> ", json);
        KGCMS.getInstance().initWithConfig(KGTools.getActivity(), json, new OnCMSCallback() {
            @Override
            public void onCMSCallback(JSONObject jobj) {
                String nativeStr = jobj.toString();
                KGLog.i("[sdk-log-cms]", "[to-unity]==> " + nativeStr);
                // Unity delivers this string to the method nativeCMSCallback on gameObject.
                UnityPlayer.UnitySendMessage(gameObject, "nativeCMSCallback", nativeStr);
            }
        });
    }

    public static void sendMessageToSdk(String data) {
        KGLog.i("[sdk-log-cms]", "[sendMessageToSdk|from-unity]==> " + data);
        KGCMS.getInstance().sendMessageToCmsSdk(KGTools.getActivity(), JsonUtil.buildJSONObject(data));
    }

    public static void cleanAllCMSWindow() {
        KGLog.i("[sdk-log-cms]", "[cleanAllCMSWindow]");
        // Posted through ThreadUtil to the UI thread so native windows are removed there, whatever
        // thread called in.
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                KGWindowManager.cleanAllNativeWindow();
            }
        });
    }

}
