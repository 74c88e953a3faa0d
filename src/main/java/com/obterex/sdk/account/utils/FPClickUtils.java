/*
 * Debounces taps: it returns true for any call within 600 ms of the last accepted call, and only
 * an accepted call updates the shared timestamp.
 */
package com.obterex.sdk.account.utils;

import com.milavia.sdk.base.log.FunLog;

public class FPClickUtils {
    private static long lastClickTime;

    public static synchronized boolean isFastClick() {
        long time = System.currentTimeMillis();
        if ( time - lastClickTime < 600) {
            FunLog.d("FPClickUtils  fast click");
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
