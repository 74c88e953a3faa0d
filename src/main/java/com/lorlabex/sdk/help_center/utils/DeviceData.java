/*
 * Reads device values through KGTools' app context on every call instead of from KGDevice's
 * snapshot fields, so each result reflects the moment it is asked.
 */
package com.lorlabex.sdk.help_center.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.lorlabex.sdk.Utils.KGDevice;
import com.lorlabex.tools.KGTools;
import com.milavia.sdk.base.utils.AppUtils;

/**
 * Device values the help center sends with its pages and requests, read from the app context.
 */
public final class DeviceData {

    public static String getAndroidId() {
        // Returns "" when Settings holds no Android id.
        return KGDevice.getAndroidId(KGTools.getAppContext());
    }

    public static String getVersionName() {
        return AppUtils.getVersionName(KGTools.getAppContext());
    }

    /**
     * Size of the data partition in GB, rounded up.
     */
    public static int getRomGB() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Uses the same rounding as KGDevice.ROM_GB but measures afresh, so 118.3 GB reports 119.
        return (int) Math.ceil(statFs.getTotalBytes() / (1024.0 * 1024 * 1024));
    }

    public static long getRemainingStorageMB() {
        // Delegates to KGDevice, which reads free space on the data partition.
        return KGDevice.getRemainingStorageMB();
    }

    /**
     * Total RAM in MB.
     */
    public static long getRamMB() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) KGTools.getAppContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // Integer division rounds down: 3,900,000,000 bytes give 3719 MB.
        return memoryInfo.totalMem / 1024 / 1024;
    }

    /**
     * "wifi", "mobile", "other", or "none" when not connected (as KGDevice.NETWORK_INFO).
     */
    public static String getNetworkType() {
        // Checked on each call, so it follows network changes that KGDevice's snapshot misses.
        NetworkInfo network = ((ConnectivityManager) KGTools.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (network == null || !network.isConnected()) ? "none"
                : network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                : network.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
    }
}
