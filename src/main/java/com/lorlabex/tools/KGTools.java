/*
 * Process-wide static helpers for an Android SDK. It holds the current Activity, the application
 * Context, the package name and a lazily created key/value property map, and offers hashing to
 * lowercase hex, WebView teardown, adding full-screen views to the activity content area,
 * reflection lookups, stream closing and an email intent. setCurrentActivity or setContext must
 * run before getActivity or getAppContext return anything, and showKGView(View), exitApp and
 * sendEmail all read the stored Activity. All state lives in static fields, so it lasts as long as
 * the process and every caller shares it.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import com.lorlabex.tools.widget.KGWebView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

public class KGTools {

    /**
     * Log tag shared by this class and KGWindowManager.
     */
    public static final String _TAG = "[sdk-log-tools]";

    /**
     * Last Activity passed to setCurrentActivity; it stays referenced here until it is replaced.
     */
    private static Activity currentActivity;

    private static Context appContext;

    /**
     * Created on the first setLang or setProperties call; getProperties and removeProperties
     * return null until then.
     */
    private static ArrayMap<String, Object> properties;

    /**
     * init sets this unconditionally, but setCurrentActivity sets it only while it is still null,
     * so a value from init wins.
     */
    public static String pkgName;

    static int scWidth, scHeight;

    /**
     * Source of obtainRequestCode; starts high to stay clear of fixed codes such as 9001.
     */
    private static final AtomicInteger requestCode = new AtomicInteger(0x4000);

    static {
        // Runs once when the class is loaded and logs a build identification line.
        Log.d("CI_Version",
                "KG SDK lib:com.lorlabex.tools,Version:local-build,commitId:e552afb6c49b3424af96dba0b5a7c898552aa157,buildTime:2023.08.07-11:49:09");
    }

    /**
     * Also takes the application context from the activity, replacing any value given to
     * setContext earlier.
     */
    public static void setCurrentActivity(Activity currentActivity) {
        KGTools.currentActivity = currentActivity;
        appContext = currentActivity.getApplicationContext();

        if (pkgName == null) {
            pkgName = currentActivity.getPackageName();
        }
    }

    /**
     * Stores the application context rather than the argument, so an Activity passed here is not
     * itself retained.
     */
    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A new startActivityForResult request code on each call.
     */
    public static int obtainRequestCode() {
        // The counter starts at 0x4000 (16384), so the first call returns 16385 and the next
        // 16386; incrementAndGet keeps codes distinct across threads.
        return requestCode.incrementAndGet();
    }

    public static void init(Context context, String lang) {
        init(context);
        setLang(lang);
    }

    public static void init(Context context) {
        pkgName = context.getPackageName();
    }

    /**
     * Stores the language under the "lang" property, then nulls UIUtil's cached locale fields so
     * nothing cached under the previous language stays there.
     */
    public static void setLang(String lang) {
        if (properties == null) {
            properties = new ArrayMap<>();
        }
        properties.put("lang", lang);
        UIUtil.CURRENT_LOCAL = null;
        UIUtil.sLanguageContextSoftRef = null;
    }

    public static void setProperties(String key, Object value) {
        if (properties == null) {
            properties = new ArrayMap<>();
        }
        properties.put(key, value);
    }

    public static Object getProperties(String key) {
        return properties == null ? null : properties.get(key);
    }

    public static Object removeProperties(String key) {
        return properties == null ? null : properties.remove(key);
    }

    @Deprecated
    public static void resetAndRecycle(Context context) {
    }

    /**
     * Empty or null input returns "" without hashing; if MD5 or UTF-8 is unavailable, the input
     * string itself is returned instead of a digest.
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(string.getBytes("UTF-8"));
            result = bytes2HexStr(bytes);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            KGLog.w(_TAG, "[KGTools|md5]==> create md5 failed: " + string, e);
            result = string;
        }
        return result;
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks; any exception (missing file, read error)
     * yields "", and the stream is closed in finally either way.
     */
    public static String md5(File buildFile) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(buildFile);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int num;
            while ((num = fis.read(buffer)) != -1) {
                md.update(buffer, 0, num);
            }
            return bytes2HexStr(md.digest());
        } catch (Exception e) {
            KGLog.w(_TAG, "[KGTools|md5]==> The build file md5 failed", e);
        } finally {
            closeIO(fis);
        }
        return "";
    }

    /**
     * Encodes input with the platform default charset through String.getBytes(), unlike
     * md5(String), which fixes UTF-8; an unknown algorithm name is logged and returns "".
     */
    public static String hash(String algorithm, String input) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] bytes = input.getBytes();
            md.update(bytes);
            return bytes2HexStr(md.digest());
        } catch (NoSuchAlgorithmException e) {
            KGLog.w(_TAG, "[KGTools|hash]==> calculate failure; algorithm: " + algorithm + " & input: " + input, e);
        }
        return "";
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; masking with 0xf drops sign
     * extension, so byte -1 gives (-1 >> 4) & 0xf = 15 and -1 & 0xf = 15, i.e. "ff". A 16-byte MD5
     * digest yields 32 characters.
     */
    public static String bytes2HexStr(byte[] cipherText) {
        String hexStr = "0123456789abcdef";
        StringBuilder sbf = new StringBuilder(cipherText.length * 2);
        for (byte b : cipherText) {
            sbf.append(hexStr.charAt((b >> 4) & 0xf));
            sbf.append(hexStr.charAt(b & 0xf));
        }
        return sbf.toString();
    }

    /**
     * Both teardowns go through ThreadUtil.runOnUI, so they may finish after this returns; the
     * WebView is stopped, paused and cleared of history and child views before destroy. Always
     * returns null, so assigning the result clears the caller's reference.
     */
    public static KGWebView destroyWebView(final ViewGroup container, final KGWebView webView) {
        try {
            if (container != null) {
                ThreadUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        container.removeAllViews();
                    }
                });
            }
            if (webView != null) {
                ThreadUtil.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        webView.stopLoading();
                        webView.onPause();
                        webView.clearHistory();
                        webView.destroyDrawingCache();
                        webView.removeAllViews();
                        webView.destroy();
                    }
                });
            }
        } catch (Exception e) {
            KGLog.w(_TAG, "[KGTools | destroyWebView] ==> destroy webview failed", e);
        }
        return null;
    }


    /**
     * The android.R.id.content frame of the activity, which is the parent that showKGView adds
     * views to.
     */
    public static ViewGroup getActivityContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * close stream
     *
     * @param closeables close able object array
     */
    public static void closeIO(Closeable... closeables) {
        // A null varargs array returns at once, and null entries are skipped.
        if (null == closeables) {
            return;
        }
        try {
            for (Closeable tempCloseable : closeables) {
                if (tempCloseable != null) {
                    tempCloseable.close();
                }
            }
        } catch (IOException e) {
            KGLog.w(_TAG, "[KGTools|closeIO]==> close stream failed", e);
        }
    }

    /**
     * Codes in the first case group map to "gog__"; every other code, including the ones listed,
     * falls to the "koa__" default. A null gameCode throws NullPointerException from the String
     * switch.
     */
    @Deprecated
    public static String getResPrefix(String gameCode) {
        String res_prefix;
        switch (gameCode) {
            case "2070":
            case "2064":
            case "2065":
            case "2067":
            case "2071":
                res_prefix = "gog__";
                break;
            case "2031":
            case "3":
            case "2062":
            case "2063":
            default:
                res_prefix = "koa__";
                break;
        }
        return res_prefix;
    }

    /**
     * Unlike showKGView(View), this overwrites any existing layout params of the view with
     * MATCH_PARENT in both directions before adding it.
     */
    @Deprecated
    public static void showKGView(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        ViewGroup decorView = getActivityContentView(activity);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        decorView.addView(view, lp);
    }

    /**
     * Uses the stored activity and returns silently if none was set; existing layout params are
     * kept, and MATCH_PARENT is used only when the view has none.
     */
    public static void showKGView(View view) {
        if (currentActivity == null || view == null) {
            return;
        }
        ViewGroup decorView = getActivityContentView(currentActivity);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        decorView.addView(view, lp);
    }

    /**
     * Reads a public static field by reflection through get(null); any Throwable, such as a
     * missing class or a non-static field, is logged and gives null.
     */
    public static Object getField(String clsName, String field) {
        try {
            Class<?> cls = Class.forName(clsName);
            return cls.getField(field).get(null);
        } catch (Throwable throwable) {
            KGLog.w(_TAG, "[KGTools|getField]==> getField failed: className=" + clsName + " ;fieldName=" + field, throwable);
        }
        return null;
    }

    /**
     * Instantiates through the public no-argument constructor; any failure is logged and gives
     * null, so callers must null-check.
     */
    public static Object create(String clsName) {
        try {
            Class<?> cls = Class.forName(clsName);
            return cls.newInstance();
        } catch (Throwable throwable) {
            KGLog.w(_TAG, "[KGTools|create]==> create instance failed: " + clsName, throwable);
        }
        return null;
    }

    /**
     * Needs setCurrentActivity to have run, because the stored activity is finished before the
     * process is killed.
     */
    public static void exitApp() {
        getActivity().finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Parses addrJsonArrStr as a JSON array of addresses and builds an ACTION_SENDTO intent with a
     * mailto: URI, which only email apps handle. Returns false when starting the activity throws,
     * for example when no app matches or no activity is stored.
     */
    public static boolean sendEmail(String addrJsonArrStr, String title, String subTitle) {

        JSONArray arr = JsonUtil.buildJSONArray(addrJsonArrStr);

        List<String> emails = JsonUtil.toList(arr);

        String[] addr = new String[emails.size()];
        for (int i = 0; i < emails.size(); i++) {
            addr[i] = emails.get(i);
        }

        Intent sIntent = new Intent(Intent.ACTION_SENDTO);
        sIntent.setData(Uri.parse("mailto:"));
        sIntent.putExtra(Intent.EXTRA_EMAIL, addr);
        sIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Turns the two-character sequence backslash-n into a real newline, so a body written as
        // Hi\nThanks with a literal backslash arrives as two lines.
        subTitle = subTitle.replace("\\n", "\n");
        sIntent.putExtra(Intent.EXTRA_TEXT, subTitle);
        try {
            getActivity().startActivity(sIntent);
            return true;
        } catch (Throwable throwable) {
            KGLog.w(_TAG, "[KGTools|sendEmail]==> sendEmail failed!", throwable);
        }
        return false;
    }
}
