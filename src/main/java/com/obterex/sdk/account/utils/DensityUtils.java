/*
 * Screen-size helper; returns the current display height in pixels from the context's resources.
 */
package com.obterex.sdk.account.utils;

import android.content.Context;

public final class DensityUtils {

    private DensityUtils() {
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
