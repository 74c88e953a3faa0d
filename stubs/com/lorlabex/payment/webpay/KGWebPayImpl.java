// Stand-in for the web checkout (web_pay, webpay, web_pay_vn) payment channel (KGWebPayImpl,
// created by name by KGPaymentFactory; not in this tree): a billing service where the player leaves
// every order unpaid. Each pay answers so through KGPay's callback, with the order it was given;
// each message sent to the channel is kept.
package com.lorlabex.payment.webpay;

import android.app.Activity;

import com.lorlabex.payment.BasePayment;
import com.lorlabex.payment.KGPay;
import com.lorlabex.payment.OnPayCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KGWebPayImpl extends BasePayment {

    /** Every message that a channel of this class was sent, oldest first. */
    public static final List<JSONObject> MESSAGES = new ArrayList<>();

    private JSONObject config = new JSONObject();

    public KGWebPayImpl() {
        super("web_pay");
    }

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
        synchronized (MESSAGES) {
            MESSAGES.add(messageObject);
        }
    }
}
