/*
 * Gathers device, hardware and network facts for the SDK and Unity: initDeviceInfo fills a set of
 * public static snapshot fields in one pass, while most other methods query the system afresh on
 * each call. The ad id and GPU name are the exceptions: the ad id is read once in the background
 * into a volatile field, and the GPU name is fetched on a throwaway thread and then cached.
 * Methods without a context argument reach one through KGSDK, so they need KGSDK set up first;
 * most failures end in "" or 0 rather than an exception.
 */
package com.lorlabex.sdk.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts for Unity and the SDK. The no-argument queries use KGSDK's activity.
 */
public class KGDevice {

    private static final String TAG = "[sdk-log]";

    /**
     * Snapshots taken by initDeviceInfo: battery percent, network type ("wifi", "mobile", "other", "none"),
     * real screen size in px ("1920x1080"), screen diagonal in inches, the first non-loopback IPv4
     * address, and the data partition size in GB.
     */
    public static String BATTERY_INFO = "";
    /**
     * All six snapshots stay "" or 0 until initDeviceInfo runs and are not refreshed afterwards,
     * so they describe the device at that one moment.
     */
    public static String NETWORK_INFO = "";
    public static String RESOLUTION_INFO = "";
    public static String DISPLAY_SIZE = "";
    public static String CLIENT_IP = "";
    public static int ROM_GB = 0;

    /**
     * Volatile because the worker thread started in initializeGooglePlayAdId writes it while other
     * threads read it.
     */
    private static volatile String googlePlayAdId = "";
    /**
     * Null means the GPU has not been asked yet; getGPUType fills it once, with "" when GL gave
     * nothing.
     */
    private static String gpuType;

    public static void initDeviceInfo() {
        // Everything below reads through KGSDK's context, so call this only after KGSDK holds one.
        Context context = KGSDK.getInstance().getContext();

        // Registering a null receiver for the sticky battery broadcast just returns the last
        // battery intent without subscribing to later ones.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer division gives the percent: level 45 of scale 100 gives "45", level 3 of scale 5
        // gives "60"; a missing intent or a non-positive scale leaves "" instead of dividing by
        // zero or -1.
        BATTERY_INFO = (level < 0 || scale <= 0) ? "" : String.valueOf(level * 100 / scale);

        // getActiveNetworkInfo returns null when no network is active, which the next line reports
        // as "none".
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        NETWORK_INFO = (network == null || !network.isConnected()) ? "none"
                : network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                : network.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        RESOLUTION_INFO = dm.widthPixels + "x" + dm.heightPixels;
        // Pixels divided by dpi give inches per side: 1080/400 = 2.7 and 2340/400 = 5.85, a
        // diagonal of 6.44 that prints as "6.4"; Locale.US keeps a dot as the decimal mark
        // whatever the device locale.
        DISPLAY_SIZE = String.format(Locale.US, "%.1f", Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi));

