/*
 * Lazily created singleton that holds one UI scale factor and uses it to turn design sizes into
 * on-screen sizes. INSTANCE() builds the object on first use and computes the scale once from a
 * 1136x640 reference. update() replaces the scale using another reference size, and
 * realSize/realSizeF multiply by whatever value is current. A static helper reports the largest
 * display-cutout inset.
 */
package com.lorlabex.privacy.util;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;

import java.util.Arrays;
import java.util.List;

public class ScaleUtil implements ICalRealScale {

    private static ScaleUtil instance;

    private float scale;

    public static ScaleUtil INSTANCE(){
        if (instance == null) {
            instance = new ScaleUtil();
            instance.calculateScale();
        }
        return instance;
    }

    @Override
    public float calculateScale() {
        scale = UIUtil.calculateScale(new int[]{1136, 640});
        return scale;
    }

    public void update(int[] defaultSize) {
        scale = UIUtil.calculateScale(defaultSize);
    }

    @Override
    public float currentScale() {
        return scale;
    }

    @Override
    public int realSize(float size) {
        // The cast truncates toward zero. For example, scale 1.5 and size 25 give 37.5, which
        // becomes 37.
        return (int) (scale * size);
    }

    @Override
    public float realSizeF(float size) {
        return scale * size;
    }

    /**
     * 获取最大刘海宽度，只适用一面全面屏，即只对单侧屏幕有效
     */
    public static int getMaxNotchWidth(){
        // Returns 0 below API 28, when the decor view has no root insets yet, or when there is no
        // cutout. Otherwise it returns the largest safe inset of the four sides; for example, top
        // 80 and the rest 0 give 80.
        Activity activity = KGTools.getActivity();
        if (Build.VERSION.SDK_INT >= 28) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets == null) return 0;
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout == null) return 0;
            List<Integer> list = Arrays.asList(
                    cutout.getSafeInsetBottom(),
                    cutout.getSafeInsetTop(),
                    cutout.getSafeInsetRight(),
                    cutout.getSafeInsetLeft());
            return findMaxCutout(list);
        }
        return 0;
    }

    private static int findMaxCutout(List<Integer> list) {
        // Starting at 0 means an empty list or all-negative values yield 0.
        int max = 0;
        for (int len : list) {
            if (len > max) {
                max = len;
            }
        }
        return max;
    }
}
