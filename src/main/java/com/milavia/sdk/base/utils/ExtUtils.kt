/*
 * Kotlin shortcuts over FunLog, ThreadUtil and FunSdk. The log calls take an optional throwable,
 * and isTrue checks a boolean that may be null.
 */
package com.`milavia`.sdk.base.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import com.`milavia`.sdk.base.FunSdk
import com.`milavia`.sdk.base.log.FunLog
import com.`milavia`.sdk.base.utils.thread.ThreadUtil

/**
 * Short helpers for the Kotlin modules: logging, the UI thread and the Fun base's activity and
 * context.
 */
object ExtUtils {

    fun logD(msg: String) = FunLog.d(msg)

    /**
     * FunLog.i is called without a throwable, so the stack trace is appended to the message text
     * after a newline.
     */
    fun logI(msg: String, tr: Throwable? = null) = FunLog.i(if (tr == null) msg else msg + "\n" + Log.getStackTraceString(tr))

    /**
     * The overload is chosen by whether tr is null, so a null throwable never reaches FunLog.w.
     */
    fun logW(msg: String, tr: Throwable? = null) = if (tr == null) FunLog.w(msg) else FunLog.w(msg, tr)

    fun logE(msg: String, tr: Throwable? = null) = if (tr == null) FunLog.e(msg) else FunLog.e(msg, tr)

    fun logVersion(module: String, version: String, version2: String, commit: String) =
        FunLog.logVersion(module, version, version2, commit)

    /**
     * Runs block at once on the UI thread, otherwise posts it there.
     */
    fun mainThread(block: () -> Unit) = ThreadUtil.runOnUI(block)

    /**
     * Nullable because FunSdk returns whatever was last set, which may be nothing yet.
     */
    fun sdkAppContext(): Context? = FunSdk.getAppContext()

    fun sdkActivity(): Activity? = FunSdk.getActivity()

    /**
     * Null counts as false: isTrue(null) is false and isTrue(true) is true.
     */
    fun isTrue(value: Boolean?): Boolean = value == true
}
