/*
 * Computes one scale factor when the class is first used, from the current activity's content view
 * size, and multiplies design-size values by it.
 */
package com.lorlabex.cms.utils;

import android.view.ViewGroup;

import com.lorlabex.tools.KGTools;

public class ScaleUtil {
    private static float scale;

    // Scale relative to a 1920x1080 design size, keeping the aspect ratio
    static {
        ViewGroup groups = KGTools.getActivityContentView(KGTools.getActivity());
        float xscale = groups.getWidth() * 1.0f / 1920;
        float yscale = groups.getHeight() * 1.0f / 1080;

        // A 2400x1080 view gives min(1.25, 1.0) = 1.0; at scale 0.5, realSize(25) truncates 12.5
        // to 12.
        scale = Math.min(xscale, yscale);
    }

    public static int realSize(float size) {
        return (int) (scale * size);
    }

    public static float realSizeF(float size) {
        return size * scale;
    }

    public static float getScale() {
        return scale;
    }
}