        CLIENT_IP = getLocalIpAddress();

        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Bytes divided by 1024³ and rounded up, so a 118.3 GB partition reports 119.
        ROM_GB = (int) Math.ceil(statFs.getTotalBytes() / (1024.0 * 1024 * 1024));
    }

    /**
     * Walks the interfaces in the order the system lists them and returns the first IPv4 address
     * that is not loopback; IPv6 addresses are skipped, and "" comes back when there is none or
     * when enumeration throws, as when getNetworkInterfaces yields null.
     */
    private static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            KGLog.w(TAG, "[KGDevice|getLocalIpAddress]==> failed", e);
        }
        return "";
    }

    /**
     * Reads the advertising id on a worker thread, through play-services-ads-identifier when the
     * app ships it; otherwise the id stays "".
     */
    public static void initializeGooglePlayAdId(Activity activity) {
        // The application context is captured so the background task does not keep a reference to
        // the activity.
        final Context appContext = activity.getApplicationContext();
        // Runs off the calling thread because getAdvertisingIdInfo blocks and may not be called on
        // the main thread.
        ThreadUtil.start(() -> {
            try {
                // Reflection avoids a compile-time dependency on the identifier library; a missing
                // class or method, or a failing call, lands in the catch.
                Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                        .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, appContext);
                String id = (String) info.getClass().getMethod("getId").invoke(info);
                googlePlayAdId = id == null ? "" : id;
            } catch (Throwable e) {
                KGLog.d(TAG, "[KGDevice|initializeGooglePlayAdId]==> no gaid: " + e);
            }
        });
    }

    public static String getGooglePlayAdId(Context context) {
        // The context is unused; early callers get "" until the background read has finished.
        return googlePlayAdId;
    }

    public static String getDeviceUUID(Context context) {
        return DeviceIdCreator.create(context);
    }

    public static String getDeviceType() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Language and country come from the locale passed in, not the device default; getCountry is
     * "" for a locale with no region.
     */
    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String getCountryCode(Locale locale) {
        return locale.getCountry();
    }

    public static String getHardWare() {
        return Build.HARDWARE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getAndroidId(Context context) {
        // Settings can return null for ANDROID_ID, and that becomes "" here.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * "" without READ_PHONE_STATE, and always from Android Q on, where apps may not read it.
     */
    public static String getAndroidIMEI(Context context) {
        try {
            // TelephonyManager can be null on devices without telephony; that case and the
            // SecurityException raised without the permission both end in the catch.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists only from Android O, so older releases use getDeviceId.
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Needs ACCESS_WIFI_STATE; Android 6 and later answer 02:00:00:00:00:00.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wm.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCurrentTimeZone() {
        // Returns a zone id such as "Europe/Berlin", not a numeric offset.
        return TimeZone.getDefault().getID();
    }

    /**
     * MD5 of the signing certificate, lowercase hex without separators.
     */
    public static String getAndroidKeyStoreMD5() {
        Context context = KGSDK.getInstance().getContext();
        try {
            byte[] cert = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            return KGTools.bytes2HexStr(MessageDigest.getInstance("MD5").digest(cert));
        } catch (Exception e) {
            KGLog.w(TAG, "[KGDevice|getAndroidKeyStoreMD5]==> failed", e);
            return "";
        }
    }

    /**
     * 0 low, 1 middle, 2 high, from total RAM and CPU cores.
     */
    public static int judgeDeviceLevel() {
        // Both tests must clear to reach 2: 4096 MB with 8 cores gives 1, and 8192 MB with 6 cores
        // also gives 1 because cores < 8.
        long ramMB = getTotalMemory() / 1024 / 1024;
        int cores = Runtime.getRuntime().availableProcessors();
        if (ramMB < 3 * 1024 || cores < 4) {
            return 0;
        }
        if (ramMB < 6 * 1024 || cores < 8) {
            return 1;
        }
        return 2;
    }

    /**
     * The highest cpuinfo_max_freq over all cores, 0 when the kernel does not expose it.
     */
    public static int getCPUMaxFreqKHz() {
        int max = 0;
        // Each core is read separately because cores can report different maxima.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            try {
                // A missing file makes readLine return "", whose parse throws and skips that core,
                // so the result is 0 when no core could be read.
                max = Math.max(max, Integer.parseInt(readLine("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq", null).trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return max;
    }

    /**
     * Total RAM in bytes.
     */
    public static long getTotalMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) KGSDK.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public static long getRemainingStorageMB() {
        // Space on the data partition available to the app, in whole MB rounded down.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes() / 1024 / 1024;
    }

    /**
     * The chip named by /proc/cpuinfo ("Hardware" on ARM, "model name" on x86), else the main ABI.
     */
    public static String getCpuType() {
        String line = readLine("/proc/cpuinfo", "Hardware");
        if (line.isEmpty()) {
            line = readLine("/proc/cpuinfo", "model name");
        }
        // Takes the value after the first colon, trimmed, so "Hardware : ABC" gives "ABC"; when
        // neither line is found, the first supported ABI such as "arm64-v8a" is used.
        return line.isEmpty() ? Build.SUPPORTED_ABIS[0] : line.substring(line.indexOf(':') + 1).trim();
    }

    /**
     * The first line of the file, or the first one starting with prefix; "" when there is none.
     */
    private static String readLine(String path, String prefix) {
        // try-with-resources closes the reader on every path, including the early return.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (prefix == null || line.startsWith(prefix)) {
                    return line;
                }
            }
        } catch (IOException ignored) {
        }
        return "";
    }

    /**
     * The GL renderer, asked once on a worker thread of its own so the game's GL context is left
     * alone; "" when no GL is available.
     */
    public static String getGPUType() {
        if (gpuType == null) {
            // A one-slot array, because the lambda cannot assign a local; the worker's write is
            // visible here once join returns.
            final String[] renderer = {""};
            Thread thread = new Thread(() -> {
                try {
                    renderer[0] = queryGlRenderer();
                } catch (Throwable e) {
                    KGLog.w(TAG, "[KGDevice|getGPUType]==> failed", e);
                }
            });
            thread.start();
            try {
                // join blocks the caller until the query ends; if it is interrupted, an empty
                // value is cached and the GPU is never asked again.
                thread.join();
            } catch (InterruptedException ignored) {
            }
            gpuType = renderer[0];
        }
        return gpuType;
    }

    /**
     * Makes a 1x1 pbuffer context current and reads GL_RENDERER from it.
     */
    private static String queryGlRenderer() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major and minor version into the two throwaway arrays; no
        // display or a failed init means no GL, so "" is returned.
        if (display == null || display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, new int[2], 0, new int[2], 1)) {
            return "";
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for one ES2-capable config that supports pbuffer surfaces; the attribute list ends
        // with EGL_NONE.
        int[] configAttrs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        if (!EGL14.eglChooseConfig(display, configAttrs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return "";
        }
        // Client version 2 creates an ES2 context to match the chosen config.
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // A 1x1 offscreen pbuffer is enough, since glGetString needs only a current context and
        // nothing is drawn.
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        // The context is released from this thread before the surface and context are destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        return renderer == null ? "" : renderer;
    }

    public static boolean checkPlayServices(Context context) {
        try {
            // True only when the Play services package is installed and enabled; its version is
            // not checked.
            return context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
