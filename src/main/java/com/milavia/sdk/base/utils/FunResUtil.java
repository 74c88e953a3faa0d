/*
 * Looks up app resources by name at runtime through Resources.getIdentifier and hands out unique
 * ids for views and for activity request codes. Strings come from a language-specific context when
 * one exists and from the application context otherwise. Colors and drawables use the current
 * activity, and booleans use the application context. A missing name gives an empty string, 0 or
 * false rather than an exception.
 */
package com.milavia.sdk.base.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;

import java.util.concurrent.atomic.AtomicInteger;

public final class FunResUtil {

    /**
     * Created lazily on first use below API 17, starting at 1 so that 0 (View.NO_ID) is never
     * handed out.
     */
    private static AtomicInteger sNextGeneratedId;
    /**
     * Source of buildRequestCode; its range stays clear of fixed request codes and of KGTools'.
     */
    private static final AtomicInteger sNextRequestCode = new AtomicInteger(0x6000);

    public static String getString(String name) {
        Context languageContext = FunLanguageUtils.getContext();
        Context context;
        // The language context comes first, so the string follows the locale the SDK selected
        // rather than the system one.
        if (languageContext == null) {
            context = FunSdk.getAppContext();
        } else {
            context = languageContext;
        }
        if (context == null) {
            return "";
        }
        Resources resources = context.getResources();
        int strId = resources.getIdentifier(name, "string", context.getPackageName());
        if (strId <= 0) {
            FunLog.d("[FunResUtil|getString]==> not found string: {0}", name);
            return "";
        }
        return resources.getString(strId);
    }

    public static int getColor(String name) {
        Resources resources = FunSdk.getActivity().getResources();
        int colorId = resources.getIdentifier(name, "color", FunSdk.getActivity().getPackageName());
        // A missing color returns 0, which as a color int is fully transparent, so callers cannot
        // tell it apart from a real transparent color.
        if (colorId <= 0) {
            return 0;
        }
        return resources.getColor(colorId);
    }

    public static int getDrawable(String name) {
        Resources resources = FunSdk.getActivity().getResources();
        // Returns the resource id itself, or 0 when the name is not found, not a Drawable.
        return resources.getIdentifier(name, "drawable", FunSdk.getActivity().getPackageName());
    }

    public static boolean getBool(String name) {
        Context context = FunSdk.getAppContext();
        Resources resources = context.getResources();
        int boolId = resources.getIdentifier(name, "bool", context.getPackageName());
        if (boolId <= 0) {
            FunLog.d("[FunResUtil|getBool] not found bool: {0}", name);
            return false;
        }
        return resources.getBoolean(boolId);
    }

    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        } else {
            if (sNextGeneratedId == null) {
                sNextGeneratedId = new AtomicInteger(1);
            }

            int result;
            int newValue;
            do {
                result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                // This is mostly a way to guard against accidentally returning View.NO_ID.
                newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            } while (!sNextGeneratedId.compareAndSet(result, newValue));
            return result;
        }
    }

    /**
     * A new startActivityForResult request code on each call.
     */
    public static int buildRequestCode() {
        // The counter is incremented before it is returned, so the first call yields 0x6001.
        return sNextRequestCode.incrementAndGet();
    }
}
