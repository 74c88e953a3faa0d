/*
 * Gates all Android logging on one DEBUG flag, read once in the static initializer through
 * KGTools' application context. Its starting value comes from the host app's BuildConfig.DEBUG or,
 * failing that, a "kg_sdk_debug_log" boolean resource. BUILD_DEBUG marks that the flag came from
 * build, resource or config rather than a plain runtime call, and this limits what setDebug may
 * change. Every print method returns at once when DEBUG is false. The info variants split long
 * text into 4000-character lines, and the formatted variants build their text with
 * StrUtil.formatStr before delegating to the plain methods.
 */
package com.lorlabex.tools;

import android.content.res.Resources;
import android.util.Log;

import org.json.JSONObject;

public class KGLog {
    public static final String _TAG = "[sdk-log]";

    /**
     * 是否开启debug模式，默认false
     */
    private static boolean DEBUG = false;
    /**
     * BuildConfig or res,是否存在修改权限
     */
    private static boolean BUILD_DEBUG = false;
    /**
     * Largest number of characters passed to one Log.i call; longer info messages are split at
     * this size.
     */
    private static final int CHUNK_SIZE = 4000;

    static {
        // Looks up the app's BuildConfig class by package name through KGTools.getField; an
        // exception here is caught and only logged, leaving both flags false.
        try {
            String buildClsName = KGTools.getAppContext().getPackageName() + ".BuildConfig";
            Object object = KGTools.getField(buildClsName, "DEBUG");
            // A null field value counts as false; a value that is not a Boolean throws on the cast
            // and ends in the catch below.
            Boolean debug = object != null && (boolean) object;
            if (Boolean.TRUE.equals(debug)) {
                DEBUG = BUILD_DEBUG = true;
            }
        } catch (Exception e) {
            Log.w(_TAG, "[KGLog]==> not find KGLog debug class config:" + e.getMessage());
        }

        // The resource is read only when BuildConfig did not turn debug on. Its mere presence sets
        // BUILD_DEBUG, even when its value is false.
        if (!DEBUG) {
            try {
                String packageName = KGTools.getAppContext().getPackageName();
                Resources resources = KGTools.getAppContext().getResources();
                int debugId = resources.getIdentifier("kg_sdk_debug_log", "bool", packageName);
                if (debugId > 0) {
                    BUILD_DEBUG = true;
                    DEBUG = resources.getBoolean(debugId);
                }
            } catch (Exception e) {
                Log.w(_TAG, "[KGLog]==> set KGLog debug res config:" + e.getMessage());
            }
        }
    }

    /**
     * All three level checks return the same flag; there is no per-level setting.
     */
    public static boolean isLogV() {
        return DEBUG;
    }

    public static boolean isLogD() {
        return DEBUG;
    }

    public static boolean isLogI() {
        return DEBUG;
    }

    /**
     * 设置打印的日志等级
     *
     * @param log_level 日志等级
     */
    @Deprecated
    public static void setLogLevel(int log_level) {
    }

    /**
     * 通过渠道 or 包的方式无法改变日志状态
     */
    public static void setDebug(boolean debug) {
        // Ignored only while both flags are true. After a debug BuildConfig or a true resource,
        // setDebug(false) has no effect; when the resource is false (BUILD_DEBUG true, DEBUG
        // false), setDebug(true) still turns logging on.
        if (BUILD_DEBUG && DEBUG) return;
        DEBUG = debug;
    }

    /**
     * 通过接口配置进行debug log开启
     */
    public static void setDebugConfig(boolean debug) {
        // Unlike setDebug, this always applies and also sets BUILD_DEBUG. After
        // setDebugConfig(true), later setDebug calls are ignored; after setDebugConfig(false),
        // setDebug can still change the flag.
        BUILD_DEBUG = true;
        DEBUG = debug;
    }

    /**
     * 打印v日志
     *
     * @param tag 标签
     * @param msg 日志部分
     */
    public static void v(String tag, String msg) {
        if (!DEBUG) return;
        Log.v(tag, msg);
    }

