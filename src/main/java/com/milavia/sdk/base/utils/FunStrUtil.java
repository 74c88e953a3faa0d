/*
 * String helpers for brace-placeholder and key-replacement formatting, null-safe toString,
 * phone-number masking, and number parsing that logs bad input and falls back to 0 or a default.
 * Most methods return an empty or default value instead of throwing.
 */
package com.milavia.sdk.base.utils;

import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;

public final class FunStrUtil {

    public static String format(String format, Object... args) {
        try {
            // An empty format or no args returns the format unchanged, and a null format stays
            // null.
            if (TextUtils.isEmpty(format) || args.length == 0) return format;
            final StringBuilder sb = new StringBuilder(format.length() * 2);
            int argIndex = 0;
            int startIndex = 0;
            int startP = 0;
            int endP = 0;
            int lastEndP = 0;
            for (int i = 0, length = format.length(); i < length; i++) {
                char c = format.charAt(i);
                // A '{' records where a placeholder starts and a later '}' ends it. The text
                // between the braces is ignored, so args are used strictly in order. Example:
                // "a{0}b{1}" with "x","y" appends "a" and "x" at i=3, then "b" and "y" at i=7,
                // giving "axby".
                if (c == markLeft) {
                    startP = i;
                } else if (c == markRight) {
                    ++lastEndP;
                    endP = i;
                }
                if (lastEndP > 0 && endP > startP) {
                    lastEndP = 0;
                    sb.append(format, startIndex, startP);
                    sb.append(args[argIndex++]);
                    startIndex = endP + 1;
                }
            }
            sb.append(format, startIndex, format.length());
            return sb.toString();
        } catch (Exception e) {
            final StringBuilder sb = new StringBuilder(format.length() * 2);
            sb.append(format).append('#');
            for (Object obj : args) {
                sb.append(obj).append('|');
            }
            FunLog.w("[StrUtil|format] str format failed: {0}", sb, e);
            return "";
        }
    }

    public static String format(String format, String[] what, String... with) {
        // Empty or mismatched arrays return the format through toString, so a null format stays
        // null.
        if (TextUtils.isEmpty(format) || with.length == 0 || what.length != with.length)
            return toString(format);
        final StringBuilder sb = new StringBuilder();
        int startIndex = 0;
        for (int i = 0; i < what.length; i++) {
            String key = what[i];
            // Each key is found at its first occurrence in the whole format, so keys must be
            // listed in the order they appear, or index would fall before startIndex. Absent keys
            // are skipped. Example: "Hi NAME, ID" with {"NAME","ID"} and {"Bo","7"} gives "Hi Bo,
            // 7".
            final int index = format.indexOf(key);
            if (index < 0) {
                continue;
            }
            sb.append(format, startIndex, index);
            startIndex = index + key.length();
            sb.append(with[i]);
        }
        sb.append(format, startIndex, format.length());
        return sb.toString();
    }

    public static String toString(Object object) {
        if (object == null) {
            FunLog.d("[FunStrUtil|toString] obj is null");
            return null;
        }
        return object.toString();
    }

    public static String toString(Object object, String defValue) {
        if (object == null) {
            return defValue;
        }
        return object.toString();
    }

    public static String encryptPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        final int length = phoneNumber.length();
        // Masks the four characters that sit 8th to 5th from the end. Example: "13812345678" has
        // length 11, so startIndex 3 gives "138****5678". Input shorter than 8 characters returns
        // "".
        final int startIndex = length - 8;
        if (startIndex < 0) {
            FunLog.w("[FunStrUtil|encryptPhoneNumber] phone number error");
            return "";
        }
        sb.append(phoneNumber, 0, startIndex);
        sb.append("****");
        sb.append(phoneNumber, startIndex + 4, length);
        return sb.toString();
    }

    public static int toInt(String str) {
        int i = 0;
        // Null, empty or unparsable input returns 0, and parse failures are logged.
        if (!TextUtils.isEmpty(str)) {
            try {
                i = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                FunLog.w("[FunStrUtil|toInt] parse failed, str:[{0}]", str, e);
            }
        }
        return i;
    }

    public static long toLong(String str) {
        long result = 0;
        if (!TextUtils.isEmpty(str)) {
            try {
                result = Long.parseLong(str);
            } catch (NumberFormatException e) {
                FunLog.w("[FunStrUtil|toLong] parse failed, str:[{0}]", str, e);
            }
        }
        return result;
    }

    public static long toLong(String str, long defaultValue) {
        long result = defaultValue;
        if (!TextUtils.isEmpty(str)) {
            try {
                result = Long.parseLong(str);
            } catch (NumberFormatException e) {
                FunLog.w("[FunStrUtil|toLong] parse failed, str:[{0}]", str, e);
            }
        }
        return result;
    }

    public static float toFloat(String str) {
        float i = 0f;
        if (!TextUtils.isEmpty(str)) {
            try {
                i = Float.parseFloat(str);
            } catch (NumberFormatException e) {
                FunLog.w("[FunStrUtil|toFloat] parse failed, str:[{0}]", str, e);
            }
        }
        return i;
    }

    public static int length(CharSequence str) {
        return str == null ? 0 : str.length();
    }

    private static final int markLeft = '{';
    private static final int markRight = '}';

}
