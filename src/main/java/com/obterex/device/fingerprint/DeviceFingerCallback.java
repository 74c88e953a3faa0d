/*
 * Receives the results of the device fingerprint setup: the device token, the fp device id derived
 * from it, or an error message.
 */
package com.obterex.device.fingerprint;

/**
 * Told of the device token (Shumei's device id) and of the fp device id the server gives for it.
 * Saved values from an earlier run are told first, then fresh ones.
 */
public interface DeviceFingerCallback {

    void onDeviceId(String fpDeviceId);

    void onDeviceToken(String deviceToken);

    void onError(String msg);
}
