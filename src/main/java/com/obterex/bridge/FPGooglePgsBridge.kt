/*
 * Exposes static entry points that Unity calls to drive a Google Play Games layer, and sends each
 * result back as a JSON string to the FPSDKGooglePgsCallback method of a Unity GameObject.
 * Parameters are parsed on the calling thread through FPGooglePgsBridgeCodec, and a parse failure
 * sends a -1200 failure reply and stops. Valid calls then run on the main thread, where a
 * synchronous exception becomes a function-specific failure code when one is given. Every reply
 * goes through sendReply, which drops it unless setGameObject has already stored a non-blank name,
 * so setGameObject must come first.
 */
package com.obterex.bridge

import android.app.Activity
import com.`milavia`.sdk.base.data.FunReply
import com.lorlabex.tools.unity.KGUnityHelper
import com.`milavia`.sdk.base.utils.ExtUtils
import com.obterex.sdk.google.pgs.FPGooglePgs
import com.obterex.sdk.google.pgs.data.Achievement
import com.unity3d.player.UnityPlayer
import org.json.JSONObject

/**
 * Unity bridge entry for Google Play Games Services.
 *
 * Unity 调用静态方法，并通过 FPSDKGooglePgsCallback 接收回调。
 */
object FPGooglePgsBridge {

    private const val TAG = "FPGooglePgsBridge"
    private const val CALLBACK_METHOD = "FPSDKGooglePgsCallback"
    private const val FUNC_INIT = "init"
    private const val FUNC_LOGIN = "login"
    private const val FUNC_REPORT_ACHIEVEMENT = "reportAchievement"
    private const val FUNC_QUERY_REMOTE_ACHIEVEMENT_STATES = "queryRemoteAchievementStates"
    private const val FUNC_SHOW_ACHIEVEMENTS = "showAchievements"

    @Volatile
    private var gameObjectName: String? = null

    @JvmStatic
    fun setGameObject(name: String?) {
        // Trims the name and maps blank to null, so "  Obj " is stored as "Obj" and "   " is
        // stored as null.
        gameObjectName = name?.trim()?.takeIf { it.isNotEmpty() }
        ExtUtils.logI("$TAG >> setGameObject > name: $gameObjectName")
        if (gameObjectName == null) {
            ExtUtils.logW("$TAG >> setGameObject > gameObject name is empty")
        }
    }

    @JvmStatic
    fun init(paramsJson: String?) {
        val params = parseWithReply(FUNC_INIT) {
            FPGooglePgsBridgeCodec.normalizeInitParams(paramsJson)
        } ?: return

        // -1000 is sent only if FPGooglePgs.init throws synchronously; failures it reports through
        // its callback arrive as its own reply.
        runOnMain(FUNC_INIT, callbackFailureCode = -1000) {
            FPGooglePgs.init(params) { reply -> sendReply(FUNC_INIT, reply) }
        }
    }

    @JvmStatic
    fun login() {
        runOnMain(FUNC_LOGIN, callbackFailureCode = -1001) {
            // requireUnityActivity has already sent a -1201 reply when it returns null, so
            // returning here avoids a second failure reply.
            val activity = requireUnityActivity(FUNC_LOGIN) ?: return@runOnMain
            FPGooglePgs.login(activity) { reply -> sendReply(FUNC_LOGIN, reply) }
        }
    }

    @JvmStatic
    fun onAppResumed() {
        // No callbackFailureCode is passed, so an exception here is only logged and Unity receives
        // no reply.
        runOnMain("onAppResumed") {
            FPGooglePgs.onAppResumed()
        }
    }

    @JvmStatic
    fun reportAchievement(paramsJson: String?) {
        val achievement = parseWithReply(FUNC_REPORT_ACHIEVEMENT) {
            FPGooglePgsBridgeCodec.parseAchievement(paramsJson)
        } ?: return

        runOnMain(FUNC_REPORT_ACHIEVEMENT, callbackFailureCode = -1103) {
            FPGooglePgs.reportAchievement(achievement) { reply ->
                sendReply(FUNC_REPORT_ACHIEVEMENT, reply)
            }
        }
    }

