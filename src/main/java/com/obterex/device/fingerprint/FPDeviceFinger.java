/*
 * Exposes the device fingerprint as one static call that passes the config JSON and the callback
 * on to the internal singleton, which does the work.
 */
package com.obterex.device.fingerprint;

/**
 * Public entry to the device fingerprint.
 */
public final class FPDeviceFinger {

    /**
     * The constructor is private because the class holds only the static entry point.
     */
    private FPDeviceFinger() {
    }

    /**
     * confJson holds smOrganization, smAppId, smPublicKey and smPrivateHost. Each call adds the
     * callback; it is kept for the life of the process.
     */
    public static void initDeviceFinger(String confJson, DeviceFingerCallback callback) {
        FPDeviceFingerInternal.INSTANCE.initDeviceFinger(confJson, callback);
    }
}
