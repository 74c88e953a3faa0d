/*
 * Splits account results across five methods by kind, each passing the result as a raw JSON string
 * to parse.
 */
package com.lorlabex.obterex.usercenter;

/**
 * Receives each account result as JSON text; BI events come through onInitResult.
 */
public interface KGUserCenterCallback {
    void onInitResult(String result);

    void onBindResult(String result);

    void onSwitchResult(String result);

    void onVerifyResult(String result);

    void onAuthResult(String result);
}
