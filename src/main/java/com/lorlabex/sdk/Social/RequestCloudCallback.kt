/*
 * Turns the cloud SDK's reply to one requestCloud call into JSON with func "requestSamsungCloud"
 * and code 1 on success or 0 on error. The reply is delivered to ICallback on the main thread.
 * Replies whose tag differs from the kind tag of the request are logged and dropped.
 */
package com.lorlabex.sdk.Social

import com.lorlabex.tools.extend.ExtUtils
import com.samsung.android.game.cloudgame.dev.sdk.CloudDevCallback
import org.json.JSONObject

class RequestCloudCallback(
    private val key: String,
    private val kindTag: String,
    private val iBack: KGSamsungHelper.ICallback
) : CloudDevCallback {

    override fun onSuccess(tag: String, kinds: MutableMap<String, String>) {
        ExtUtils.logI("KGSamsungHelper::requestCloud > onSuccess, tag:$tag, key:$key, kinds:$kinds")
        if (tag != kindTag) {
            return
        }
        // A missing key still reports code 1, with an empty value.
        val value: String = kinds.getOrDefault(key, "")
        JSONObject().apply {
            put("func","requestSamsungCloud")
            put("code", 1)
            put("key", key)
            put("value", value)
            put("msg", "success")
        }.let {
            ExtUtils.logD("KGSamsungHelper::requestCloud > onSuccess, data: $it")
            // Delivery goes through mainThread, so callers get the reply there whatever thread the
            // SDK calls back on.
            ExtUtils.mainThread {
                iBack.invoke(data = it)
            }
        }
    }

    override fun onError(tag: String, reason: String) {
        ExtUtils.logE("KGSamsungHelper::requestCloud > onError, tag:$tag, reason:$reason")
        if (tag != kindTag) {
            return
        }
        JSONObject().apply {
            put("func","requestSamsungCloud")
            put("code", 0)
            put("key", key)
            // On error, the value is always empty and msg carries the SDK's reason after "fail, ".
            put("value", "")
            put("msg", "fail, $reason")
        }.let {
            ExtUtils.logD("KGSamsungHelper::requestCloud > onError, data: $it")
            ExtUtils.mainThread {
                iBack.invoke(data = it)
            }
        }
    }
}
