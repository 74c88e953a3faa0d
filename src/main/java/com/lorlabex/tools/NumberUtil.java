/*
 * Converts strings to int, float or long without throwing: null or empty input gives zero
 * directly, and text the parser rejects is logged as a warning with the offending string, then
 * also yields zero.
 */
package com.lorlabex.tools;

import android.text.TextUtils;

public class NumberUtil {

    public static int toInt(String str) {
        // Zero is returned for null, "", and malformed input such as "12a", so a caller cannot
        // tell a stored "0" from a failed parse.
        int output = 0;
        if (!TextUtils.isEmpty(str)) {
            try {
                output = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                KGLog.w("[sdk-log-tools]", "[NumberUtil | toInt] ==> parse failed: str=" + str, e);
            }
        }
        return output;
    }

    public static float toFloat(String str) {
        float output = 0;
        if (!TextUtils.isEmpty(str)){
            try {
                output = Float.parseFloat(str);
            } catch (NumberFormatException e) {
                KGLog.w("[sdk-log-tools]", "[NumberUtil | toFloat] ==> parse failed: str=" + str, e);
            }
        }
        return output;
    }

    public static long toLong(String value) {
        long output = 0;
        if (!TextUtils.isEmpty(value)) {
            try {
                output = Long.parseLong(value);
            } catch (NumberFormatException e) {
                KGLog.w("[sdk-log-tools]", "[NumberUtil | toLong] ==> parse failed: str=" + value, e);
            }
        }
        return output;
    }

}
