/*
 * Forwards Unity calls to the KGPay singleton, supplying the current activity from KGTools where
 * KGPay needs one. initWithConfig registers one OnPayCallback, and every result it receives goes
 * to nativeSoutheastAsiaCallback on the stored game object. These calls run on the caller's
 * thread.
 */
package com.lorlabex.payment.unity;

import com.lorlabex.payment.KGPay;
import com.lorlabex.payment.OnPayCallback;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityBridge {

    /**
     * Read when each pay callback fires, not when initWithConfig runs.
     */
    private static String gameObject;

    public static void setGameObject(String gameObjectName) {
        UnityBridge.gameObject = gameObjectName;
    }

    public static void initWithConfig(String configJsonStr) {
        KGPay.getInstance().initWithConfig(KGTools.getActivity(), configJsonStr, new OnPayCallback() {
            @Override
            public void onPayCallback(JSONObject data) {
                String jsonStr = data.toString();
                KGLog.i("[sdk-log-Pay]", "[UnityBridge|to unity]==> " + jsonStr);
                UnityPlayer.UnitySendMessage(gameObject, "nativeSoutheastAsiaCallback", jsonStr);
            }
        });
    }

    public static void pay(String type, String payInfoJsonStr, String throughCargo) {
        KGLog.i("[sdk-log-Pay]", "[UnityBridge|pay|from unity]==> [type=" + type + " & info=" + payInfoJsonStr + " & throughCargo=" + throughCargo + "]");
        // The type, payment info JSON and throughCargo go to KGPay as plain strings.
        KGPay.getInstance().pay(KGTools.getActivity(), type, payInfoJsonStr, throughCargo);
    }

    public static void sendMessageToPayment(String jsonObjectString) {
        KGLog.i("[sdk-log-Pay]", "[UnityBridge|sendMessageToPayment|from unity]==> " + jsonObjectString);
        // The text is parsed with JsonUtil.buildJSONObject before KGPay receives it.
        KGPay.getInstance().sendMessageToPayment(JsonUtil.buildJSONObject(jsonObjectString));
    }

    public static void cleanAllKGPaymentWindow() {
        // Closes only the windows registered under KGPay's class name as their group.
        KGWindowManager.closeWindowsByGroup(KGPay.class.getName());
    }

}
