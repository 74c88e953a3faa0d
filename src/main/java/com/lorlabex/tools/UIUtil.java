/*
 * Looks up resources for a fixed package by name, resolves strings in a language chosen by a
 * "lang" property, and does size and aspect-ratio math for layouts. Localized lookups go through
 * getResourcesByLangCode. On SDK versions above 17 it keeps a configuration context in a soft
 * reference. On older versions it rewrites the application Resources locale, tracked by
 * CURRENT_LOCAL, which a lifecycle callback clears on every resume and pause. Screen size is read
 * lazily from the current activity's content view and cached in shared KGTools fields.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;
import java.util.Locale;

public class UIUtil {

    static {
        // Clearing CURRENT_LOCAL on resume and pause makes the older-SDK path re-apply the chosen
        // locale on the next localized lookup. It has no effect on the soft-reference cache.
        KGActivityLifecycle.instance().registerLifecycle(new KGActivityLifecycle.LifecycleCallback() {
            @Override
            public void onResumed(Activity activity) {
                CURRENT_LOCAL = null;
            }

            @Override
            public void onPaused(Activity activity) {
                CURRENT_LOCAL = null;
            }
        });
    }

    public static Drawable getDrawable(Context context, String drawableName) {
        Resources res = context.getApplicationContext().getResources();
        // Names are resolved against KGTools.pkgName, not the context's package, so resources must
        // live under that package.
        int id = res.getIdentifier(drawableName, "drawable", KGTools.pkgName);
        if (id <= 0) {
            KGLog.w_F("[sdk-log-tools]", "[UIUtil|getDrawable]==> not found drawable: {0}", drawableName);
            // A missing drawable falls back to a transparent one instead of failing. getDrawableId
            // does the same.
            id = R.drawable.kg_tools__transparent;
        }

        return res.getDrawable(id);
    }

    public static int getDrawableId(Context context, String drawableName) {
        Resources res = context.getApplicationContext().getResources();
        int id = res.getIdentifier(drawableName, "drawable", KGTools.pkgName);
        if (id <= 0) {
            KGLog.w_F("[sdk-log-tools]", "[UIUtil|getDrawableId]==> not found drawable: {0}", drawableName);
            id = R.drawable.kg_tools__transparent;
        }
        return id;
    }

    public static int getColor(Context context, String colorName) {
        Resources res = context.getApplicationContext().getResources();
        int id = res.getIdentifier(colorName, "color", KGTools.pkgName);
        if (id <= 0) {
            KGLog.w_F("[sdk-log-tools]", "[UIUtil|getColor]==> not found color: {0}", colorName);
            // A missing color gives 0, which as an ARGB int is fully transparent black.
            return 0;
        }
        return res.getColor(id);
    }

    public static int getId(Context context, String idName) {
        Resources r = context.getResources();
        int id = r.getIdentifier(idName, "id", KGTools.pkgName);

        // A missing id is only logged, and the non-positive value is returned to the caller.
        if (id <= 0) {
            KGLog.w_F("[sdk-log-tools]", "[UIUtil|getId]==> not found id: {0}", idName);
        }
        return id;
    }

    public static String getString(Context context, String strName) {
        Resources res = context.getResources();
        int id = res.getIdentifier(strName, "string", KGTools.pkgName);

        String str = "";
        if (id <= 0) {
            KGLog.w_F("[sdk-log-tools]", "[UIUtil|getString]==> not found string: {0}", strName);
        } else {
            // Found names are resolved through the language-aware lookup. A missing name gives an
            // empty string.
            str = getString(context, id);
        }
        return str;
    }

    public static int scWidth() {
        // A zero width means the value is not cached yet. Both dimensions are read together, and
        // stay uncached if the content view has not been laid out.
        if (KGTools.scWidth == 0) {
            ViewGroup activityContentView = KGTools.getActivityContentView(KGTools.getActivity());
            KGTools.scWidth = activityContentView.getWidth();
            KGTools.scHeight = activityContentView.getHeight();
        }
        return KGTools.scWidth;
    }

    public static int scHeight() {
        if (KGTools.scHeight == 0) {
            ViewGroup activityContentView = KGTools.getActivityContentView(KGTools.getActivity());
            KGTools.scWidth = activityContentView.getWidth();
            KGTools.scHeight = activityContentView.getHeight();
        }
        return KGTools.scHeight;
    }

    /**
     * Locale applied to the application Resources on the older-SDK path. Null means it must be
     * applied again.
     */
    static Locale CURRENT_LOCAL;

    /**
     * Localized context for newer SDKs. It is soft-referenced so the garbage collector may drop
     * it, and it is rebuilt on demand.
     */
    static SoftReference<Context> sLanguageContextSoftRef;

    public static Locale getLocaleByLangCode() {
        Locale current_language = Locale.getDefault();
        // Without a "lang" property the device's default locale is used.
        String langCode = (String) KGTools.getProperties("lang");
        if (langCode == null) {
            return current_language;
        }
        // Codes are lowercased with a fixed locale so matching does not depend on the device
        // language. For example, "ZH-CN" becomes "zh-cn".
        langCode = langCode.toLowerCase(Locale.ENGLISH);
        switch (langCode) {
            case "en":
                current_language = Locale.ENGLISH;
                break;
            // Both underscore and hyphen spellings are accepted for the Chinese variants.
            case "zh_cn":
            case "zh-cn":
                current_language = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh_tw":
            case "zh-tw":
                current_language = Locale.TRADITIONAL_CHINESE;
                break;
            case "fr":
                current_language = Locale.FRENCH;
                break;
            case "de":
                current_language = Locale.GERMAN;
                break;
            case "ja":
                current_language = Locale.JAPANESE;
                break;
            case "it":
                current_language = Locale.ITALIAN;
                break;
            case "ko":
                current_language = Locale.KOREAN;
                break;
            case "ru":
                current_language = new Locale("ru");
                break;
            case "tr":
                current_language = new Locale("tr");
                break;
            case "th":
                current_language = new Locale("th");
                break;
            case "pt":
                current_language = new Locale("pt");
                break;
            case "vi":
                current_language = new Locale("vi");
                break;
            // The code "my" is mapped to the locale "ms", as written here.
            case "my":
                current_language = new Locale("ms");
                break;
            case "es":
                current_language = new Locale("es");
                break;
            case "nl":
                current_language = new Locale("nl");
                break;
            case "sv":
                current_language = new Locale("sv");
                break;
            // The code "id" is mapped to the locale "in", as written here.
            case "id":
                current_language = new Locale("in");
                break;
            case "ar":
                current_language = new Locale("ar");
                break;
            case "pl":
                current_language = new Locale("pl");
                break;
            // An unrecognised code falls back to the default locale.
            default:
                break;
        }
        return current_language;
    }

    public static Spanned getHtml(Context context, int id) {
        String html = getResourcesByLangCode(context).getString(id);
        return Html.fromHtml(html);
    }

    public static CharSequence getText(Context context, int id) {
        return getResourcesByLangCode(context).getText(id);
    }

    public static String getString(Context context, int id) {
        return getResourcesByLangCode(context).getString(id);
    }

    private static Resources getResourcesByLangCode(Context context) {
        // Newer SDKs get a separate configuration context, so the application Resources are left
        // untouched.
        if (Build.VERSION.SDK_INT > 17) {
            // Once cached, the localized context is reused, and a later change to "lang" takes
            // effect only after the soft reference is cleared.
            Context languageContext = sLanguageContextSoftRef == null ? null : sLanguageContextSoftRef.get();
            if (languageContext == null) {
                Resources resources = context.getApplicationContext().getResources();
                // The configuration is copied, so the original Resources configuration is not
                // changed on this path.
                Configuration conf = new Configuration(resources.getConfiguration());
                conf.locale = getLocaleByLangCode();
                languageContext = context.createConfigurationContext(conf);
                sLanguageContextSoftRef = new SoftReference<>(languageContext);
            }
            return languageContext.getResources();
        } else {
            if (CURRENT_LOCAL == null) {
                Resources resources = context.getApplicationContext().getResources();
                Configuration conf = new Configuration(resources.getConfiguration());
                conf.locale = getLocaleByLangCode();
                // Older SDKs change the shared application Resources in place, which affects every
                // later lookup through them.
                resources.updateConfiguration(conf, resources.getDisplayMetrics());
                CURRENT_LOCAL = conf.locale;
            }
            return context.getApplicationContext().getResources();
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        // The result is truncated. At density 2.0, 10.6dp gives 21.2, which becomes 21.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, dm);
    }

    public static float sp2px(Context context, float spValue) {
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, dm);
    }

    @Deprecated
    public static int[] calculateViewSize(int parentWidth, int parentHeight, int margin, float widthRatio, float viewRatio) {
        int width = (int) (parentWidth * widthRatio);
        int height = (int) (width / viewRatio);
        int space = parentHeight - height - margin;
        KGLog.d_F("[sdk-log-tools]", "[UIUtil|calculateViewSize]==> space: {0}", space);
        if (space < 0) {
            return calculateViewSize(parentWidth, parentHeight, margin, widthRatio - 0.07f, viewRatio);
        }
        return new int[]{width, height};
    }

    /**
     * Fills the parent width and falls back to full height when that overflows. Example: 1000x500
     * parent at 16:9 gives height 562, which is too tall, so the result is 888x500.
     */
    public static int[] calculateViewSize(int parentWidth, int parentHeight, float viewRatio) {
        int width = parentWidth;
        int height = (int) (width / viewRatio);
        if (height > parentHeight) {
            height = parentHeight;
            width = (int) (height * viewRatio);
        }
        return new int[]{width, height};
    }

    public static int getRatioWidth(Drawable drawable, int height) {
        int realWidth = drawable.getMinimumWidth();
        int realHeight = drawable.getMinimumHeight();
        // Multiplies before dividing to keep integer precision: a 200x100 drawable at height 50
        // gives 100. A zero intrinsic height throws ArithmeticException.
        return realWidth * height / realHeight;
    }

    @Deprecated
    public static int getRatioHeight(Drawable drawable, int width) {
        int realWidth = drawable.getMinimumWidth();
        int realHeight = drawable.getMinimumHeight();
        return realHeight * width / realWidth;
    }

    /**
     * 计算 View 的适应比例
     *
     * @param axureSize 原型尺寸
     * @return 适应比例
     */
    public static float calculateScale(int[] axureSize) {
        ViewGroup activityContentView = KGTools.getActivityContentView(KGTools.getActivity());
        float scaleX = activityContentView.getWidth() * 1.0f / axureSize[0];
        float scaleY = activityContentView.getHeight() * 1.0f / axureSize[1];
        return Math.min(scaleX, scaleY);
    }
}
