/*
 * String helpers: null-tolerant checks and conversions, placeholder substitution into plain or
 * coloured Spannable text, and in-order replacement of "{...}" markers. Each format overload
 * replaces only the first occurrence of each target and returns the source unchanged when the
 * targets and values don't match up. formatStr returns the source untouched if any exception
 * occurs while it works.
 */
package com.lorlabex.tools;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

public class StrUtil {

    /**
     * Empty string
     */
    public static final String EMPTY = "";

    /**
     * <p>Checks if a CharSequence is null, empty ("") or consists only of space characters.</p>
     *
     * <pre>
     * StrUtil.isBlank(null)      = true
     * StrUtil.isBlank("")        = true
     * StrUtil.isBlank(" ")       = true
     * StrUtil.isBlank("bob")     = false
     * StrUtil.isBlank("  bob  ") = false
     * </pre>
     *
     * @param cs the CharSequence to check, may be null
     * @return {@code true} if the CharSequence is null, empty or only spaces
     *
     */
    public static boolean isBlank(CharSequence cs) {
        // Only the space character counts as blank, so "\t" or "\n" gives false here, unlike a
        // trim-based check.
        if (TextUtils.isEmpty(cs)) { return true; }
        boolean isBlank = true;
        for (int i = 0; i < cs.length(); i++) {
            if (cs.charAt(i) != ' ') {
                isBlank = false;
                break;
            }
        }
        return isBlank;
    }

    public static int length(CharSequence cs) {
        return (cs == null) ? 0 : cs.length();
    }

    public static String toString(final Object obj) {
        if (obj == null) {
            if (KGLog.isLogD()) { KGLog.d("[sdk-log]", "[StrUtil|toString]==> obj is null"); }
            return null;
        } else {
            return obj.toString();
        }
    }

    public static String toString(final Object obj, final String defValue) {
        if (obj == null) {
            if (KGLog.isLogD()) { KGLog.d("[sdk-log]", "[StrUtil|toString]==> obj is null, return defVal: " + defValue); }
            return defValue;
        } else {
            return obj.toString();
        }
    }

    /**
     * 返回一个替换过的字符串
     * @param source        模版
     * @param target        要被替换掉的目标占位符
     * @param value         目标占位符应该被替换的值
     */
    public static String format(String source, String target, String value) {
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(target)) {
            // Routing through toString keeps null as null (with a debug log) and "" as "".
            return toString(source);
        }

        // Only the first match is replaced: format("a%sb%s", "%s", "X") appends "a", then "X",
        // then the rest from index 3, giving "aXb%s".
        final int sIndex = source.indexOf(target);
        if (sIndex < 0) {
            return source;
        }
        final StringBuilder builder = new StringBuilder();
        // 开头源串
        builder.append(source, 0, sIndex);
        // 替换
        builder.append(value);
        // 末端源串
        builder.append(source, sIndex + target.length(), source.length());
        return builder.toString();
    }

    /**
     * 返回一个替换过的字符串
     */
    public static String format(String source, String[] targets, String... values) {
        // No values, or a count unequal to the number of targets, returns the source as it is.
        if (TextUtils.isEmpty(source) || values.length == 0 || targets.length != values.length) {
            return toString(source);
        }

        final StringBuilder builder = new StringBuilder();
        // 上一个索引
        int before = 0;
        for (int index = 0; index < targets.length; index++) {
            String target = targets[index];
            // Each target is searched from the start of source, so targets must appear in the text
            // in array order. For "Hi {a}, {b}!" with values X and Y, the result is "Hi ", X, ",
            // ", Y, "!" giving "Hi X, Y!". A target that is not found is skipped, and its value is
            // dropped.
            int sIndex = source.indexOf(target);
            if (sIndex >= 0) {
                // 从头开始或上一个替换到当前位置
                builder.append(source, before, sIndex);
                // 移过占位符位置
                before = sIndex + target.length();
                // 追加被替换的字符
                builder.append(values[index]);
            }
        }
        // 末尾源串
        builder.append(source, before, source.length());
        return builder.toString();
    }

    /**
     * Same in-order replacement as the String overload, but the result is a Spannable. When
     * targetColor is non-empty it is parsed by Color.parseColor, which throws
     * IllegalArgumentException for an unrecognised colour string, and every inserted value is
     * coloured.
     */
    public static Spannable format(String source, String targetColor, String[] targets, String[] values) {
        if (TextUtils.isEmpty(source) || values.length == 0 || targets.length != values.length) {
            return new SpannableString(source);
        }
        ForegroundColorSpan valueColor = null;
        if (!TextUtils.isEmpty(targetColor)) {
            valueColor = new ForegroundColorSpan(Color.parseColor(targetColor));
        }
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        // 上一个索引
        int before = 0;
        for (int vIndex = 0; vIndex < targets.length; vIndex++) {
            String target = targets[vIndex];
            int sIndex = source.indexOf(target);
            if (sIndex >= 0) {
                // 从头开始或上一个替换到当前位置
                builder.append(source, before, sIndex);
                // 移过占位符位置
                before = sIndex + target.length();

                // 追加被替换的字符
                int start = builder.length();
                String value = values[vIndex];
                builder.append(value);

                // 需要做染色（每段使用独立的span，同一span对象只能标记一个区间）
                if (valueColor != null) {
                    // SPAN_INCLUSIVE_EXCLUSIVE means text later inserted at the value's start
                    // takes the colour, and text inserted at its end does not.
                    builder.setSpan(new ForegroundColorSpan(valueColor.getForegroundColor()), start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // 末尾源串
        builder.append(source, before, source.length());
        return builder;
    }

    /**
     * Replaces each "{...}" marker in turn with the next value's toString, discarding the text
     * between the braces. formatStr("id={x}, n={}", 7, "k") gives "id=7, n=k". Extra values are
     * ignored.
     */
    public static String formatStr(String source, Object... values) {
        try {
            if (TextUtils.isEmpty(source) || values.length == 0) {
                return source;
            }
            int vIndex = 0;
            final StringBuilder builder = new StringBuilder();
            int before = 0;
            int startIndex = 0;
            int endIndex = 0;
            int flag = 0;
            for (int i = 0; i < source.length(); i++) {
                char c = source.charAt(i);
                if (c == '{') {
                    // With nested braces such as "{{a}", the latest '{' wins, so the outer '{'
                    // stays in the output.
                    startIndex = i;
                } else if (c == '}') {
                    endIndex = i;
                    flag++;
                }

                // A stray '}' after a replacement leaves startIndex behind before, so the append
                // throws. That exception, like running out of values, ends in the catch below.
                if (flag > 0 && endIndex > startIndex) {
                    builder.append(source, before, startIndex);
                    builder.append(values[vIndex++]);
                    before = endIndex + 1;
                    flag = 0;
                }
            }
            builder.append(source, before, source.length());
            return builder.toString();
        } catch (Exception e) {
            KGLog.e("[sdk-log]", "[StrUtil|formatStr] ==> ", e);
            // On any failure the untouched template is returned rather than a partly built string.
            return source;
        }
    }

}
