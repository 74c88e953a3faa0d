/*
 * Concrete configuration that maps path keys to route segments and builds the FAQ page URL in two
 * forms: one with raw query values and one with string values passed through KGHttp.encode. Both
 * builders recompute path from isFaqV2, baseUrlV2 and isRedirect with the same rule parseConfig
 * uses, so the URL follows the current flags even if path was changed since. The user part of the
 * query comes from getUserData or getEncodeUserData, matching the form.
 */
package com.lorlabex.sdk.help_center;

import android.os.Build;
import android.text.TextUtils;

import com.lorlabex.sdk.help_center.utils.DeviceData;
import com.lorlabex.tools.http.KGHttp;

public final class KGConfigImpl extends KGConfig {

    @Override
    public String sdkVersion() {
        return "1.0.3";
    }

    @Override
    public void setPath(String path) {
        // Only "main" maps to the V2 route; any other key, including the "" that parseConfig
        // passes, gives "ss/home". A null key throws NullPointerException.
        if (path.equals("main")) {
            this.path = "main";
        } else {
            this.path = "ss/home";
        }
    }

    @Override
    @Deprecated
    public String getFAQUrl() {
        if (isFaqV2 && !TextUtils.isEmpty(baseUrlV2)) {
            path = "main";
        } else {
            path = "ss/home";
        }
        if (isRedirect) {
            path = "history";
        }
        // One slash joins base and path: "x/" gives "x/main" and "x" also gives "x/main". Values
        // are appended as they are, with no encoding.
        return baseUrl + (baseUrl != null && baseUrl.endsWith("/") ? path : "/" + path) + "?"
                + getUserData()
                + "&os=" + os
                + "&sdk_version=" + sdkVersion()
                + "&track_key=" + biTrackKey
                + "&is_redirect=" + isRedirect
                + "&device_type=" + Build.MANUFACTURER + "-" + Build.MODEL
                + "&os_version=" + Build.VERSION.RELEASE
                + "&app_version=" + DeviceData.getVersionName()
                + "&rom_gb=" + DeviceData.getRomGB()
                + "&remain_rom=" + DeviceData.getRemainingStorageMB()
                + "&ram_mb=" + DeviceData.getRamMB()
                + "&network_info=" + DeviceData.getNetworkType()
                + "&json_data=" + jsonData
                + "&ts=" + System.currentTimeMillis();
    }

    @Override
    public String getEncodeFAQUrl() {
        if (isFaqV2 && !TextUtils.isEmpty(baseUrlV2)) {
            path = "main";
        } else {
            path = "ss/home";
        }
        if (isRedirect) {
            path = "history";
        }
        // Same parameters in the same order as getFAQUrl; string values go through KGHttp.encode,
        // while the numbers, the is_redirect boolean and ts are appended as is.
        return baseUrl + (baseUrl != null && baseUrl.endsWith("/") ? path : "/" + path) + "?"
                + getEncodeUserData()
                + "&os=" + KGHttp.encode(os)
                + "&sdk_version=" + KGHttp.encode(sdkVersion())
                + "&track_key=" + KGHttp.encode(biTrackKey)
                + "&is_redirect=" + isRedirect
                + "&device_type=" + KGHttp.encode(Build.MANUFACTURER + "-" + Build.MODEL)
                + "&os_version=" + KGHttp.encode(Build.VERSION.RELEASE)
                + "&app_version=" + KGHttp.encode(DeviceData.getVersionName())
                + "&rom_gb=" + DeviceData.getRomGB()
                + "&remain_rom=" + DeviceData.getRemainingStorageMB()
                + "&ram_mb=" + DeviceData.getRamMB()
                + "&network_info=" + KGHttp.encode(DeviceData.getNetworkType())
                + "&json_data=" + KGHttp.encode(jsonData)
                + "&ts=" + System.currentTimeMillis();
    }

    private String getUserData() {
        // V2 sends each user field as its own parameter. Otherwise the whole userInfo object goes
        // out as one game_data JSON string, encoded even in this raw form.
        if (isFaqV2) {
            return "gameid=" + userInfo.optString("gameId", "")
                    + "&sid=" + userInfo.optInt("serverId")
                    + "&fpid=" + userInfo.optString("fpid", "")
                    + "&uid=" + userInfo.optString("uid", "")
                    + "&game_token=" + userInfo.optString("gameToken", "")
                    + "&channel=" + userInfo.optString("pkgChannel", "")
                    + "&lang=" + userInfo.optString("lang", "")
                    + "&name=" + name
                    + "&avatar=" + avatar
                    + "&portrait=" + portrait
                    + "&is_redirect=" + (isRedirect ? "true" : "false")
                    + "&server_time=" + serverTime;
        }
        return "game_data=" + KGHttp.encode(userInfo.toString());
    }

    /**
     * Mirrors getUserData field for field; sid and server_time are the only V2 values not passed
     * through KGHttp.encode.
     */
    private String getEncodeUserData() {
        if (isFaqV2) {
            return "gameid=" + KGHttp.encode(userInfo.optString("gameId", ""))
                    + "&sid=" + userInfo.optInt("serverId")
                    + "&fpid=" + KGHttp.encode(userInfo.optString("fpid", ""))
                    + "&uid=" + KGHttp.encode(userInfo.optString("uid", ""))
                    + "&game_token=" + KGHttp.encode(userInfo.optString("gameToken", ""))
                    + "&channel=" + KGHttp.encode(userInfo.optString("pkgChannel", ""))
                    + "&lang=" + KGHttp.encode(userInfo.optString("lang", ""))
                    + "&name=" + KGHttp.encode(name)
                    + "&avatar=" + KGHttp.encode(avatar)
                    + "&portrait=" + KGHttp.encode(portrait)
                    + "&is_redirect=" + KGHttp.encode(isRedirect ? "true" : "false")
                    + "&server_time=" + serverTime;
        }
        // The V1 branch is identical to the one in getUserData.
        return "game_data=" + KGHttp.encode(userInfo.toString());
    }

}
