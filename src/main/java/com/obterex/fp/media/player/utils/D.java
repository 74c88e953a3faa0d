/*
 * Logging wrapper that sends messages to android.util.Log under one fixed tag. It only logs while
 * the static debug flag, set through setDebug, is true.
 */
package com.obterex.fp.media.player.utils;

import android.util.Log;

/**
 * SdkPlayer logger class
 */
public final class D {
    private static final String TAG = "SdkPlayer";

    /**
     * Off by default, so nothing is logged until setDebug(true) is called; the flag is shared by
     * every caller.
     */
    private static boolean debug = false;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * Each logging method checks the flag first, so when debug is off the message is still built
     * by the caller but dropped here.
     */
    public static void d(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        if (debug) {
            Log.i(TAG, message);
        }
    }

    public static void w(String message) {
        if (debug) {
            Log.w(TAG, message);
        }
    }

    public static void w(String message, Throwable throwable) {
        if (debug) {
            Log.w(TAG, message, throwable);
        }
    }

    public static void e(String message) {
        if (debug) {
            Log.e(TAG, message);
        }
    }

    public static void e(String message, Throwable throwable) {
        if (debug) {
            Log.e(TAG, message, throwable);
        }
    }
}
