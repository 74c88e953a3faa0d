/*
 * Static access to the OS release string, plus a holder for the SDK's device id.
 */
package com.milavia.sdk.base.utils;

import android.os.Build;

public final class DeviceUtils {

    public static final class DeviceInfo {
        /**
         * The SDK's persisted device id (FunDevice.getDeviceId()).
         */
        public String deviceId;
    }

    /**
     * The Android release, e.g. "14".
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static DeviceInfo getDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        // A new holder is filled on every call, so it is a snapshot that does not follow later
        // changes.
        info.deviceId = FunDevice.getDeviceId();
        return info;
    }
}
