/*
 * Wraps android.util.Log under the fixed tag F+Sdk, with one static switch that silences every
 * public method when it is turned off. The v, d and i calls and the single-string w go through
 * log, which splits long text into 4000-character pieces before switchLog picks the Log level. The
 * e calls and the other w overloads write to Log directly in one piece. Varargs overloads first
 * pass through format, which fills {} placeholders in order, expands Throwable arguments into
 * stack traces and appends leftover arguments after a separator.
 */
package com.milavia.sdk.base.log;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 快速高效的 打印日志方法
 */
public final class FunLog {

    public static final String TAG = "F+Sdk";

    /**
     * Starts true, so output prints until setLogEnable(false); every public method checks it first
     * and returns before doing any formatting work.
     */
    private static boolean DEBUG = true;

    /**
     * 允许|禁止打印日志
     */
    public static void setLogEnable(boolean isEnable) {
        DEBUG = isEnable;
    }

    /**
     * One line naming a module, its versions and the commit it was built from.
     */
    public static void logVersion(String module, String version, String version2, String commit) {
        if (!DEBUG) return;
        Log.i(TAG, "[version] " + module + ": " + version + " (" + version2 + "), commit " + commit);
    }

    public static void v(String msg) {
        if (!DEBUG) return;
        log(Log.VERBOSE, msg);
    }

    public static void v(String str, Object... args) {
        if (!DEBUG) return;
        log(Log.VERBOSE, format(str, args));
    }

    public static void d(String msg) {
        if (!DEBUG) return;
        log(Log.DEBUG, msg);
    }

    public static void d(String str, Object... args) {
        if (!DEBUG) return;
        log(Log.DEBUG, format(str, args));
    }

    public static void i(String msg) {
        if (!DEBUG) return;
        log(Log.INFO, msg);
    }

    public static void i(String str, Object... args) {
        if (!DEBUG) return;
        log(Log.INFO, format(str, args));
    }

    public static void w(String msg) {
        if (!DEBUG) return;
        log(Log.WARN, msg);
    }

    public static void w(String msg, Throwable tr) {
        if (!DEBUG) return;
        Log.w(TAG, msg, tr);
    }

    public static void w(String str, Object... args) {
        if (!DEBUG) return;
        Log.w(TAG, format(str, args));
    }

    public static void e(String msg) {
        if (!DEBUG) return;
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        if (!DEBUG) return;
        Log.e(TAG, msg, tr);
    }

    public static void e(String str, Object... args) {
        if (!DEBUG) return;
        Log.e(TAG, format(str, args));
    }

    private static final int CHUNK_SIZE = 4000; // logcat 过滤掉了4k以上的不展示

    private static void log(int level, String msg) {
        // A null message prints nothing.
        if (null == msg) return;
        // 简单判断 不超过 分段标准范围的 直接打印
        final int len = msg.length();
        // A message of exactly 4000 characters takes the else branch, where it still prints as a
        // single piece.
        if (len < CHUNK_SIZE) {
            switchLog(level, msg);
        } else {
            // 超出了 4k 分段打印
            try {
                // Example: a 9000-character message prints as pieces of 4000, 4000 and 1000; count
                // shrinks only on the last piece, so substring never runs past the end.
                for (int i = 0; i < len; i += CHUNK_SIZE) {
                    int count = Math.min(len - i, CHUNK_SIZE);
                    String chunk = msg.substring(i, i + count);
                    switchLog(level, chunk);
                }
            } catch (Exception e) {
                Log.w(TAG, "[FunLog|log] print log info failed: " + msg, e);
            }
        }
    }

    /**
     * logcat 打印日志的级别
     * <p/>
     * {@link #v(String)}
     * <br>{@link #v(String, Object...)}
     */
    private static void switchLog(int level, String msg) {
        // Any level other than these five, such as Log.ASSERT, is dropped without output.
        switch (level) {
            case Log.VERBOSE:
                Log.v(TAG, msg);
                break;
            case Log.DEBUG:
                Log.d(TAG, msg);
                break;
            case Log.INFO:
                Log.i(TAG, msg);
                break;
            case Log.WARN:
                Log.w(TAG, msg);
                break;
            case Log.ERROR:
                Log.e(TAG, msg);
                break;
        }
    }

    private static String format(String str, Object... args) {
        // 过滤
        // 空串、null 不打印
        // 没有参数 不需要解析
        if ((TextUtils.isEmpty(str)) || (0 == args.length)) {
            return str;
        }
        try {
            // 初始容量取两倍长度[需要注意 getStackTrace 非常长]
            final int len = str.length();
            StringBuilder sb = new StringBuilder(len * 2);
            int replaceIndex = 0;
            int newStart = 0;
            int left = 0;
            int right = 0;
            int count = 0;
            // The scan remembers the latest '{' and '}' positions; once a '}' lies after the
            // latest '{', the span from that '{' through the '}' is replaced by the next argument,
            // whatever sits between the braces. Trace: "a{}b{}c" with 1, 2 gives "a1b2c".
            for (int i = 0; i < len; i++) {
                char c = str.charAt(i);
                if ('{' == c) {
                    left = i;
                } else if ('}' == c) {
                    right = i;
                    count++;
                }
                // count > 0 =====> 当前假设为解析{}...{}...{} 所以这里只用一个来判断..其实应该是一对...
                // right > left ====> 确保 当前的 {} 是 {} -- 防止 {...}..} 对于其 出现 }...} 这类型的不匹配BUG, 认定为不匹配, 放弃往后解析
                if ((count > 0) && (right > left)) {
                    // 先添加{}解析之前的
                    sb.append(str, newStart, left);
                    // 开始下一个的截断起始点
                    newStart = right + 1;
                    // Resetting count makes the next replacement wait for a fresh '}'.
                    count = 0;
                    // 用参数替换 {}
                    Object obj = args[replaceIndex];
                    // 对于异常进行特殊处理, 打印的是堆栈信息
                    if (obj instanceof Throwable) {
                        sb.append('\n');
                        sb.append(getStackTrace((Throwable) obj));
                    } else {
                        sb.append(obj);
                    }
                    replaceIndex++;
                }
            }
            // Copies the text after the last replaced pair, or the whole template if no pair
            // matched.
            sb.append(str, newStart, str.length());
            // 处理 占位符{} 的数量 与 args 长度不匹配的情况:
            // 如果占位符少了:在日志尾部添加, 方便追溯
            // 如果占位符多了:不做处理
            if (replaceIndex < args.length) {
                sb.append("\n--------------------------------------------------\n");
                for (int i = replaceIndex; i < args.length; i++) {
                    Object obj = args[i];
                    // 对于异常进行特殊处理, 打印的是堆栈信息
                    if (obj instanceof Throwable) {
                        sb.append('\n');
                        sb.append(getStackTrace((Throwable) obj));
                    } else {
                        sb.append(" $<");
                        sb.append(obj);
                        sb.append('>');
                    }
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // Builds a warning from the raw template and each argument followed by '|', logs it
            // through w(String, Throwable), then falls through to return an empty string.
            StringBuilder sb = new StringBuilder(str.length() * 2);
            sb.append("[FunLog|format] str format failed: ").append(str).append('#');
            for (Object obj : args) {
                sb.append(obj).append('|');
            }
            w(sb.toString(), e);
        }
        return "";
    }

    private static String getStackTrace(Throwable throwable) {
        Throwable tr = throwable;
        while (null != tr) {
            tr = tr.getCause();
        }
        // printStackTrace also writes any "Caused by" chain, so the returned text covers nested
        // causes.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

}
