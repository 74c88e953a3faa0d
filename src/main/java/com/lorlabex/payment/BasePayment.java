/*
 * Common base for payment channels: each stores its channel name, may take setup through init, and
 * must handle pay requests and broadcast messages.
 */
package com.lorlabex.payment;

import android.app.Activity;

import org.json.JSONObject;

public abstract  class BasePayment {

    protected final String mPayType;

    public BasePayment(String payType){
        mPayType = payType;
    }

    protected void init(Activity activity, JSONObject config){}

    public abstract void pay(Activity activity, String onceOrderJsonStr, String extOrderJsonStr);

    public abstract void sendMessageToPayment(JSONObject messageObject);
}
