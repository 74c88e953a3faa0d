// Stand-in for Google Play Billing's BillingClient (billing 5.x/6.x, a Google Maven AAR, not on
// Central): the Play store of this device. It sells only the products listed on it (listProduct)
// and the player leaves every purchase flow unpaid (USER_CANCELED), unless a test's own call
// (answerNextFlow) says how the next flow ends. A flow answered OK becomes an owned purchase, signed
// by the store, that queryPurchasesAsync lists and that blocks a second purchase of the product
// until consumeAsync consumes it. Answers come on the main thread, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** The products on sale, by id. */
    private static final Map<String, ProductDetails> PRODUCTS = new LinkedHashMap<>();
    /** The player's unconsumed purchases, by token. */
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static int nextFlow = BillingResponseCode.USER_CANCELED;
    private static KeyPair storeKey;

    /** Puts a product on sale (productType "inapp" or "subs"); price in millionths of the currency. */
    public static synchronized void listProduct(String productId, String productType, String title,
                                                String description, String currencyCode, long priceAmountMicros) {
        PRODUCTS.put(productId, new ProductDetails(productId, productType, title, description, currencyCode, priceAmountMicros));
    }

    /** How the next purchase flow ends: OK makes the purchase go through, any other code fails it. */
    public static synchronized void answerNextFlow(int responseCode) {
        nextFlow = responseCode;
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesListener) {
        this.context = context;
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Setup always finishes with OK one main-loop turn later, unlike the library, which can report
     * a failed setup such as BILLING_UNAVAILABLE.
     */
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike the library, which answers SERVICE_DISCONNECTED before a connection is made, this
     * stub never checks ready here. It also ignores the activity, and it returns OK even when the
     * flow fails, leaving the outcome to onPurchasesUpdated.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        ProductDetails product = item.productDetails;
        int code;
        synchronized (BillingClient.class) {
            code = ownedToken(product.getProductId()) != null ? BillingResponseCode.ITEM_ALREADY_OWNED : nextFlow;
            nextFlow = BillingResponseCode.USER_CANCELED;
        }
        if (ProductType.SUBS.equals(product.getProductType()) && item.offerToken == null) {
            code = BillingResponseCode.DEVELOPER_ERROR;
        }
        List<Purchase> purchases = null;
        if (code == BillingResponseCode.OK) {
            purchases = Collections.singletonList(buy(product, params.obfuscatedAccountId));
        }
        BillingResult flowResult = result(code, code == BillingResponseCode.USER_CANCELED ? "User canceled the purchase." : "");
        List<Purchase> bought = purchases;
        main.post(() -> purchasesListener.onPurchasesUpdated(flowResult, bought));
        return result(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product wanted : params.productList) {
                ProductDetails product = PRODUCTS.get(wanted.productId);
                if (product != null && product.getProductType().equals(wanted.productType)) {
                    found.add(product);
                }
            }
        }
        main.post(() -> listener.onProductDetailsResponse(connectionResult(), ready ? found : new ArrayList<>()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : OWNED.values()) {
                if (PRODUCTS.get(purchase.getProducts().get(0)).getProductType().equals(params.productType)) {
                    found.add(purchase);
                }
            }
        }
        main.post(() -> listener.onQueryPurchasesResponse(connectionResult(), ready ? found : new ArrayList<>()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = ready && OWNED.remove(params.purchaseToken) != null;
        }
        BillingResult consumeResult = !ready ? connectionResult()
                : result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
        main.post(() -> listener.onConsumeResponse(consumeResult, params.purchaseToken));
    }

    /** No message is due: the player's purchases are all in order. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        main.post(() -> listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED)));
        return connectionResult();
    }

    private BillingResult connectionResult() {
        return ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static String ownedToken(String productId) {
        for (Purchase purchase : OWNED.values()) {
            if (purchase.getProducts().contains(productId)) {
                return purchase.getPurchaseToken();
            }
        }
        return null;
    }

    /** The store records the purchase and signs its JSON with its own key. */
    private Purchase buy(ProductDetails product, String obfuscatedAccountId) {
        try {
            SecureRandom random = new SecureRandom();
            JSONObject json = new JSONObject()
                    .put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                            random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)))
                    .put("packageName", context.getPackageName())
                    .put("productId", product.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""))
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if (obfuscatedAccountId != null) {
                json.put("obfuscatedAccountId", obfuscatedAccountId);
            }
            String original = json.toString();
            synchronized (BillingClient.class) {
                // The signing key is generated once per process, so a signature made here does not
                // verify against the app's public key from Google Play, as a purchase from the
                // library would.
                if (storeKey == null) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    storeKey = generator.generateKeyPair();
                }
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(storeKey.getPrivate());
                signer.update(original.getBytes("UTF-8"));
                Purchase purchase = new Purchase(original, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
                OWNED.put(purchase.getPurchaseToken(), purchase);
                return purchase;
            }
        } catch (JSONException | java.io.IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        /** As the library: a listener and pending-purchase support are required. */
        public BillingClient build() {
            if (context == null || listener == null || !pendingPurchases) {
                throw new IllegalArgumentException("A context, a purchases listener and pending purchases are required.");
            }
            return new BillingClient(context, listener);
        }
    }
}
