// Stand-in for Google Play Billing's BillingClientStateListener (billing 5.x/6.x).
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
