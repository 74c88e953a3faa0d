// Stand-in for Google Play Billing's InAppMessageResult (billing 5.x/6.x).
package com.android.billingclient.api;

public final class InAppMessageResult {

    public @interface InAppMessageResponseCode {
        int NO_ACTION_NEEDED = 0;
        int SUBSCRIPTION_STATUS_UPDATED = 1;
    }

    /**
     * Only the response code is kept, so this stub has no purchase token, unlike Play Billing's
     * InAppMessageResult, which offers getPurchaseToken.
     */
    private final int responseCode;

    InAppMessageResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
