/*
 * Throws FunDevTimeException with the given message when an argument is null or empty.
 */
package com.milavia.sdk.base.utils;

import android.text.TextUtils;

import com.milavia.sdk.base.exceptions.FunDevTimeException;

/**
 * Argument checks for the SDK's own API; a failure is the caller's mistake.
 */
public final class FunChecker {

    public static void checkNotNull(Object obj, String msg) {
        if (obj == null) {
            throw new FunDevTimeException(msg);
        }
    }

    public static void checkNotEmpty(String str, String msg) {
        // TextUtils.isEmpty treats null and "" alike, so a string of spaces still passes.
        if (TextUtils.isEmpty(str)) {
            throw new FunDevTimeException(msg);
        }
    }
}
