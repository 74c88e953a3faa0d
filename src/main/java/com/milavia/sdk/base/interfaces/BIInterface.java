/*
 * A sink supplied by the host for analytics events, set through FunSdk.setBiInterface.
 */
package com.milavia.sdk.base.interfaces;

/**
 * Receives the SDK's BI events; detailJson is a JSON object as text.
 */
public interface BIInterface {

    void onBiCallback(String eventName, String detailJson);
}