    /**
     * 打印v日志
     *
     * @param tag     标签
     * @param msgHead 日志头部
     * @param msg     日志部分
     */
    public static void v(String tag, String msgHead, Object msg) {
        if (!DEBUG) return;

        // StringBuilder.append writes "null" for a null part, and the parts are joined without a
        // separator.
        StringBuilder sb = new StringBuilder(128);
        sb.append(msgHead);
        sb.append(msg);
        Log.v(tag, sb.toString());
    }

    /**
     * 打印v日志
     *
     * @param tag  标签
     * @param head 日志头部
     * @param msg  日志部分
     * @param msg2 日志部分
     */
    public static void v(String tag, String head, Object msg, Object msg2) {
        if (!DEBUG) return;

        StringBuilder sb = new StringBuilder(128);
        sb.append(head);
        sb.append(msg);
        sb.append(msg2);
        Log.v(tag, sb.toString());
    }


    /**
     * 打印d日志
     *
     * @param tag 标签
     * @param msg 日志部分
     */
    public static void d(String tag, String msg) {
        if (!DEBUG) return;
        Log.d(tag, msg);
    }

    /**
     * 打印d日志
     *
     * @param tag 标签
     * @param msg 日志部分
     * @param tr  异常
     */
    public static void d(String tag, String msg, Exception tr) {
        if (!DEBUG) return;
        Log.d(tag, msg, tr);
    }

