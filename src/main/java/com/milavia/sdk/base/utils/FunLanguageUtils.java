/*
 * Applies a language chosen by code to an Activity and remembers the result in static state. init
 * posts its work to the UI thread. There it maps the code to a Locale, sets the window's layout
 * direction, compares the new locale with the activity's current one, and only if they differ
 * builds a localized Context and stores it with the Locale. getContext, getLocale and
 * getLocaleLang read that state. Before init has applied a change, getContext returns null and
 * getLocale falls back to the default locale.
 */
package com.milavia.sdk.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.util.Locale;

public class FunLanguageUtils {
    private static Context context;
    private static Locale locale;
    private static boolean isLTR = true;//是否是从左到右的文字布局模式

    /**
     * 设置语言时保存的context及locale
     *
     * @return
     */
    public static Context getContext() {
        return context;
    }

    /**
     * 当前设置的语言
     *
     * @return
     */
    public static Locale getLocale() {
        if (null == locale) {
            return Locale.getDefault();
        } else {
            return locale;
        }
    }

    /**
     * 当前语言名称
     *
     * @return
     */
    public static String getLocaleLang() {
        // "zh" with country "CN" gives "zh-cn", and "zh" with any other country, including none,
        // gives "zh-tw". "in" becomes "id", and both "ms" and "my" become "my"; every other
        // language code passes through, for example "ja". The "my" result maps back to
        // Locale("ms") in getLocaleByLangCode.
        String lang = "";
        Locale locale = getLocale();
        if (null != locale) {
            lang = locale.getLanguage();
            String country = locale.getCountry();
            if (lang.contains("zh")) {
                if (country.equals("CN")) {
                    lang = "zh-cn";
                } else {
                    lang = "zh-tw";
                }
            } else {
                switch (lang) {
                    case "in":
                        lang = "id";
                        break;
                    case "ms":
                    case "my":
                        lang = "my";
                        break;
                }
            }
        }
        return lang;
    }

    /**
     * 默认语言布局方向:左至右
     *
     * @return
     */
    public static boolean isLTR() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean isLayoutLtr = true;
            Activity activity = FunSdk.getActivity();
            if (activity != null) {
                // The result is false only when init chose right-to-left and the current
                // activity's content view is also right-to-left; with no activity it is true.
                isLayoutLtr = activity.findViewById(android.R.id.content).getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
            }
            return isLTR || isLayoutLtr;
        }
        // Below API 17 the layout direction is never consulted.
        return true;
    }


    public static void init(Activity context, String defualtLang) {
        // An empty code returns at once and leaves all stored state untouched.
        if (TextUtils.isEmpty(defualtLang)) {
            return;
        }
        // Views and configuration are changed on the UI thread, so context, locale and isLTR may
        // not yet be updated when init returns.
        ThreadUtil.runOnUI(() -> {
            Locale locale = getLocaleByLangCode(defualtLang);
            if (null == locale) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Only the exact lowercase code "ar" selects right-to-left; any other code,
                // including "AR", resets the window to left-to-right.
                int viewDirection = "ar".equals(defualtLang) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
                context.getWindow().getDecorView().setLayoutDirection(viewDirection);
                isLTR = viewDirection == View.LAYOUT_DIRECTION_LTR;
            }

            Configuration conf = context.getResources().getConfiguration();
            Locale localeOld = null;
            // On API 24 and above, the primary locale is read from the LocaleList, and conf.locale
            // serves as the fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList locales = conf.getLocales();
                if (locales.size() > 0) {
                    localeOld = locales.get(0);
                }
            }
            if (localeOld == null) {
                localeOld = conf.locale;
            }
            // 如果相同，不做改变
            if (null != localeOld && toLowerCase(locale.getLanguage()).equals(toLowerCase(localeOld.getLanguage()))
                    && locale.getCountry().equals(localeOld.getCountry())) {
                // If language (case-insensitive) and country match, nothing is saved. For example,
                // "ja" on a device whose locale is plain ja returns here, but on ja_JP the
                // countries "" and "JP" differ, so the update goes ahead.
                return;
            }

            // update the locale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList list = new LocaleList(locale);
                conf.setLocales(list);
                conf.setLocale(locale);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                conf.setLocale(locale);
            } else {
                conf.locale = locale;
            }

            try {
                //更新界面时需要主线程执行
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // createConfigurationContext returns a separate Context carrying the locale,
                    // so localized resources should be read through getContext().
                    saveContent(context.createConfigurationContext(conf), locale);
                } else {
                    // Below API 17 the activity's resources are updated in place, and the activity
                    // itself is stored.
                    context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
                    saveContent(context, locale);
                }
            } catch (Exception e) {
                // On failure, context and locale keep their earlier values even though the layout
                // direction may already have changed.
                FunLog.e("FunLanguageUtils", "changeLang Exception=> ", e);
            }
        });
    }

    /**
     * 保存设置的语言后生成的Context
     *
     * @param context
     * @param locale
     */
    private static void saveContent(Context context, Locale locale) {
        FunLanguageUtils.context = context;
        FunLanguageUtils.locale = locale;
    }

    private static String toLowerCase(String str) {
        // A null or empty string is passed through unchanged.
        return TextUtils.isEmpty(str) ? str : str.toLowerCase(Locale.ENGLISH);
    }

    private static Locale getLocaleByLangCode(String langCode) {
        if (null == langCode) {
            return Locale.getDefault();
        }

        Locale locale;
        // Codes match case-insensitively, and Chinese accepts both "-" and "_". "id" maps to the
        // legacy Locale("in"), and "ms" and "my" map to Locale("ms"). An unlisted code such as
        // "ar" becomes new Locale(langCode).
        switch (langCode.toLowerCase(Locale.ENGLISH)) {
            case "en":
                locale = Locale.ENGLISH;
                break;
            case "ja":
                locale = Locale.JAPANESE;
                break;
            case "ko":
                locale = Locale.KOREAN;
                break;
            case "zh-cn":
            case "zh_cn":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh-tw":
            case "zh_tw":
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "ms":
            case "my":
                locale = new Locale("ms");
                break;
            case "id":
                locale = new Locale("in");
                break;
            case "de":
                locale = Locale.GERMAN;
                break;
            case "fr":
                locale = Locale.FRENCH;
                break;
            case "it":
                locale = Locale.ITALIAN;
                break;
            case "es":
                locale = new Locale("es");
                break;
            default:
                try {
                    locale = new Locale(langCode);
                } catch (Exception e) {
                    locale = Locale.getDefault();
                }
        }
        return locale;
    }
}
