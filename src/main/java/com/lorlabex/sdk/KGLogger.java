/*
 * Routes SDK logging to KGLog, so enabling it here sets KGLog's debug switch for every caller.
 */
package com.lorlabex.sdk;

import com.lorlabex.tools.KGLog;

/**
 * SDK log lines, printed through KGLog and switched with it.
 */
public class KGLogger {

    public static void setLogEnable(boolean enable) {
        KGLog.setDebug(enable);
    }

    public static void i(String tag, String msg) {
        KGLog.i(tag, msg);
    }
}
