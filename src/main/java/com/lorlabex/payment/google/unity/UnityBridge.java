/*
 * Receives calls from Unity, logs each one and hands it to the KGGooglePayment singleton on the UI
 * thread. Results go back to Unity as JSON strings through UnitySendMessage, sent to the game
 * object named by setGameObject. paymentInit gives initProductList one callback. Its three methods
 * send product-list, pay and consume results to three named Unity methods. Callbacks read the
 * stored name only when they fire, so setGameObject must have run before the first result arrives.
 */
package com.lorlabex.payment.google.unity;

import com.lorlabex.payment.google.KGGooglePayCallback;
import com.lorlabex.payment.google.KGGooglePayment;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UnityBridge {

    /**
     * Null until setGameObject runs. It is read each time a result is sent, so calling
     * setGameObject again sends later results to the new object.
     */
    private static String GAME_OBJECT_NAME;

    public static void setGameObject(String gameObject) {

        KGLog.i("[sdk-log-gp-pay]", "[from-unity|setGameObject]==> gameObject: ", gameObject);

        GAME_OBJECT_NAME = gameObject;
    }

    public static void paymentInit(String itemIdsJsonString) {

        KGLog.i("[sdk-log-gp-pay]", "[from-unity|paymentInit]==> itemIdsJsonString: ", itemIdsJsonString);

        // The work is posted through ThreadUtil.runOnUI, so paymentInit can return before
        // initProductList has run.
        ThreadUtil.runOnUI(() ->
                KGGooglePayment.Instance()
                        .initProductList(itemIdsJsonString, new KGGooglePayCallback() {

                            // Each callback turns the JSON object into a string and sends it to a
                            // receiver method with a fixed name on the Unity side. That method
                            // name must exist on the game object for the message to be handled.
                            @Override
                            public void onGetProductList(JSONObject data) {

                                String dataJson = data.toString();

                                KGLog.i("[sdk-log-gp-pay]", "[to-unity|onGetProductList]==> ", dataJson);

                                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "nativeInitFinishCallback", dataJson);
                            }

                            @Override
                            public void onPayResult(JSONObject data) {

                                String dataJson = data.toString();

                                KGLog.i("[sdk-log-gp-pay]", "[to-unity|onPayResult]==> ", dataJson);

                                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "nativePayFinishCallback", dataJson);
                            }

                            @Override
                            public void onConsumeResult(JSONObject data) {

                                String dataJson = data.toString();

                                KGLog.i("[sdk-log-gp-pay]", "[to-unity|onConsumeResult]==> ", dataJson);

                                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "nativeConsumeFinishCallback", dataJson);
                            }
                        })
        );
    }

    /**
     * The developerPayload is passed through unchanged. Only the callback registered in
     * paymentInit can report back from here.
     */
    public static void pay(String productId, String developerPayload) {

        KGLog.i_F("[sdk-log-gp-pay]", "[from-unity|pay]==> productId:{0}, developerPayload:{1}", productId, developerPayload);

        ThreadUtil.runOnUI(() -> KGGooglePayment.Instance().pay(productId, developerPayload));
    }

    public static void consumePurchase(String purchaseJsonString) {

        KGLog.i("[sdk-log-gp-pay]", "[from-unity|consumePurchase]==> ", purchaseJsonString);

        // The purchase arrives as raw JSON text and is forwarded unparsed, so the payment class
        // does the parsing.
        ThreadUtil.runOnUI(() -> KGGooglePayment.Instance().consumePurchase(purchaseJsonString));
    }

}
