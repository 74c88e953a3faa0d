/*
 * Reads screen metrics from the current FunSdk activity: the largest display-cutout inset on API
 * 28 and above, and a scale of the content view against a design size. Both return 0 when no
 * activity is available.
 */
package com.obterex.sdk.h5;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.ViewGroup;

import com.milavia.sdk.base.FunSdk;

import java.util.Arrays;
import java.util.List;

public class ScreenUtils {
    public static int getMaxNotchWidth() {
        Activity activity = FunSdk.getActivity();
        if (activity == null) return 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout == null) return 0;

            // Takes the largest of the four safe insets, whichever edge the cutout is on.
            List<Integer> keys = Arrays.asList(cutout.getSafeInsetBottom(), cutout.getSafeInsetTop(),
                    cutout.getSafeInsetRight(), cutout.getSafeInsetLeft());
            return findMaxCutout(keys);
        }
        return 0;
    }

    private static int findMaxCutout(List<Integer> keys) {
        int maxValue = 0;
        for (int key : keys
        ) {
            if (key > maxValue) {
                maxValue = key;
            }
        }
        return maxValue;
    }

    /**
     * 按设计尺寸计算缩放比例，取宽、高比例中较小的一个。
     */
    public static float calculateScale(int[] axureSize) {
        Activity activity = FunSdk.getActivity();
        if (activity == null) return 0f;
        // 获取 content 不带状态栏的尺寸。
        ViewGroup contentView = FunSdk.getActivity().findViewById(android.R.id.content);

        // Example: a 1080×2280 content view against {1280, 720} gives 0.84375 and 3.17, so 0.84375
        // is returned. Index 0 divides the width and index 1 the height.
        float widthScaleBase = contentView.getWidth() * 1.0f / axureSize[0];
        float heightScaleBase = contentView.getHeight() * 1.0f / axureSize[1];
        return Math.min(widthScaleBase, heightScaleBase);
    }
}
