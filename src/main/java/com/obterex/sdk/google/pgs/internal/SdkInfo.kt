/*
 * Holds this module's log tag and logs its identifier, version strings and build hash through
 * ExtUtils.
 */
package com.obterex.sdk.google.pgs.internal

import com.`milavia`.sdk.base.utils.ExtUtils

internal object SdkInfo {
    const val TAG = "FPGooglePgs"
    internal fun print() {
        ExtUtils.logVersion(
            "fp.obterex.google-pgs",
            "26.7.9",
            "26.7.9",
            "9f46d70285e83dfc9862507931ea5c95d7ec68a7",
        )
    }
}
