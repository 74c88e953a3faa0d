/*
 * Reads the host app's version name and launcher icon from the package manager. Any failure
 * becomes a logged warning and an empty or null result. The icon can also be drawn into a bitmap.
 */
package com.milavia.sdk.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.milavia.sdk.base.log.FunLog;

public final class AppUtils {

    /**
     * The app's versionName; "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            // Flag 0 asks for no extra package data; versionName can still be null when the
            // manifest sets none.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            FunLog.w("[AppUtils|getVersionName] failed", e);
        }
        return "";
    }

    /**
     * The app's launcher icon; null when it cannot be read.
     */
    public static Drawable getIcon(Context context) {
        try {
            // Given the app's own ApplicationInfo, the package manager returns the system default
            // icon when the app declares none.
            return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        } catch (Exception e) {
            FunLog.w("[AppUtils|getIcon] failed", e);
        }
        return null;
    }

    /**
     * The launcher icon as a bitmap, drawn at its own size when it is not a bitmap already; null
     * when there is none or it has no size.
     */
    public static Bitmap getIconBitMap(Context context) {
        Drawable icon = getIcon(context);
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, so returning null here keeps createBitmap
        // from being called with a width or height of 0 or less, which it rejects.
        if (icon == null || icon.getIntrinsicWidth() <= 0 || icon.getIntrinsicHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds decide where draw() paints; matching them to the canvas fills the bitmap, e.g.
        // bounds 0,0,192,192 for a 192x192 icon.
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }
}
