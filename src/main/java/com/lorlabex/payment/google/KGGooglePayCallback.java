/*
 * Splits Google Play billing results into three methods by step, each carrying its result as JSON.
 */
package com.lorlabex.payment.google;

import org.json.JSONObject;

/**
 * Receives the product list, purchase and consume results of KGGooglePayment.
 */
public interface KGGooglePayCallback {

    void onGetProductList(JSONObject data);

    void onPayResult(JSONObject data);

    void onConsumeResult(JSONObject data);
}
