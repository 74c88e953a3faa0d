/*
 * Finds where a display cutout sits for a given view, checking each step from the API level
 * through the window insets down to the cutout's bounding rects.
 */
package com.lorlabex.cms.utils;

import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

public class Utils {

    /**
     * The display cutout on the view's window edge, as a rect whose left/right span the cutout's
     * width; null below API 28, before the view is attached, or when the screen has no cutout.
     */
    public static Rect getDisplayCutout(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || view == null) {
            return null;
        }
        WindowInsets insets = view.getRootWindowInsets();
        if (insets == null) {
            return null;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout == null) {
            return null;
        }
        List<Rect> rects = cutout.getBoundingRects();
        if (rects == null || rects.isEmpty()) {
            return null;
        }
        // Only the first bounding rect is returned, copied into a new Rect so callers can change
        // it without touching the list the cutout gave.
        return new Rect(rects.get(0));
    }
}
