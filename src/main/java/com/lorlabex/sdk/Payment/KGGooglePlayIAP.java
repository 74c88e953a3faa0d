/*
 * Forwards in-app purchase calls to KGGooglePayment and turns its JSON results into strings for a
 * KGSDK.PaymentHandler. googlePlayIAPInit registers one callback that routes product-list, pay and
 * consume results to the handler's initFinish, payFinish and consumePuchaseFinish. pay and
 * consumePurchase only pass their arguments on, so their results can only come back through the
 * callback registered at init.
 */
package com.lorlabex.sdk.Payment;

import com.lorlabex.payment.google.KGGooglePayCallback;
import com.lorlabex.payment.google.KGGooglePayment;
import com.lorlabex.sdk.KGSDK;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Eagerly created singleton. Its calls go to KGGooglePayment, whose results reach the
 * PaymentHandler passed to googlePlayIAPInit.
 */
public class KGGooglePlayIAP {
    public static final String TAG = "sdk-log-google";
    /**
     * Created when the class loads, so getInstance needs no null check.
     */
    private static KGGooglePlayIAP INSTANCE = new KGGooglePlayIAP();

    public static KGGooglePlayIAP getInstance() {
        return INSTANCE;
    }

    public void googlePlayIAPInit(JSONArray itemIds, KGSDK.PaymentHandler paymentHandler) {
        KGGooglePayment.Instance().initProductList(itemIds.toString(), new KGGooglePayCallback() {
            @Override
            public void onGetProductList(JSONObject data) {
                paymentHandler.initFinish(data.toString());
            }

            @Override
            public void onPayResult(JSONObject data) {
                paymentHandler.payFinish(data.toString());
            }

            @Override
            public void onConsumeResult(JSONObject data) {
                paymentHandler.consumePuchaseFinish(data.toString());
            }
        });
    }

    public void pay(String itemId, String orderId) {
        KGGooglePayment.Instance().pay(itemId, orderId);
    }

    public void consumePurchase(JSONObject purchaseData) {
        KGGooglePayment.Instance().consumePurchase(purchaseData.toString());
    }

}
