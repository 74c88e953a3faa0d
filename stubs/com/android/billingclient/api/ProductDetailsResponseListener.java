// Stand-in for Google Play Billing's ProductDetailsResponseListener (billing 5.x/6.x).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
