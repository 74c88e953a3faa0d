/*
 * Static entry points called from Unity. Every call except setGameObjectName and initFPAccount is
 * posted to the UI thread before reaching the KGUserCenterHelper singleton. initFPAccount
 * registers a callback that routes each result kind to a fixed Unity method name through
 * sendToUnity. sendToUnity delivers the JSON string to the object named by setGameObjectName, so
 * that name should be set before results arrive. initFPAccount must precede the other calls, or
 * their results are dropped.
 */
package com.lorlabex.obterex.usercenter.unity;

import com.lorlabex.obterex.usercenter.KGUserCenterCallback;
import com.lorlabex.obterex.usercenter.KGUserCenterHelper;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.unity3d.player.UnityPlayer;

public class UnityBridge {

    /**
     * Name of the Unity object that receives every result. It is shared by all callbacks and set
     * only by setGameObjectName.
     */
    private static String gameObject;

    public static void setGameObjectName(String gameObject) {
        KGLog.i(KGUserCenterHelper.TAG, "[setGameObject|from-unity]==> gameObject: ", gameObject);
        UnityBridge.gameObject = gameObject;
    }

    public static void initFPAccount(String configJsonStr) {
        // the config carries the app secret and api key, so it is not logged
        KGLog.i(KGUserCenterHelper.TAG, "[initFPAccount|from-unity]");
        // Unlike the other calls, initialisation runs on the caller's thread rather than being
        // posted to the UI thread.
        KGUserCenterHelper.get().initFPAccount(configJsonStr, new KGUserCenterCallback() {
            @Override
            public void onInitResult(String initResult) {
                // BI events also arrive through onInitResult, so nativeFPInitAccountCallback
                // receives both the init result and those events.
                sendToUnity("nativeFPInitAccountCallback", initResult);
            }

            @Override
            public void onBindResult(String bindResult) {
                sendToUnity("nativeFPBindAccountCallback", bindResult);
            }

            @Override
            public void onSwitchResult(String switchResult) {
                sendToUnity("nativeFPSwitchAccountCallback", switchResult);
            }

            @Override
            public void onVerifyResult(String verifyResult) {
                sendToUnity("nativeFPVerifyAccountCallback", verifyResult);
            }

            @Override
            public void onAuthResult(String authResult) {
                sendToUnity("nativeFPAccountAuthCallback", authResult);
            }
        });
    }


    public static void auth() {
        KGLog.i(KGUserCenterHelper.TAG, "[auth|from-unity]==> auth");
        // Returns at once. The login runs later on the UI thread, and only a success comes back,
        // through nativeFPAccountAuthCallback.
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                KGUserCenterHelper.get().auth();
            }
        });
    }

    public static void bindAccount(final String nikeName, final String avatar) {
        KGLog.i(KGUserCenterHelper.TAG, "[bind|from-unity]==> nikeName= " + nikeName + "\tavatar=" + avatar);
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                // The final parameters are captured by the Runnable, so the values in effect at
                // call time are the ones used.
                KGUserCenterHelper.get().bind(nikeName, avatar);
            }
        });

    }

    public static void switchAccount() {
        KGLog.i(KGUserCenterHelper.TAG, "[switchAccount|from-unity]");
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                KGUserCenterHelper.get().switchAccount();
            }
        });
    }

    public static void openUserCenter(final String fpUid, final String fpid) {
        KGLog.i(KGUserCenterHelper.TAG, "[openUserCenter|from-unity] fpUid =" + fpUid + "\tfpid" + fpid);
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                KGUserCenterHelper.get().openUserCenter(fpUid, fpid);
            }
        });

    }

    public static void verifyAccount(final String  fpUid) {
        KGLog.i(KGUserCenterHelper.TAG, "[verifyAccount|from-unity] fpUid =" + fpUid);
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                KGUserCenterHelper.get().verifyAccount(fpUid);
            }
        });

    }

    public static void cleanAllAccountUI() {
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                KGUserCenterHelper.get().cleanAllAccountUI();
            }
        });
    }

    public static void sendToUnity(String method, String paramJson) {
        // the payload may carry a session token, so only the method is logged
        KGLog.i(KGUserCenterHelper.TAG, "[sendToUnity|to-unity] method" + method);
        // Delivers the message to whichever object name setGameObjectName stored most recently.
        UnityPlayer.UnitySendMessage(gameObject, method, paramJson);
    }
}
