/*
 * Maps pay-type names to class names, creates each implementation by reflection on first request,
 * and caches it by type so later lookups share one object. Unknown types, or classes that fail to
 * load, get a logging-only EmptyPayment, which is cached too. reset empties the cache, and
 * getAllPayImpl exposes it for broadcasting.
 */
package com.lorlabex.payment;

import android.app.Activity;
import android.text.TextUtils;

import com.lorlabex.tools.KGLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class KGPaymentFactory {

    /**
     * Several names map to one class, but instances are cached per name, so web_pay and webpay
     * each get their own object.
     */
    private final Map<String, String> sPayType = new HashMap<>();
    private Map<String, BasePayment> mPayMap;

    KGPaymentFactory() {
        sPayType.put("web_pay", "com.lorlabex.payment.webpay.KGWebPayImpl");
        sPayType.put("webpay", "com.lorlabex.payment.webpay.KGWebPayImpl");
        sPayType.put("web_pay_vn", "com.lorlabex.payment.webpay.KGWebPayImpl");
        sPayType.put(KGPay.TYPE_RAZER, "com.lorlabex.payment.razer.KGPayRazer");
        sPayType.put("mycard", "com.lorlabex.payment.mycard.KGMyCardPayImpl");

        mPayMap = new HashMap<>();
    }

    BasePayment getPayImpl(String payType) {
        KGLog.d(KGPay._TAG, "[KGPayImpl | getPayImpl] ==> get pay impl type: " + payType);
        String className = sPayType.get(payType);
        BasePayment pay = mPayMap.get(payType);
        // Reflection runs only on a cache miss and needs a public no-argument constructor; a
        // failed load is printed and falls through to the placeholder.
        if (pay == null && !TextUtils.isEmpty(className)) {
            try {
                pay = (BasePayment) Class.forName(className).newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (pay == null) {
            pay = new EmptyPayment(payType);
        }
        // Placeholders are cached too, so a missing class is not looked up again until reset.
        mPayMap.put(payType, pay);
        return pay;
    }

    void reset() {
        if (mPayMap != null) {
            mPayMap.clear();
        }
    }

    Map<String, BasePayment> getAllPayImpl(){
        // Returns the live map, not a copy, so later lookups show up in it.
        Map<String, BasePayment> all = mPayMap;
        if (all == null){
            all = new HashMap<>();
            mPayMap = all;
        }
        return all;
    }

    /**
     * Stands in for an unresolved type; every call only logs, and KGPay detects it with
     * instanceof.
     */
    static class EmptyPayment extends BasePayment {

        private EmptyPayment(String payType) {
            super(payType);
            KGLog.e(KGPay._TAG, "[EmptyPayment]未找到相应支付渠道==> " + payType);
        }

        @Override
        public void pay(Activity activity, String onceOrderJsonStr, String extOrderJsonStr) {
            KGLog.e(KGPay._TAG, "[EmptyPayment|pay]未找到相应支付渠==> " + mPayType);
        }

        @Override
        public void sendMessageToPayment(JSONObject messageObject) {
            KGLog.e("[sdk-log]", "[EmptyPayment|sendMessageToPayment]未找到相应支付渠道==> " + mPayType);
        }
    }
}
