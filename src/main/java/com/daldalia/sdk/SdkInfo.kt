/*
 * Passes a fixed plugin name, version strings and hash to FunLog.logVersion on each print call.
 */
package com.daldalia.sdk

import com.`milavia`.sdk.base.log.FunLog

import kotlin.jvm.JvmStatic

internal object SdkInfo {
    @JvmStatic
    fun print() {
        // Every Throwable is discarded, so print never throws to its caller.
        try {
            FunLog.logVersion("fp.plugins.fun-base", "26.2.0", "26.2.0", "fccc4c3335f5e1951b538d96447954586d93ef8c")
        }catch (e: Throwable){}
    }

}
