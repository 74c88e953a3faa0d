/*
 * Debounces share requests with one process-wide timestamp, guarded by the class lock.
 */
package com.obterex.fpsharesdk.utils;

import com.milavia.sdk.base.log.FunLog;

/**
 * Drops a repeat of the share within a second of the last accepted one.
 */
public class ClickDelayUtil {

    private static final long DELAY_MILLIS = 1000;

    private static long lastClickTime;

    /**
     * True within DELAY_MILLIS of the last accepted call; a dropped call does not extend the
     * window.
     */
    public static synchronized boolean isFastClick() {
        long time = System.currentTimeMillis();
        // lastClickTime starts at 0, so the first call passes. After a call accepted at t, a call
        // at t+600 returns true and one at t+1000 returns false, since the test is strictly less
        // than.
        if (time - lastClickTime < DELAY_MILLIS) {
            FunLog.d("[ClickDelayUtil|isFastClick] fast click");
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
