/*
 * Produces a device identifier and caches it in private SharedPreferences so later calls return
 * the same value. create returns the stored value when there is one; otherwise it gathers IMEI and
 * Android ID through KGDevice, blanks placeholder values, combines them with several Build fields,
 * passes the result through KGUtils.md5 and saves that.
 */
package com.lorlabex.sdk.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

public class DeviceIdCreator {

    public static String create(Context context) {
        String deviceId = getStoredDeviceId(context);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        String imei = KGDevice.getAndroidIMEI(context);
        if ("unknown".equals(imei) || TextUtils.isEmpty(imei)) {
            imei = "";
        }

        String androidId = KGDevice.getAndroidId(context);
        // One specific fixed Android ID value is treated the same as a missing one.
        if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)) {
            androidId = "";
        }

        if (TextUtils.isEmpty(imei) && TextUtils.isEmpty(androidId)) {
            // With neither ID usable, a fresh KGUtils.createUuid value fills the Android ID slot,
            // so a regenerated ID would differ each time and only the saved preference keeps it
            // stable.
            androidId = KGUtils.createUuid();
        }

        // IMEI + ANDROID_ID + FINGERPRINT HARDWARE HOST MANUFACTURER TIME
        String encodeCharacter = imei + androidId + Build.FINGERPRINT + Build.HARDWARE +
                Build.HOST + Build.MANUFACTURER + Build.TIME;

        deviceId = KGUtils.md5(encodeCharacter);

        saveDeviceId(context, deviceId);

        return deviceId;
    }

    private static String getStoredDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.lorlabex.sdk", Context.MODE_PRIVATE);
        return prefs.getString("kg_device_uuid_2", null);
    }

    private static void saveDeviceId(Context context, String deviceId) {
        SharedPreferences prefs = context.getSharedPreferences("com.lorlabex.sdk", Context.MODE_PRIVATE);
        prefs.edit().putString("kg_device_uuid_2", deviceId).apply();
    }
}
