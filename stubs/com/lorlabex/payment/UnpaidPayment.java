// Stand-in for the channel payments that KGPaymentFactory creates by name and that are not in this
// tree (web pay, Razer Gold, MyCard): a billing service where the player leaves every order
// unpaid. Each pay answers so through KGPay's callback, with the order it was given; each message
// sent to the channel is kept in its class's list.
package com.lorlabex.payment;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public abstract class UnpaidPayment extends BasePayment {

    private final List<JSONObject> messages;

    protected UnpaidPayment(String payType, List<JSONObject> messages) {
        super(payType);
        this.messages = messages;
    }

    private JSONObject config = new JSONObject();

    @Override
    protected void init(Activity activity, JSONObject config) {
        this.config = config;
    }

    @Override
    public void pay(Activity activity, String onceOrderJsonStr, String extOrderJsonStr) {
        OnPayCallback callback = KGPay.getInstance().getCallback();
        if (callback == null) {
            return;
        }
        String channel = config.optString("payChannel", mPayType);
        JSONObject answer = new JSONObject();
        try {
            answer.put("code", -1)
                    .put("message", channel + ": the order was not paid")
                    .put("payChannel", channel)
                    .put("gameUid", config.optString("gameUid"))
                    .put("order", onceOrderJsonStr)
                    .put("throughCargo", extOrderJsonStr);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.onPayCallback(answer);
    }

    @Override
    public void sendMessageToPayment(JSONObject messageObject) {
        synchronized (messages) {
            messages.add(messageObject);
        }
    }
}