    @JvmStatic
    fun queryRemoteAchievementStates(paramsJson: String?) {
        val params = parseWithReply(FUNC_QUERY_REMOTE_ACHIEVEMENT_STATES) {
            FPGooglePgsBridgeCodec.parseQuery(paramsJson)
        } ?: return

        runOnMain(FUNC_QUERY_REMOTE_ACHIEVEMENT_STATES, callbackFailureCode = -1105) {
            FPGooglePgs.queryRemoteAchievementStates(params.achievementIds, params.forceReload) { reply ->
                sendReply(FUNC_QUERY_REMOTE_ACHIEVEMENT_STATES, reply)
            }
        }
    }

    @JvmStatic
    fun showAchievements() {
        runOnMain(FUNC_SHOW_ACHIEVEMENTS, callbackFailureCode = -1104) {
            val activity = requireUnityActivity(FUNC_SHOW_ACHIEVEMENTS) ?: return@runOnMain
            FPGooglePgs.showAchievements(activity) { reply ->
                sendReply(FUNC_SHOW_ACHIEVEMENTS, reply)
            }
        }
    }

    @JvmStatic
    fun recordGameEvent(paramsJson: String?) {
        // Unlike the other entry points, invalid event params are only logged; no failure reply is
        // sent to Unity.
        val eventProperties = runCatching {
            FPGooglePgsBridgeCodec.parseGameEvent(paramsJson)
        }.getOrElse { error ->
            ExtUtils.logE("$TAG >> recordGameEvent > invalid params: ${error.message}", error)
            return
        }

        runOnMain("recordGameEvent") {
            FPGooglePgs.recordGameEvent(eventProperties)
        }
    }

    @JvmStatic
    fun requestEventsUpload() {
        runOnMain("requestEventsUpload") {
            FPGooglePgs.requestEventsUpload()
        }
    }

    private fun requireUnityActivity(func: String): Activity? {
        // A throw while reading currentActivity is logged and then treated the same as a null
        // activity.
        val activity = runCatching { UnityPlayer.currentActivity }
            .onFailure { error -> ExtUtils.logE("$TAG >> $func > read Unity currentActivity failed", error) }
            .getOrNull()

        if (activity == null) {
            sendLocalFailure(func, -1201, "Unity currentActivity is unavailable")
        }
        return activity
    }

    private fun <T> parseWithReply(func: String, parse: () -> T): T? {
        // On any exception this logs, replies with -1200 and the exception message, and returns
        // null, which callers use to stop with ?: return.
        return runCatching { parse() }
            .onFailure { error ->
                ExtUtils.logE("$TAG >> $func > invalid params: ${error.message}", error)
                sendLocalFailure(func, -1200, error.message ?: "invalid params")
            }
            .getOrNull()
    }

    /**
     * Exceptions are caught inside the posted block, after the public method has returned, so the
     * only way Unity learns of them is the failure reply.
     */
    private fun runOnMain(func: String, callbackFailureCode: Int? = null, action: () -> Unit) {
        ExtUtils.mainThread {
            runCatching { action() }
                .onFailure { error ->
                    ExtUtils.logE("$TAG >> $func > synchronous call failed", error)
                    if (callbackFailureCode != null) {
                        sendLocalFailure(
                            func,
                            callbackFailureCode,
                            "${func} failed: ${error.message}",
                        )
                    }
                }
        }
    }

    private fun sendLocalFailure(func: String, code: Int, message: String) {
        sendReply(func, FunReply.failure<Any>(code = code, msg = message))
    }

    private fun <T> sendReply(func: String, reply: FunReply<T>) {
        val json = runCatching {
            FPGooglePgsBridgeCodec.buildEnvelope(func, reply).toString()
        }.getOrElse { error ->
            ExtUtils.logE("$TAG >> $func > serialize callback failed", error)
            // Fallback envelope with the same keys as buildEnvelope, so Unity can still read a
            // failure when the reply data cannot be serialized.
            JSONObject().apply {
                put("func", func)
                put("success", false)
                put("code", -1200)
                put("msg", "serialize callback failed: ${error.message}")
                put("data", JSONObject.NULL)
            }.toString()
        }

        // Serialization runs on the caller's thread, but the GameObject check and send are posted
        // to the main thread, so the name read is whatever is stored when the post runs.
        ExtUtils.mainThread {
            val name = gameObjectName
            if (name.isNullOrBlank()) {
                ExtUtils.logE("$TAG >> $func > callback dropped because GameObject is not set")
                return@mainThread
            }
            ExtUtils.logI("$TAG >> $func > callback: $json")
            KGUnityHelper.sendToUnity(name, CALLBACK_METHOD, json)
        }
    }
}
