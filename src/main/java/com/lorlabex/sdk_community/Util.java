/*
 * Static helpers that act on the activity returned by KGTools.getActivity(). They can force
 * portrait and later restore the orientation declared for that activity in the package manifest.
 * They read display cutout insets, which are always 0 below Android P or when there is no cutout.
 * They also trim one trailing slash from URLs.
 */
package com.lorlabex.sdk_community;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.util.Arrays;
import java.util.List;

public class Util {

    /**
     * 强制竖屏
     */
    public static void forceVerticalScreen() {
        Activity activity = KGTools.getActivity();
        // Portrait is requested only when the current configuration is not already portrait, which
        // avoids a needless orientation request.
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * 切换当前 Activity 配置文件中定义的屏幕方向
     */
    public static void restoreScreenOrientation() {
        Activity activity = KGTools.getActivity();
        // Used when the manifest lookup throws or no entry matches this activity's class.
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        try {
            // The manifest activities are searched by fully qualified class name to find the
            // declared screenOrientation.
            ActivityInfo[] activityInfos = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activityInfo : activityInfos) {
                if (activityInfo.name.equals(activity.getClass().getName())) {
                    screenOrientation = activityInfo.screenOrientation;
                    break;
                }
            }
        } catch (Exception e) {
            KGLog.e("[sdk-log-community]", "toggleOrientation", e);
        }

        // Kept in its own try, so the request is still made with the fallback value when the
        // lookup failed.
        try {
            activity.setRequestedOrientation(screenOrientation);
        } catch (Exception e) {
            KGLog.e("[sdk-log-community]", "setRequestedOrientation", e);
        }
    }

    /**
     * 安全触控高度
     */
    public static int getSafeInsetTop() {
        Activity activity = KGTools.getActivity();
        // DisplayCutout exists only from Android P, so older versions report no inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = insets.getDisplayCutout();
            return displayCutout == null ? 0 : displayCutout.getSafeInsetTop();
        }

        return 0;
    }

    /**
     * 安全触控高度
     */
    public static int getSafeInsetBottom() {
        Activity activity = KGTools.getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = insets.getDisplayCutout();
            return displayCutout == null ? 0 : displayCutout.getSafeInsetBottom();
        }

        return 0;
    }

    /**
     * 最大刘海高度
     */
    public static int getNotchWidth() {
        Activity activity = KGTools.getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = insets.getDisplayCutout();
            // Takes the larger of the left and right safe insets; for example, left 0 and right 88
            // gives 88, and top and bottom are ignored.
            return displayCutout == null ? 0 : Math.max(displayCutout.getSafeInsetLeft(), displayCutout.getSafeInsetRight());
        }

        return 0;
    }

    /**
     * 最大刘海高度
     */
    public static int getMaxNotchWidth() {
        Activity activity = KGTools.getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout == null) {
                return 0;
            }

            // All four sides are collected, so the result is the deepest cutout whatever the
            // rotation.
            List<Integer> cutouts = Arrays.asList(
                    displayCutout.getSafeInsetBottom(),
                    displayCutout.getSafeInsetTop(),
                    displayCutout.getSafeInsetRight(),
                    displayCutout.getSafeInsetLeft()
            );

            return findMaxCutout(cutouts);
        }
        return 0;
    }

    /**
     * 查找最大刘海高度
     */
    private static int findMaxCutout(List<Integer> cutouts) {
        // Starting at 0 means an empty list gives 0; for example, [0, 120, 0, 0] gives 120.
        int max = 0;
        for (int value : cutouts) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * 将 url 统一后面不带 /
     */
    public static String formatUrl(String originUrl) {

        // A null or empty input gives "" instead of null.
        String formatUrl = "";
        if (!TextUtils.isEmpty(originUrl)) {
            formatUrl = originUrl;
            // url最后是否是 / 结尾, 是的话去掉
            if (formatUrl.endsWith("/")) {
                formatUrl = (String) formatUrl.subSequence(0, formatUrl.length() - 1);
            }
        }

        return formatUrl;
    }

}
