package com.lorlabex.sdk.Payment;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Eagerly created singleton. In this class every method only logs an error, so a PaymentHandler
 * passed in is never called.
 */
public class KGGooglePlayIAP {
    public static final String TAG = "sdk-log-google";
    private static KGGooglePlayIAP INSTANCE = new KGGooglePlayIAP();

    public static KGGooglePlayIAP getInstance() {
        return INSTANCE;
    }

    public void googlePlayIAPInit(JSONArray itemIds, KGSDK.PaymentHandler paymentHandler) {
        KGLog.e(TAG, "no google pay");
    }

    public void pay(String itemId, String orderId) {
        KGLog.e(TAG, "no google pay");
    }

    public void consumePurchase(JSONObject purchaseData) {
        KGLog.e(TAG, "no google pay");
    }

}
