/*
 * Static readers of storage, memory and network state for a popup page's query string. Each call
 * queries the system afresh and keeps nothing. Sizes use the binary MB constant and integer
 * division.
 */
package com.obterex.popupuniversal.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.milavia.sdk.base.FunSdk;

/**
 * Device facts that a popup page gets in its query string.
 */
public final class DeviceData {

    private static final long MB = 1024L * 1024L;

    /**
     * Total internal storage in GB, rounded up.
     */
    public static long getRomGB() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Adding one GB less one byte before dividing rounds up: 60.5 GB of bytes gives 61, and
        // exactly 64 GB gives 64.
        return (stat.getTotalBytes() + 1024 * MB - 1) / (1024 * MB);
    }

    /**
     * Free internal storage in MB.
     */
    public static String getAvailableMemory(Context context) {
        StatFs stat = new StatFs(context.getFilesDir().getPath());
        // Integer division drops the remainder, so 1.9 MB free reads as "1"; unlike the other
        // sizes, this one is returned as a string.
        return String.valueOf(stat.getAvailableBytes() / MB);
    }

    /**
     * Total RAM in MB.
     */
    public static long getRamMB() {
        ActivityManager am = (ActivityManager) FunSdk.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem / MB;
    }

    /**
     * "wifi", "mobile", "other" (another connection) or "none".
     */
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) FunSdk.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network, or a network that is not connected all give
        // "none".
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
    }
}
