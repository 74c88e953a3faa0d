/*
 * Wraps SDK helpers in short static calls for Kotlin code: every log line uses KGLog's shared tag,
 * and the activity, context and lifecycle calls forward to KGTools and to KGActivityLifecycle's
 * single instance.
 */
package com.lorlabex.tools.extend;

import android.app.Activity;
import android.content.Context;

import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

/**
 * Short helpers for the Kotlin code: logging, the UI thread, the current activity and lifecycle
 * registration.
 */
public final class ExtUtils {

    /**
     * The private constructor leaves only the static calls.
     */
    private ExtUtils() {
    }

    public static void logD(String msg) {
        KGLog.d(KGLog._TAG, msg);
    }

    public static void logI(String msg) {
        KGLog.i(KGLog._TAG, msg);
    }

    public static void logW(String msg) {
        KGLog.w(KGLog._TAG, msg);
    }

    public static void logE(String msg) {
        KGLog.e(KGLog._TAG, msg);
    }

    /**
     * Always posted, even when called on the UI thread.
     */
    public static void mainThread(Runnable block) {
        ThreadUtil.runOnUI(block);
    }

    public static Activity sdkActivity() {
        return KGTools.getActivity();
    }

    public static Context sdkAppContext() {
        return KGTools.getAppContext();
    }

    /**
     * The key identifies this registration, so passing the same key to unregisterKGLifecycle
     * removes it.
     */
    public static void registerKGLifecycle(Object key, KGActivityLifecycle.ILifecycleCallback callback) {
        KGActivityLifecycle.instance().registerLifecycle(key, callback);
    }

    public static void unregisterKGLifecycle(Object key) {
        KGActivityLifecycle.instance().unregisterLifecycle(key);
    }
}
