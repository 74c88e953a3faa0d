// Stand-in for Google Play Billing's ConsumeResponseListener (billing 5.x/6.x).
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
