/*
 * Single shared front end that routes payment work to channel objects built by KGPaymentFactory.
 * initWithConfig must come first: it parses the config, copies the shared user fields into each
 * payChannelInfo entry, creates and inits each channel, then marks itself initialized and resends
 * queued messages. sendMessageToPayment broadcasts to every cached channel, or queues the message
 * while not initialized, and pay hands an order to the channel for its type. Init failures and
 * unknown types reach the callback as JSON with a code and a message.
 */
package com.lorlabex.payment;

import android.app.Activity;
import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KGPay {

    public static final String TYPE_RAZER = "razer";

    public static final String _TAG = "[sdk-log-Pay]";
    private static final String SDK_VERSION = "1.1.0";
    /**
     * Codes sent in the callback JSON's code field: init failures send 1001 and unknown pay types
     * send 1002.
     */
    public static final int INIT_FAILED = 1001;
    public static final int NOT_SUPPORT_PAY_TYPE = 1002;
    public static final int PARSE_CONFIG_FAILED = 1003;

    /**
     * Set to false at the start of each initWithConfig and to true only after every channel has
     * been set up; while false, messages are queued instead of sent.
     */
    private boolean initialized;
    private OnPayCallback mCallback;
    private KGPaymentFactory mPayFactory = new KGPaymentFactory();

    /**
     * Messages sent before init, in send order; null when none are queued, so a non-null list
     * always holds at least one entry.
     */
    private List<JSONObject> mMsgDelayed;
    private static KGPay INSTANCE;

    private KGPay() {
        KGLog.i(_TAG, "[KGPay] ==> sdk_version="+SDK_VERSION+" & build_code=dev/MyCard:e6d8207300ea72f6f1b41410bcc04d43a94f790a");
    }

    /**
     * Created lazily on the first call and shared afterwards.
     */
    public static KGPay getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new KGPay();
        }
        return INSTANCE;
    }

    public void initWithConfig(Activity activity, String initConfigStr,
                               OnPayCallback callback){
        KGLog.i(_TAG, "[KGPay | initWithConfig] ==> configJsonStr: " + initConfigStr);
        initialized = false;
        mCallback = callback;
        // Clears cached channels so a re-init builds them from the new config.
        mPayFactory.reset();
        if (!TextUtils.isEmpty(initConfigStr)) {
            try {
                JSONObject config = new JSONObject(initConfigStr);
                // getJSONObject and getString throw JSONException when a key is missing, so
                // userInfo with gameId, paymentId, gameUid, fpid and lang is required; the opt
                // fields fall back to an empty string and screenOffset to 0.
                JSONObject userInfo = config.getJSONObject("userInfo");
                String gameId = userInfo.getString("gameId");
                String appServId = userInfo.getString("paymentId");
                String gameUid = userInfo.getString("gameUid");
                String fpid = userInfo.getString("fpid");
                String lang = userInfo.getString("lang");
                String appotaCheckIdSecretKey = userInfo.optString("appotaCheckIdSecretKey");
                String appotaGameId = userInfo.optString("appotaGameId");
                String pkgChannel = userInfo.optString("pkgChannel");
                KGTools.init(activity);
                KGTools.setLang(lang);

                int screenOffset = config.optInt("screenOffset");
                JSONArray channelInfo = config.optJSONArray("payChannelInfo");
                if (channelInfo != null) {
                    for (int i = 0; i < channelInfo.length(); i++) {
                        // Each entry is changed in place to carry the shared fields, with
                        // paymentId stored as appServId, so {"payChannel":"webpay"} reaches init
                        // with gameId, appServId, gameUid and the rest added.
                        JSONObject channelConfig = channelInfo.getJSONObject(i);
                        channelConfig.put("gameId", gameId);
                        channelConfig.put("appServId", appServId);
                        channelConfig.put("gameUid", gameUid);
                        channelConfig.put("fpid", fpid);
                        channelConfig.put("lang", lang);
                        channelConfig.put("appotaCheckIdSecretKey", appotaCheckIdSecretKey);
                        channelConfig.put("appotaGameId", appotaGameId);
                        channelConfig.put("pkgChannel", pkgChannel);
                        channelConfig.put("screenOffset", screenOffset);
                        String payChannel = channelConfig.getString("payChannel");
                        // A repeated payChannel gets the cached instance, so init runs on it again
                        // with the later entry; an unknown name gets an EmptyPayment whose init
                        // does nothing.
                        BasePayment payment = mPayFactory.getPayImpl(payChannel);
                        payment.init(activity, channelConfig);
                    }
                }
                // If an entry throws midway, channels set up before it stay cached while
                // initialized stays false.
                initialized = true;
                KGLog.i(_TAG, "[KGPay|initWithConfig]==> KGPayment init succeed");
                //补发初始化前缓存的消息
                if (mMsgDelayed != null){
                    KGLog.i(_TAG, "[KGPay|initWithConfig]==> task count: " + mMsgDelayed.size());

                    // Drains the cache from the front, so cached messages are re-sent in the order sent.
                    final JSONObject delayCache = mMsgDelayed.remove(0);
                    JSONObject jsonCache = delayCache;

                    // With [a, b, c] queued, a is taken before the loop and sent, then b and c,
                    // and the loop ends once the list is empty; since initialized is already true,
                    // each message is delivered rather than queued again.
                    while (jsonCache != null){
                        sendMessageToPayment(jsonCache);
                        if (mMsgDelayed.isEmpty()){
                            break;
                        }
                        jsonCache = mMsgDelayed.remove(0);
                    }
                    mMsgDelayed = null;
                }

            } catch (JSONException e) {
                KGLog.w(_TAG, "[KGPay | initWithConfig] ==> parse config failed", e);
                initialized = false;
                if (mCallback != null) {
                    JSONObject json = JsonUtil.put("code", INIT_FAILED);
                    JsonUtil.put(json, "message", "init failed: config is empty");
                    callback.onPayCallback(json);
                }
            }
        } else {
            KGLog.w(_TAG, "[KGPay | initWithConfig] ==> load init config is empty");
            initialized = false;
            if (callback != null) {
                JSONObject json = JsonUtil.put("code", INIT_FAILED);
                JsonUtil.put(json, "message", "init failed: config is empty");
                callback.onPayCallback(json);
            }
        }
    }

    public void pay(Activity activity, String payType, String onceOrderJsonStr,
                    String extOrderJsonStr) {
        // An unknown type comes back as a cached EmptyPayment and is answered with code 1002
        // through the callback instead of a pay call.
        BasePayment pay = mPayFactory.getPayImpl(payType);
        if (pay == null || pay instanceof KGPaymentFactory.EmptyPayment) {
            KGLog.w(_TAG, "[KGPay|pay]==> not support pay type: " + payType);
            if (mCallback != null) {
                JSONObject json = JsonUtil.put("code", NOT_SUPPORT_PAY_TYPE);
                JsonUtil.put(json, "message", "not support pay type");
                mCallback.onPayCallback(json);
            }
        } else {
            pay.pay(activity, onceOrderJsonStr, extOrderJsonStr);
        }
    }

    /**
     * 发送信息给所有的支付渠道
     */
    public void sendMessageToPayment(JSONObject messageObject){
        if (initialized) {
            // Goes to every instance the factory holds, including EmptyPayment placeholders and
            // types first created by pay, and the same object is passed to each.
            Collection<BasePayment> basePaymentCollection = mPayFactory.getAllPayImpl().values();
            for (BasePayment basePayment: basePaymentCollection){
                basePayment.sendMessageToPayment(messageObject);
            }
        } else {

            if (mMsgDelayed == null){
                mMsgDelayed = new ArrayList<>();
            }
            mMsgDelayed.add(messageObject);

            KGLog.i(_TAG, "[KGPay|sendMessageToPayment]==> not initialized, task run delay");
        }
    }

    public OnPayCallback getCallback() {
        return mCallback;
    }

}
