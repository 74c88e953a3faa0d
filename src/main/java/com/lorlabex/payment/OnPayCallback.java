/*
 * Passes each payment result to the game as one JSON object.
 */
package com.lorlabex.payment;

import org.json.JSONObject;

/**
 * Receives every result of KGPay and its channels.
 */
public interface OnPayCallback {

    void onPayCallback(JSONObject data);
}
