/*
 * Wraps the Play Billing client as one process-wide object that loads product details, starts
 * purchases, consumes them and reports each outcome as a JSON object to one KGGooglePayCallback.
 * initProductList must run first. It stores the callback and fills mSkuDetailMap by querying
 * one-time products, then subscriptions, chained through OnComplete. Only then does it publish the
 * list and replay owned purchases. Each query, purchase and consume call goes through execute,
 * which runs the work at once when isBindSuccess is set and otherwise connects first. Results of
 * launchBillingFlow arrive in onPurchasesUpdated and, like replays from checkOwnedPurchases, pass
 * through handlePurchase to onPayResult.
 */
package com.lorlabex.payment.google;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KGGooglePayment implements PurchasesUpdatedListener {

    static {
        // Runs once when the class is loaded and writes a fixed build identification line under
        // the CI_Version tag.
        Log.d("CI_Version",
                "KG SDK lib:com.lorlabex.payment.google,Version:local-build,commitId:3624b5219815dda164358da01cab9c6da1c6be83,buildTime:2023.07.17-14:07:53");
    }

    public static final String TAG = "[sdk-log-gp-pay]";
    /**
     * Created lazily by Instance, so the constructor, and with it the billing client and the
     * lifecycle hook, runs only once while this reference is held.
     */
    private static KGGooglePayment instance;

    /**
     * Built once with this object as its purchase listener, so every purchase update from the
     * store lands in onPurchasesUpdated.
     */
    private BillingClient mBillingClient;
    /**
     * Maps product id to details and is replaced by an empty map on each initProductList call. pay
     * reads it, so a product missing here fails with 52001.
     */
    private HashMap<String, ProductDetails> mSkuDetailMap;
    /**
     * Set only by initProductList; every product, pay and consume result is delivered through it.
     */
    private KGGooglePayCallback mCallback;
    /**
     * Set after a successful setup callback and cleared on disconnect; execute reads it to decide
     * whether to connect before running work.
     */
    private boolean isBindSuccess;

    /**
     * Continuation that chains the two product-detail queries, so the list is published only after
     * both have finished.
     */
    private interface OnComplete {
        void onComplete();
    }

    private KGGooglePayment() {
        mBillingClient = BillingClient.newBuilder(KGTools.getAppContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Each activity restart runs checkOwnedPurchases again, so purchases that completed while
        // the app was away are reported once it returns.
        KGActivityLifecycle.instance().registerLifecycle(new KGActivityLifecycle.LifecycleCallback() {
            public void onRestarted(Activity activity) {
                KGGooglePayment.this.checkOwnedPurchases();
            }
        });
    }

    /**
     * Synchronized so that two concurrent first calls cannot build two instances, each with its
     * own billing client and listener.
     */
    public synchronized static KGGooglePayment Instance() {
        if (instance == null) {
            instance = new KGGooglePayment();
        }
        return instance;
    }

    /**
     * Stores the callback, splits the ids by type and starts the chained queries. A malformed JSON
     * string is only logged, so in that case no callback fires.
     */
    public void initProductList(String itemIdsJsonString, KGGooglePayCallback googlePayCallback) {
        this.mCallback = googlePayCallback;

        try {
            JSONArray jsonArray = new JSONArray(itemIdsJsonString);
            List<String> inAppList = new ArrayList<>();
            List<String> subList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                String productId = jsonArray.getString(i);
                // Ids containing the text subscription are queried as subscriptions and all others
                // as one-time products. For example, ["coin_100","vip_subscription_month"] gives
                // inAppList [coin_100] and subList [vip_subscription_month].
                if (productId.contains("subscription")) {
                    subList.add(productId);
                } else {
                    inAppList.add(productId);
                }
            }
            // A fresh map is created before the queries start, so details from an earlier call are
            // dropped.
            mSkuDetailMap = new HashMap<>();
            // The SUBS query starts only inside the INAPP completion, so both sets are in the map
            // before callbackSkuDetailData runs. An empty list completes at once without querying.
            querySkuDetails(BillingClient.ProductType.INAPP, inAppList, () -> {
                querySkuDetails(BillingClient.ProductType.SUBS, subList, () -> {
                    callbackSkuDetailData();
                });
            });
        } catch (Exception e) {
            KGLog.e(TAG, "[KGGooglePayment|initProductList] init product list failed", e);
        }
    }

    public void pay(String productId, String developerPayload) {
        execute(() -> {
            ProductDetails skuDetails = mSkuDetailMap.get(productId);
            if (skuDetails != null) {
                KGLog.i(TAG, "[KGGooglePayment|pay]==> sku: ", skuDetails.toString());
                String offerToken = null;
                // For subscriptions the first offer's token is used. One-time products have no
                // offer list, so no token is set for them.
                if (skuDetails.getSubscriptionOfferDetails() != null && !skuDetails.getSubscriptionOfferDetails().isEmpty()) {
                    offerToken = skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                }
                // launchBillingFlow needs a foreground activity, which is taken from KGTools at
                // the time the work runs.
                Activity activity = KGTools.getActivity();
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(skuDetails);
                if (!TextUtils.isEmpty(offerToken)) {
                    paramsBuilder.setOfferToken(offerToken);
                }
                productDetailsParamsList.add(paramsBuilder.build());

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedAccountId(developerPayload)
                        .build();
                mBillingClient.launchBillingFlow(activity, billingFlowParams);
            } else {
                // Fails when a product was not loaded by initProductList or was not returned by
                // the store. It uses the same code as an empty product list.
                mCallback.onPayResult(getFailJson(52001, "[GooglePlay] init productInfo fail\uff01"));
            }
        });
    }

    /**
     * Expects the string form of the object built by toPurchaseJson: its token is consumed and its
     * order_id is echoed back. Only an OK consume result calls onConsumeResult; other response
     * codes produce no callback.
     */
    public void consumePurchase(String purchaseJsonString) {
        execute(() -> {
            // The consume request is built and sent from a worker thread started by ThreadUtil.
            ThreadUtil.start(() -> {
                JSONObject purchaseJson = JsonUtil.buildJSONObject(purchaseJsonString);
                ConsumeParams consumeParam = ConsumeParams.newBuilder().setPurchaseToken(purchaseJson.optString("token")).build();
                mBillingClient.consumeAsync(consumeParam, (billingResult, purchaseToken) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // 消耗成功
                        String orderId = purchaseJson.optString("order_id");
                        JSONObject data = getSuccessJson("order_id", orderId, "GooglePlay: consume purchase success");
                        mCallback.onConsumeResult(data);
                    }
                });
            });
        });
    }

    /**
     * The runnable runs only when setup succeeds. When setup fails, the queued work is dropped and
     * only the response code and debug message are logged.
     */
    private void connect(Runnable runnable) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isBindSuccess = true;
                    if (runnable != null) {
                        runnable.run();
                    }
                    // After each successful connection, transactional in-app messages are offered
                    // on the current activity.
                    showInAppMessages(KGTools.getActivity());
                } else {
                    KGLog.w_F(TAG, "[KGGooglePayment|connect|onBillingSetupFinished] code:{0}, msg:{1}", billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                KGLog.w(TAG, "[KGGooglePayment|connect|onBillingServiceDisconnected]==> billing service disconnected");
                // Clearing the flag makes the next execute call reconnect instead of using a
                // disconnected client.
                isBindSuccess = false;
            }
        });
    }

    // 已连接则直接执行，否则连接成功后执行
    private void execute(Runnable runnable) {
        if (isBindSuccess) {
            runnable.run();
        } else {
            connect(runnable);
        }
    }

    /**
     * Sends one query for all ids of one type and merges the returned details into mSkuDetailMap.
     * The callback runs whether the result is OK or not, so once the store answers, the chain in
     * initProductList keeps going.
     */
    private void querySkuDetails(@BillingClient.ProductType String type, List<String> list, OnComplete callback) {
        KGLog.i(TAG, "[KGGooglePayment|querySkuDetails]==> type: ", type);
        if (list != null && !list.isEmpty()) {
            execute(() -> ThreadUtil.start(() -> {

                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String s : list) {
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(s)
                                    .setProductType(type)
                                    .build());
                }
                QueryProductDetailsParams inAppParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
                mBillingClient.queryProductDetailsAsync(inAppParams,
                        (billingResult, skuDetailList) -> {
                            KGLog.i(TAG, "[KGGooglePayment|querySkuDetails]==> skuDetailList: ", skuDetailList);
                            // A failed or empty response adds nothing, and ids the store does not
                            // return are simply absent from the map.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && skuDetailList != null && !skuDetailList.isEmpty()) {
                                for (ProductDetails productDetails : skuDetailList) {
                                    mSkuDetailMap.put(productDetails.getProductId(), productDetails);
                                }
                            }
                            callback.onComplete();
                        });
            }));
        } else {
            callback.onComplete();
        }
    }

    private void callbackSkuDetailData() {
        // Success needs at least one product from either query. For example, 3 ids requested and 2
        // returned give a 2-element products array, while 0 returned reports 52001.
        if (mSkuDetailMap != null && !mSkuDetailMap.isEmpty()) {
            Collection<ProductDetails> collection = mSkuDetailMap.values();
            JSONArray jsonArray = new JSONArray();
            for (ProductDetails details : collection) {
                jsonArray.put(toProductJson(details));
            }
            KGLog.i(TAG, "[KGGooglePayment|callbackSkuDetailData]==> find sku count: ", jsonArray.length());
            mCallback.onGetProductList(getSuccessJson("products", jsonArray, "GooglePlay: products init success"));
            // Owned purchases are replayed only after the product list has been delivered.
            // checkOwnedPurchases is posted to the UI thread and then moves its query to a worker
            // thread.
            ThreadUtil.runOnUI(this::checkOwnedPurchases);
        } else {
            KGLog.i(TAG, "[KGGooglePayment|callbackSkuDetailData]==> sku is empty");
            mCallback.onGetProductList(getFailJson(52001, "[GooglePlay] IAP Connect Error!"));
        }
    }

    /**
     * Queries one-time products only and sends each owned purchase to handlePurchase. A purchase
     * that has not yet been consumed is reported through onPayResult again on every run until
     * consumePurchase succeeds.
     */
    private void checkOwnedPurchases() {
        execute(() -> ThreadUtil.start(() -> {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            mBillingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchases != null && !purchases.isEmpty()) {
                        for (Purchase purchase : purchases) {
                            KGLog.i(TAG, "[KGGooglePayment|checkOwnedPurchases]==> owned purchase: ", purchase.getProducts());
                            handlePurchase(purchase);
                        }
                    }
                }
            });
        }));
    }

    /**
     * Receives the outcome of launchBillingFlow. An OK result delivers each purchase, and each
     * failure code maps to one error code in onPayResult, with msg carrying the raw response code
     * and debug text.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        String msg = StrUtil.formatStr("code:[{0}], msg:[{1}]",
                billingResult.getResponseCode(), billingResult.getDebugMessage());
        KGLog.i_F(TAG, "[KGGooglePayment|onPurchasesUpdated]==> code:{0}, msg:{1}",
                billingResult.getResponseCode(), billingResult.getDebugMessage());
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase); // 验证发货
                }
                break;
            // These cases have no break and fall through to the shared handler below, so all five
            // report 52006.
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                // 客户端版本问题或者当前设备不支持
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                // 客户端未连接
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                // 服务超时
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                // 错误 3
                mCallback.onPayResult(getFailJson(52006, "GooglePlay: GOOGLE_SERVICE_ERROR \uff5c " + msg));
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // 用户取消支付
                mCallback.onPayResult(getFailJson(52002, "GooglePlay: USER_CANCELED | " + msg));
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                // 商品不可用
                mCallback.onPayResult(getFailJson(52003, "GooglePlay: product unavailable \uff5c " + msg));
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                // 错误 5
                mCallback.onPayResult(getFailJson(52007, "GooglePlay: DEVELOPER ERROR | " + msg));
                break;
            // ITEM_ALREADY_OWNED and ITEM_NOT_OWNED share one handler and report 52004 with the
            // same message.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // 订单已支付
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                // 错误 8
                mCallback.onPayResult(getFailJson(52004, "GooglePlay: ITEM_ALREADY_OWNED | " + msg));
                break;
            default:
                mCallback.onPayResult(getFailJson(52005, "GooglePlay: UNKNOWN | " + msg));
                break;
        }
    }

    /**
     * Price keys are added only when an offer is found; otherwise the entry carries just
     * productId, title and description.
     */
    private JSONObject toProductJson(ProductDetails details) {
        JSONObject productJson = new JSONObject();
        JsonUtil.put(productJson, "productId", details.getProductId());
        JsonUtil.put(productJson, "title", details.getTitle());
        JsonUtil.put(productJson, "description", details.getDescription());
        String code;
        String microsValue;
        String price;
        if (BillingClient.ProductType.INAPP.equals(details.getProductType())) {
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
            if (oneTimePurchaseOfferDetails == null) {
                return productJson;
            }
            code = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
            // Divides the micro amount by one million to two decimals, rounding half up. For
            // example, 4990000 gives 4.99 and 1234567 gives 1.23, so the price_amount_micros key
            // holds this major-unit value rather than micros.
            microsValue = new BigDecimal(oneTimePurchaseOfferDetails.getPriceAmountMicros()).divide(new BigDecimal("1000000"),
                    2, BigDecimal.ROUND_HALF_UP).toPlainString();
            price = oneTimePurchaseOfferDetails.getFormattedPrice();
        } else if (details.getSubscriptionOfferDetails() == null || details.getSubscriptionOfferDetails().isEmpty()) {
            return productJson;
        } else if (details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().isEmpty()) {
            return productJson;
        } else {
            // Subscriptions are priced from the first pricing phase of the first offer, which is
            // the same offer whose token pay uses.
            ProductDetails.PricingPhase pricePhase = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
            code = pricePhase.getPriceCurrencyCode();
            microsValue = new BigDecimal(pricePhase.getPriceAmountMicros()).divide(new BigDecimal("1000000"),
                    2, BigDecimal.ROUND_HALF_UP).toPlainString();
            price = pricePhase.getFormattedPrice();
        }
        JsonUtil.put(productJson, "price_currency_code", code);
        JsonUtil.put(productJson, "price_amount_micros", microsValue);
        JsonUtil.put(productJson, "price", price);
        return productJson;
    }

    /**
     * A PURCHASED state is sent as the full purchase JSON. Any other state, such as pending,
     * reports 52008 and carries no purchase data.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            mCallback.onPayResult(toPurchaseJson(purchase));
        } else {
            mCallback.onPayResult(getFailJson(52008, "GooglePlay: Pending pay!"));
        }
    }

    private JSONObject toPurchaseJson(Purchase purchase) {
        JSONObject purchaseJson = new JSONObject();
        try {
            purchaseJson.put("order_id", purchase.getOrderId());
            purchaseJson.put("package_name", purchase.getPackageName());
            // Only the first product id of the purchase is recorded.
            purchaseJson.put("productId", purchase.getProducts().get(0));
            purchaseJson.put("purchase_time", purchase.getPurchaseTime());
            purchaseJson.put("purchase_state", purchase.getPurchaseState());
            // Holds the developerPayload passed to pay, or an empty string when the purchase has
            // no account identifiers.
            purchaseJson.put("payload", purchase.getAccountIdentifiers() == null ? "" : purchase.getAccountIdentifiers().getObfuscatedAccountId());
            // consumePurchase reads this key back, so this object's string form can be passed to
            // it unchanged.
            purchaseJson.put("token", purchase.getPurchaseToken());
            purchaseJson.put("signature", purchase.getSignature());
            purchaseJson.put("original_json", purchase.getOriginalJson());
            // errorCode 0 matches getSuccessJson, so callers can test the same key on every result
            // shape.
            purchaseJson.put("errorCode", 0);
            purchaseJson.put("errorMessage", "[GooglePlay] Order state success!");
        } catch (JSONException e) {
            KGLog.e(TAG, "[KGGooglePayment|toPurchaseJson]==> to purchase json failed", e);
        }
        return purchaseJson;
    }


    /**
     * Builds the success shape: errorCode 0, the message, and one payload stored under dataKey.
     */
    private JSONObject getSuccessJson(String dataKey, Object data, String msg) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "errorCode", 0);
        JsonUtil.put(json, "errorMessage", msg);
        JsonUtil.put(json, dataKey, data);
        return json;
    }

    /**
     * Builds the failure shape, which has the same two keys as a success but no payload key.
     */
    private JSONObject getFailJson(int errCode, String msg) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "errorCode", errCode);
        JsonUtil.put(json, "errorMessage", msg);
        return json;
    }


    /**
     * 显示Google Play应用内消息（交易类）
     *
     * @param activity 启动的Activity
     */
    private void showInAppMessages(Activity activity) {
        // Checked here and again on the UI thread, because the activity can start finishing
        // between posting the task and running it.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            // isReady is checked because the client can disconnect between setup and the moment
            // this posted task runs.
            if (mBillingClient != null && mBillingClient.isReady()) {
                InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                        .build();
                mBillingClient.showInAppMessages(activity, inAppMessageParams, inAppMessageResult -> {
                    // Only a SUBSCRIPTION_STATUS_UPDATED result acts, by re-running
                    // checkOwnedPurchases to replay owned one-time purchases. Any other result is
                    // ignored.
                    if (inAppMessageResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                            checkOwnedPurchases();  // 刷新订单
                        }
                    }
                });
            }
        });
    }

}
