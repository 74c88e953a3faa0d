// Stand-in for Google Play Billing's InAppMessageResponseListener (billing 5.x/6.x).
package com.android.billingclient.api;

public interface InAppMessageResponseListener {

    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
