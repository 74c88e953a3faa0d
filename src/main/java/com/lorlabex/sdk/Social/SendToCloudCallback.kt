/*
 * Turns the cloud SDK's reply to one sendToCloud call into JSON with func "sendToSamsungCloud" and
 * code 1 on success or 0 on error. Both paths echo the key and value that were sent; the kinds map
 * the SDK returns is only logged. Replies whose tag differs from the sending kind tag are dropped.
 */
package com.lorlabex.sdk.Social

import com.lorlabex.tools.extend.ExtUtils
import com.samsung.android.game.cloudgame.dev.sdk.CloudDevCallback
import org.json.JSONObject

class SendToCloudCallback(
    private val data: Map<String, String>,
    private val kindTag: String,
    private val dataKey: String,
    private val dataValue: String,
    private val iBack: KGSamsungHelper.ICallback
) : CloudDevCallback {

    override fun onSuccess(tag: String, kinds: MutableMap<String, String>) {
        ExtUtils.logI("KGSamsungHelper::sendToCloud > onSuccess, tag:$tag, kinds:$kinds, data:$data")
        if (tag != kindTag) {
            return
        }
        JSONObject().apply {
            put("func","sendToSamsungCloud")
            put("code", 1)
            put("msg", "success")
            // Echoes what was sent, not what the SDK returned in kinds.
            put("key", dataKey)
            put("value", dataValue)
        }.let {
            ExtUtils.logD("KGSamsungHelper::sendToCloud > onSuccess, data: $it")
            ExtUtils.mainThread {
                iBack.invoke(data = it)
            }
        }
    }

    override fun onError(tag: String, reason: String) {
        ExtUtils.logE("KGSamsungHelper::sendToCloud > onError, tag:$tag, reason:$reason")
        if (tag != kindTag) {
            return
        }
        JSONObject().apply {
            put("func","sendToSamsungCloud")
            put("code", 0)
            // The reason follows "fail: " with a colon, unlike the "fail, " used by
            // RequestCloudCallback.
            put("msg", "fail: $reason")
            put("key", dataKey)
            put("value", dataValue)
        }.let {
            ExtUtils.logD("KGSamsungHelper::sendToCloud > onError, data: $it")
            ExtUtils.mainThread {
                // Posted to the main thread like the success path, so callers see both outcomes
                // there.
                iBack.invoke(data = it)
            }
        }
    }
}
