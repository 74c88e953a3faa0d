/*
 * Groups Android helpers for notification state and settings, asset reading, MIUI preinstall
 * checks, notch size and ids; both notch methods share getDisplayCutout, which needs the context
 * to be an Activity.
 */
package com.lorlabex.sdk.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.core.app.NotificationManagerCompat;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.AssetUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.util.UUID;

public class KGUtils {

    public static boolean isNotificationEnable(Context context) {
        // Reflects the user's app-level notification switch, not the state of any single channel.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the app's notification settings; before Android O, the app details page.
     */
    public static void goToSetting(Context context) {
        Intent intent;
        // ACTION_APP_NOTIFICATION_SETTINGS exists only from Android O and takes the package as an
        // extra; older releases open the details page by package URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        context.startActivity(intent);
    }

    /**
     * The asset's text, or "" when it cannot be read.
     */
    public static String getAssetsJsonConfig(String fileName) {
        return AssetUtil.getAssetsJsonConfig(KGSDK.getInstance().getContext(), fileName);
    }

    /**
     * Asks MIUI's own MiuiInit; false on any other system.
     */
    public static boolean isMiuiPreinstallApp(String pkg) {
        try {
            Class<?> miuiInit = Class.forName("miui.os.MiuiInit");
            // The boxed result is unboxed to boolean; a null there, like any reflection error, is
            // caught and gives false.
            return (Boolean) miuiInit.getMethod("isPreinstalledPackage", String.class).invoke(null, pkg);
        } catch (Throwable e) {
            KGLog.d("[sdk-log]", "[KGUtils|isMiuiPreinstallApp]==> not miui: " + e);
            return false;
        }
    }

    public static boolean isNotchScreen(Context context) {
        DisplayCutout cutout = getDisplayCutout(context);
        // A cutout with no bounding rects counts as no notch.
        return cutout != null && !cutout.getBoundingRects().isEmpty();
    }

    /**
     * The larger of the left and right safe insets, in px: the notch side of a landscape game.
     */
    public static int getNotchWidth(Context context) {
        DisplayCutout cutout = getDisplayCutout(context);
        // Example: in landscape with the notch on the left, safe insets of 80 and 0 give 80; no
        // cutout gives 0.
        return cutout == null ? 0 : Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
    }

    /**
     * Cutouts are reported from Android P; null before that or before the window is attached.
     */
    private static DisplayCutout getDisplayCutout(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        // The cast makes any context that is not an Activity throw ClassCastException.
        WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    public static String createUuid() {
        // A fresh random 36-character UUID string on every call.
        return UUID.randomUUID().toString();
    }

    public static String md5(String text) {
        return KGTools.md5(text);
    }
}
