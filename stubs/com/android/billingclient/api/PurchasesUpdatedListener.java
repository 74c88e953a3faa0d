// Stand-in for Google Play Billing's PurchasesUpdatedListener (billing 5.x/6.x).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    /** purchases is null unless the response is OK. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