    /**
     * 打印d日志
     *
     * @param tag 标签
     * @param msg 日志部分
     * @param tr  异常
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (!DEBUG) return;
        Log.d(tag, msg, tr);
    }

    /**
     * 打印i日志
     *
     * @param tag 标签
     * @param msg 日志部分
     */
    public static void i(String tag, String msg) {
        if (!DEBUG) return;
        final int length = StrUtil.length(msg);
        // Messages of 4000 characters or more are printed in slices: a 9000-character message
        // gives three lines covering 0–4000, 4000–8000 and 8000–9000. An exception in any slice is
        // logged as a warning and stops the remaining slices.
        if (length >= CHUNK_SIZE) {
            if (msg == null) return;
            for (int index = 0; index < length; index += CHUNK_SIZE) {
                try {
                    int count = Math.min(length - index, CHUNK_SIZE);
                    Log.i(tag, msg.substring(index, index + count));
                } catch (Exception e) {
                    Log.w(tag, "[KGLog|i|1]==> print log info failed", e);
                    break;
                }
            }
        } else {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msgHead, Object msg) {
        if (!DEBUG) return;

        StringBuilder sb = new StringBuilder(256);
        sb.append(msgHead);
        sb.append(msg);
        String infoMsg = sb.toString();
        // Same slicing as the single-string version, applied to the head and message joined
        // together.
        final int length = StrUtil.length(infoMsg);

        if (length >= CHUNK_SIZE) {
            for (int index = 0; index < length; index += CHUNK_SIZE) {
                try {
                    int count = Math.min(length - index, CHUNK_SIZE);
                    Log.i(tag, infoMsg.substring(index, index + count));
                } catch (Exception e) {
                    Log.w(tag, "[KGLog|i|2]==> print log info failed", e);
                    break;
                }
            }
        } else {
            Log.i(tag, infoMsg);
        }
    }

    public static void i(String tag, String head, Object msg, Object msg2) {
        if (!DEBUG) return;

        StringBuilder sb = new StringBuilder(256);
        sb.append(head);
        sb.append(msg);
        sb.append(msg2);
        String infoMsg = sb.toString();
        final int length = StrUtil.length(infoMsg);

        if (length >= CHUNK_SIZE) {
            for (int index = 0; index < length; index += CHUNK_SIZE) {
                try {
                    int count = Math.min(length - index, CHUNK_SIZE);
                    Log.i(tag, infoMsg.substring(index, index + count));
                } catch (Exception e) {
                    Log.w(tag, "[KGLog|i|3]==> print log info failed", e);
                    break;
                }
            }
        } else {
            Log.i(tag, infoMsg);
        }
    }


    /**
     * 打印w日志
     *
     * @param tag 标签
     * @param msg 日志部分
     */
    public static void w(String tag, String msg) {
        if (!DEBUG) return;
        Log.w(tag, msg);
    }

    /**
     * 打印w日志
     *
     * @param tag 标签
     * @param msg 日志部分
     * @param tr  异常
     */
    public static void w(String tag, String msg, Exception tr) {
        if (!DEBUG) return;
        Log.w(tag, msg, tr);
    }

    /**
     * 打印w日志
     *
     * @param tag 标签
     * @param msg 日志部分
     * @param tr  异常
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (!DEBUG) return;
        Log.w(tag, msg, tr);
    }

    /**
     * 打印e日志
     *
     * @param tag 标签
     * @param msg 日志部分
     */
    public static void e(String tag, String msg) {
        if (!DEBUG) return;
        Log.e(tag, msg);
    }

    /**
     * 打印e日志
     *
     * @param tag 标签
     * @param msg 日志部分
     * @param tr  异常
     */
    public static void e(String tag, String msg, Exception tr) {
        if (!DEBUG) return;
        Log.e(tag, msg, tr);
    }

    /**
     * 打印e日志
     *
     * @param tag 标签
     * @param msg 日志部分
     * @param tr  异常
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (!DEBUG) return;
        Log.e(tag, msg, tr);
    }

    @Deprecated
    public static void format(int logLevel, String format, Object... args) {
        if (!DEBUG) return;

        // A level other than the five android.util.Log constants matched here prints nothing.
        switch (logLevel) {
            case Log.VERBOSE:
                KGLog.v(_TAG, StrUtil.formatStr(format, args));
                break;
            case Log.DEBUG:
                KGLog.d(_TAG, StrUtil.formatStr(format, args));
                break;
            case Log.INFO:
                KGLog.i(_TAG, StrUtil.formatStr(format, args));
                break;
            case Log.WARN:
                KGLog.w(_TAG, StrUtil.formatStr(format, args));
                break;
            case Log.ERROR:
                KGLog.e(_TAG, StrUtil.formatStr(format, args));
                break;
        }
    }

    //=======================================================================

    public static void v_F(String tag, String format, Object... args) {
        // The early return skips the formatting work when logging is off.
        if (!DEBUG) return;
        v(tag, StrUtil.formatStr(format, args));
    }

    public static void d_F(String tag, String format, Object... args) {
        if (!DEBUG) return;
        d(tag, StrUtil.formatStr(format, args));
    }

    public static void i_F(String tag, String format, Object... args) {
        if (!DEBUG) return;
        i(tag, StrUtil.formatStr(format, args));
    }

    public static void w_F(String tag, String format, Object... args) {
        if (!DEBUG) return;
        w(tag, StrUtil.formatStr(format, args));
    }

    public static void e_F(String tag, String format, Object... args) {
        if (!DEBUG) return;
        e(tag, StrUtil.formatStr(format, args));
    }

    //===================================json start===========================================

    public static void json(JSONObject jsonObject) {
    }

    public static void json(String jsonString) {
    }

    //===================================json end===========================================
    //根据当前调用栈 获取文件名和方法名
    private static StringBuilder getFileNameAndMethodName() {
        // Element 0 is this method and element 1 the logging method that called it, so index 2 is
        // that method's caller. The substring drops the five-character ".java" suffix, so
        // "KGLog.java" with method "i" gives "[KGLog|i] ==>\n".
        final StackTraceElement targetStack = new Exception().getStackTrace()[2];
        StringBuilder callerClazzName = new StringBuilder();
        final String className = targetStack.getFileName();
        callerClazzName.append('[')
                .append(className.substring(0, className.length() - 5))
                .append('|')
                .append(targetStack.getMethodName()).append("] ==>\n");

        return callerClazzName;
    }
}
