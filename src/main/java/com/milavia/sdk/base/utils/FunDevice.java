/*
 * Hands out device and player identifiers for the SDK, kept in two tiers. The device ID, device
 * UUID and player UUID are read from FunSPref under fixed keys. When a value is missing or empty,
 * it is generated from a random UUID and stored, so later calls return the same value until a
 * reset overwrites it. The OAID is cached in a static field and also stored, while the fp device
 * ID, device token, AppsFlyer ID and app instance ID live only in static fields set by callers.
 * Setters ignore empty input, so a value cannot be cleared through them. Every stored value needs
 * FunSdk.getAppContext() to be available.
 */
package com.milavia.sdk.base.utils;

import android.os.Build;
import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Device information tool - based on Android platform
 */
public final class FunDevice {
    /**
     * These strings name the stored entries, so renaming one makes existing installs generate a
     * fresh value.
     */
    private static final String KEY_DEVICE_ID = "FP_SDK__DEVICE_ID";
    private static final String KEY_DEVICE_UUID = "FP_SDK__DEVICE_UUID";
    private static final String KEY_PLAYER_UUID = "FP_SDK__PLAYER_UUID";



    private static final String KEY_DEVICE_OAID = "KEY_DEVICE_OAID";

    /**
     * Get device ID
     *
     * @return
     */
    public static String getDeviceId() {

        String deviceUUID = FunSPref.getStr(FunSdk.getAppContext(), KEY_DEVICE_ID);
        if (TextUtils.isEmpty(deviceUUID)) {
            //Generate MD5 as device ID
            deviceUUID = FunEncrypt.md5(UUID.randomUUID().toString());
            // Stored before returning so the next call reads this value back instead of generating
            // another one; the result is the 32-character lowercase hex MD5 of the UUID text.
            FunSPref.putSync(FunSdk.getAppContext(), KEY_DEVICE_ID, deviceUUID);
        }
        return deviceUUID;
    }

    /**
     * Get Device UUID
     *
     * @return
     */
    public static String getDeviceUUID() {
        // Same lazy pattern as getDeviceId, but the raw 36-character UUID string is stored, not a
        // hash.
        String value = FunSPref.getStr(FunSdk.getAppContext(), KEY_DEVICE_UUID);
        if (TextUtils.isEmpty(value)) {
            value = UUID.randomUUID().toString();
            FunSPref.putSync(FunSdk.getAppContext(), KEY_DEVICE_UUID, value);
        }
        return value;
    }

    /**
     * 重置Device UUID
     *
     */
    public static void resetDeviceUUID() {
        // Overwrites unconditionally, so the next getDeviceUUID returns this value; the device ID
        // under KEY_DEVICE_ID is left alone.
        String value = UUID.randomUUID().toString();
        FunSPref.putSync(FunSdk.getAppContext(), KEY_DEVICE_UUID, value);
    }

    /**
     * Get Player UUID
     *
     * @return
     */
    public static String getPlayerUUID() {
        String value = FunSPref.getStr(FunSdk.getAppContext(), KEY_PLAYER_UUID);
        if (TextUtils.isEmpty(value)) {
            value = UUID.randomUUID().toString();
            FunSPref.putSync(FunSdk.getAppContext(), KEY_PLAYER_UUID, value);
        }
        return value;
    }

    /**
     * Reset PlayerUUID
     */
    public static void resetPlayerUUID() {
        FunSPref.putSync(FunSdk.getAppContext(), KEY_PLAYER_UUID, UUID.randomUUID().toString());
    }

    /**
     * Get device information for API creation
     *
     * @return
     */
    public static String obtainApiDeviceInfo() {
        // Only the os field is set, so the result is {"os":"android"}.
        JSONObject object = new JSONObject();
        FunJson.put(object, "os", "android");
        return object.toString();
    }

    /**
     * In memory only and filled solely by setFpDeviceId; it is empty again after a process
     * restart.
     */
    private static String sFpDeviceId;

    /**
     * 获取Device id
     *
     * @return
     */
    public static String getFpDeviceId() {
        return TextUtils.isEmpty(sFpDeviceId) ? "" : sFpDeviceId;
    }

    public static void setFpDeviceId(String fpDeviceId) {
        if (!TextUtils.isEmpty(fpDeviceId))
            FunDevice.sFpDeviceId = fpDeviceId;
    }

    private static String sOaid;

    public static String getOaid() {
        // Storage is read again while the cache is empty, so an OAID saved by setOaid in an
        // earlier run is picked up on the first call.
        if (sOaid == null || TextUtils.isEmpty(sOaid)) {
            sOaid = FunSPref.getStr(FunSdk.getAppContext(), KEY_DEVICE_OAID, "");
        }
        return TextUtils.isEmpty(sOaid) ? "" : sOaid;
    }

    public static void setOaid(String oaid) {
        if (!TextUtils.isEmpty(oaid)) {
            FunDevice.sOaid = oaid;
            // Stored as well as cached so that getOaid can restore it after a restart.
            FunSPref.putSync(FunSdk.getAppContext(), KEY_DEVICE_OAID, sOaid);
        }
    }

    private static String sFpDeviceToken;

    /**
     * 获取Device Token
     *
     * @return
     */
    public static String getFpDeviceToken() {
        return TextUtils.isEmpty(sFpDeviceToken) ? "" : sFpDeviceToken;
    }

    public static void setFpDeviceToken(String fpDeviceToken) {
        if (!TextUtils.isEmpty(fpDeviceToken)) {
            FunDevice.sFpDeviceToken = fpDeviceToken;
        }
    }

    public static String getDeviceType() {
        return android.os.Build.MODEL;
    }

    /**
     * Memory-only value; getAppsflyerId returns "" until a non-empty id has been set.
     */
    private static String sAppsflyerId;

    public static void setAppsflyerId(String appsflyerId) {
        if (!TextUtils.isEmpty(appsflyerId)) {
            FunDevice.sAppsflyerId = appsflyerId;
        }
    }

    public static String getAppsflyerId() {
        return sAppsflyerId == null ? "" : sAppsflyerId;
    }

    /**
     * Memory-only value; getAppInstanceId returns "" until a non-empty id has been set.
     */
    private static String sAppInstanceId;


    public static String getAppInstanceId() {
        return sAppInstanceId == null ? "" : sAppInstanceId;
    }

    public static void setAppInstanceId(String appInstanceId) {
        if (!TextUtils.isEmpty(appInstanceId)) {
            FunDevice.sAppInstanceId = appInstanceId;
        }
    }
}
