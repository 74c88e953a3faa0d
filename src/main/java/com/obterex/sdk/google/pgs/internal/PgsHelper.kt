/*
 * Wraps Google Play Games Services for the SDK: initialization, sign-in, achievement reporting and
 * display, remote achievement queries, and custom game events. Login, resume handling, achievement
 * reporting and remote queries first check the isInit flag that init sets, and fail with -1000
 * (or, on resume, just return) when it is unset. An achievement report passes through validate,
 * then an authentication check. When the player is not signed in, the achievement is parked in
 * pendingQueue, which is drained after a successful login, on resume when authenticated, or
 * together with the next report that finds the player authenticated. Callers get results through
 * IReply as FunReply values: code 1 on success, negative codes on failure.
 */
package com.obterex.sdk.google.pgs.internal

import android.app.Activity
import com.`milavia`.sdk.base.data.FunReply
import com.`milavia`.sdk.base.data.FunReply.Companion.onFailure
import com.`milavia`.sdk.base.data.FunReply.Companion.onSuccess
import com.`milavia`.sdk.base.interfaces.IReply
import com.`milavia`.sdk.base.utils.ExtUtils
import com.`milavia`.sdk.base.utils.FunResUtil
import com.obterex.sdk.google.pgs.data.Achievement
import com.obterex.sdk.google.pgs.internal.SdkInfo.TAG
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.PlayGamesSdk
import com.google.android.gms.games.playergameevent.PlayerGameEvent
import org.json.JSONObject

/**
 * Google Play Games Services 核心操作类
 */
internal class PgsHelper {

    /**
     * Becomes true only after PlayGamesSdk.initialize returns without throwing, and nothing here
     * sets it back to false.
     */
    private var isInit: Boolean = false

    /** 延迟 上报成就队列 */
    private val pendingQueue = PendingAchievementQueue()

    /**
     * 初始化
     */
    internal fun init(params: JSONObject, reply: IReply<String>?) {
        ExtUtils.logD("$TAG >> PgsHelper::init > params: $params")

        // Any exception from initialize is turned into a -1000 failure instead of propagating;
        // isInit stays false because its assignment comes after the call.
        runCatching {
            PlayGamesSdk.initialize(ExtUtils.sdkAppContext())
            this.isInit = true
        }.onSuccess {
            ExtUtils.logD("$TAG >> PgsHelper::init > success")
            success(reply, "init success")
        }.onFailure {
            ExtUtils.logW("$TAG >> PgsHelper::init > init fail", it)
            failure(reply, -1000, "init fail, ${it.message}")
        }
    }

    /**
     * 登录
     */
    internal fun login(activity: Activity, reply: IReply<JSONObject>?) {
        if (!this.ensureInitialized(reply)) return

        PlayGames.getGamesSignInClient(activity)
            .signIn()
            .addOnSuccessListener {
                ExtUtils.logI("$TAG >> PgsHelper::login > onSuccess, isAuthenticated: ${it.isAuthenticated}")
                // A successful task can still carry isAuthenticated false; that case gets the same
                // -1001 code as a task failure.
                if (it.isAuthenticated) {
                    this.success(reply, "login pgs success")
                    // The caller is answered before the queued achievements are dispatched, and
                    // those flushed achievements get no reply of their own.
                    this.flushPendingQueue()
                } else {
                    this.failure(reply, -1001, "login pgs fail, onSuccess, but isAuthenticated is false")
                }
            }
            .addOnFailureListener {
                ExtUtils.logW("$TAG >> PgsHelper::login > onFailure", it)
                this.failure(reply, -1001, "login pgs fail, onFail: $it")
            }
            .addOnCanceledListener {
                ExtUtils.logI("$TAG >> PgsHelper::login > onCanceled")
                this.failure(reply, -1002, "login pgs fail, onCanceled")
            }
            .addOnCompleteListener {
                ExtUtils.logI("$TAG >> PgsHelper::login > onComplete")
            }
    }

    /**
     * resume 到前台
     */
    internal fun onResumed() {
        ExtUtils.logD("$TAG >> PgsHelper::onResumed")
        // The null reply means an uninitialized helper only logs and returns.
        if (!this.ensureInitialized<Any>(null)) return
        val authTask = PlayGames.getGamesSignInClient(ExtUtils.sdkActivity()).isAuthenticated
        authTask.addOnSuccessListener {
            ExtUtils.logI("$TAG >> PgsHelper::onResumed > isAuth: ${it.isAuthenticated}")
            // Only a successful, authenticated check drains the queue; a failed task adds no
            // listener, so it is ignored.
            if (it.isAuthenticated) {
                this.flushPendingQueue()
            }
        }
    }

    /**
     * 成就 上报
     */
    internal fun reportAchievement(achievement: Achievement, reply: IReply<Achievement>?) {
        ExtUtils.logD("$TAG >> PgsHelper::reportAchievement > $achievement")
        if (!this.ensureInitialized(reply)) return
        // Validation runs before any sign-in check, so an invalid achievement is answered directly
        // with validate's failure and is never queued.
        this.validate(achievement)
            .onSuccess {
                this.report(achievement, reply)
            }
            .onFailure { reply?.onReply(it) }
    }

    /**
     * 显示成就 ui
     */
    fun showAchievements(activity: Activity, reply: IReply<String>?) {
        // No init check here, unlike the other public calls.
        PlayGames.getGamesSignInClient(activity)
            .isAuthenticated
            .addOnCompleteListener {
                ExtUtils.logI("$TAG >> PgsHelper::showAchievements > isAuthenticated.isSuccess: ${it.isSuccessful}")
                // Requires both a successful task and an authenticated result; isTrue covers a
                // null result.
                if (it.isSuccessful && ExtUtils.isTrue(it.result?.isAuthenticated)) {
                    val achievementsClient = PlayGames.getAchievementsClient(activity)
                    achievementsClient.achievementsIntent
                        .addOnSuccessListener {
                            ExtUtils.logI("$TAG >> PgsHelper::showAchievements > get intent success")
                            runCatching {
                                // Launching can throw; that is caught and reported as -1104.
                                // Success only means the activity was started.
                                activity.startActivityForResult(it, RC_ACHIEVEMENTS_UI)
                            }.onSuccess {
                                ExtUtils.logI("$TAG >> PgsHelper::showAchievements > start activity success")
                                this.success(reply, "show achievements ui success")
                            }.onFailure {
                                ExtUtils.logI("$TAG >> PgsHelper::showAchievements > start activity fail", it)
                                this.failure(reply, -1104, "start activity fail, ${it.message}")
                            }
                        }
                        .addOnFailureListener {
                            ExtUtils.logW("$TAG >> PgsHelper::showAchievements > get intent fail", it)
                            this.failure(reply, -1104, "open achievements ui fail, ${it.message}")
                        }
                        .addOnCanceledListener {
                            ExtUtils.logW("$TAG >> PgsHelper::showAchievements > canceled")
                            this.failure(reply, -1104, "open achievements ui fail, canceled")
                        }
                } else {
                    // Covers both a failed check and an unauthenticated player; in the second case
                    // there is no exception, so the message ends in "null".
                    this.failure(reply, -1003, "open achievements ui fail, because pgs is not login # ${it.exception?.message}")
                    ExtUtils.logW("$TAG >> PgsHelper::showAchievements > isAuthenticated.fail", it.exception)
                }
            }
    }

    /**
     * 上报自定义游戏事件
     */
    internal fun recordGameEvent(params: Map<String, Any?>) {
        // A missing, non-String or blank event_name drops the event after a warning.
        val eventName = params["event_name"] as? String
        if (eventName.isNullOrBlank()) {
            ExtUtils.logW("$TAG >> PgsHelper::recordGameEvent > event_name is empty")
            return
        }

        val eventBuilder = PlayerGameEvent.Builder(eventName)
        // If event_params is absent or not a Map, the event is still recorded, just without
        // properties.
        val eventParams = params["event_params"] as? Map<*, *>
        eventParams?.forEach { (rawKey, rawValue) ->
            val key = rawKey as? String
            // Entries with a non-String or blank key, or a null or JSONObject.NULL value, are
            // skipped.
            if (key.isNullOrBlank() || rawValue == null || rawValue == JSONObject.NULL) {
                return@forEach
            }
            when (rawValue) {
                is String -> eventBuilder.addProperty(key, rawValue)
                is Boolean -> eventBuilder.addProperty(key, rawValue)
                is Number -> {
                    // Integer types widen to Long and Float/Double to Double, so 3 becomes 3L and
                    // 2.5f becomes 2.5; any other Number falls back to its string form.
                    when (rawValue) {
                        is Byte, is Short, is Int, is Long -> eventBuilder.addProperty(key, rawValue.toLong())
                        is Float, is Double -> eventBuilder.addProperty(key, rawValue.toDouble())
                        else -> eventBuilder.addProperty(key, rawValue.toString())
                    }
                }
                else -> eventBuilder.addProperty(key, rawValue.toString())
            }
        }

        // No init check, and the returned task is not observed, so recording is fire-and-forget.
        val activity = ExtUtils.sdkActivity()
        PlayGames.getGameStatsClient(activity).recordEvent(eventBuilder.build())
    }

    /**
     * 请求立即上传 GPGS 游戏事件
     */
    internal fun requestEventsUpload() {
        val activity = ExtUtils.sdkActivity()
        // Fire-and-forget: nothing observes the result and there is no init check.
        PlayGames.getGameStatsClient(activity).requestEventsUpload()
    }

    /**
     * 查询远端成就状态，不写入 ObteRex 本地成就表。
     */
    internal fun queryRemoteAchievementStates(achievementIds: List<String>, forceReload: Boolean, reply: IReply<List<JSONObject>>?) {
        ExtUtils.logD("$TAG >> PgsHelper::queryRemoteAchievementStates > ids: $achievementIds")
        if (!this.ensureInitialized(reply)) return
        PlayGames.getAchievementsClient(ExtUtils.sdkActivity())
            .load(forceReload)
            .addOnSuccessListener {
                val achievements = mutableListOf<JSONObject>()
                // With an empty id list every loaded achievement is returned; otherwise only those
                // whose id is listed.
                it.get()?.forEach { a ->
                    if (achievementIds.isNotEmpty() && !achievementIds.contains(a.achievementId)) {
                        return@forEach
                    }
                    val aInfo = JSONObject().apply {
                        put("id", a.achievementId)
                        put("name", a.name)
                        put("type", this@PgsHelper.typeLiteral(a))
                        put("typeValue", a.type)
                        put("desc", a.description)
                        put("state", this@PgsHelper.stateLiteral(a))
                        put("stateValue", a.state)
                        put("xpValue", a.xpValue)
                        put("lastUpdatedTimestamp", a.lastUpdatedTimestamp)
                        // Step fields are added only for incremental achievements; putOpt skips
                        // null values.
                        if (a.type == com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL) {
                            putOpt("totalSteps", a.totalSteps)
                            putOpt("formattedTotalSteps", a.formattedTotalSteps)
                            putOpt("currentSteps", a.currentSteps)
                            putOpt("formattedCurrentSteps", a.formattedCurrentSteps)
                        }
                    }
                    ExtUtils.logD("$TAG >> PgsHelper::queryRemoteAchievementStates > item: $aInfo")
                    achievements.add(aInfo)
                }
                // Reports success even when nothing matched, with an empty list.
                this.success(reply, "query success", achievements)
            }
            .addOnFailureListener {
                this.failure(reply, -1105, "query fail, ${it.message}")
            }
    }

    /**
     * 处理 延迟 上报成就队列
     */
    private fun flushPendingQueue() {
        ExtUtils.logD("$TAG >> PgsHelper::flushPendingQueue")
        // The drained achievements are dispatched with a null reply, so their outcomes are only
        // logged.
        pendingQueue.snapshotAndClear()?.let { this.scheduleTasks(it, null) }
    }

    /** 校验 成就信息 是否合法 */
    private fun validate(a: Achievement): FunReply<Achievement> {
        // A blank id is rejected first with -1100, before the type is checked.
        if (a.id.isBlank()) {
            return FunReply.failure(-1100, "Achievement report rejected, invalid achievement id: $a", a)
        }
        // 成就类型：2 为增量成就，1 与 3 无需额外校验
        when (a.type) {
            2 -> {
                // Incremental achievements need a positive step count: steps 0 gives -1101.
                if (a.steps <= 0) {
                    return FunReply.failure(-1101, "Achievement report rejected, invalid incremental steps: $a", a)
                }
            }

            1, 3 -> {
                // do nothing
            }

            else -> {
                // Any other type, for example 0 or 4, is rejected with -1102.
                return FunReply.failure(-1102, "Achievement report rejected, unsupported achievement type: $a", a)
            }
        }
        return FunReply.success(data = a)
    }

    /**
     * 开始上报 成就
     */
    private fun report(a: Achievement, reply: IReply<Achievement>?) {
        PlayGames.getGamesSignInClient(ExtUtils.sdkActivity())
            .isAuthenticated
            .addOnCompleteListener {
                // Once authenticated, the current achievement is placed first, followed by any
                // queued ones, so only it receives the reply in scheduleTasks.
                if (it.isSuccessful && ExtUtils.isTrue(it.result?.isAuthenticated)) {
                    val tasks = mutableListOf(a)
                    pendingQueue.snapshotAndClear()?.let(tasks::addAll)
                    this.scheduleTasks(tasks, reply)
                } else {
                    // The caller receives -1003 even though the achievement stays queued and will
                    // be sent later without a reply.
                    pendingQueue.add(a)
                    this.failure(reply, -1003, "Achievement report rejected, PGS is not authenticated, $a")
                }
            }
    }

    private fun scheduleTasks(tasks: List<Achievement>, reply: IReply<Achievement>?) {
        // Only index 0 gets the reply: for [current, q1, q2], current is answered while q1 and q2
        // stay silent.
        tasks.forEachIndexed { index, a ->
            this.scheduleTask(a, if (index == 0) reply else null)
        }
    }

    /**
     * 派发上报 成就的 任务
     */
    private fun scheduleTask(aInfo: Achievement, reply: IReply<Achievement>?) {
        ExtUtils.logD("$TAG >> PgsHelper::scheduleTask > $aInfo")
        // The client calls are not awaited. Success here means they were issued without throwing,
        // not that the server accepted them.
        runCatching {
            // 类型 2 为增量成就
            if (aInfo.type == 2) {
                // setSteps sets an absolute step count, so reporting the same value twice does not
                // add up.
                PlayGames.getAchievementsClient(ExtUtils.sdkActivity()).setSteps(aInfo.id, aInfo.steps)
            } else {
                PlayGames.getAchievementsClient(ExtUtils.sdkActivity()).unlock(aInfo.id)
            }
        }.onSuccess {
            ExtUtils.logI("$TAG >> PgsHelper::scheduleTask > $aInfo")
            this.success(reply, "Achievement report dispatched, $aInfo", aInfo)
        }.onFailure {
            this.handleAchievementFailure(aInfo, reply, it)
        }
    }

    /**
     * Used only when issuing the call throws synchronously; it answers -1103.
     */
    private fun handleAchievementFailure(aInfo: Achievement, reply: IReply<Achievement>?, error: Throwable) {
        ExtUtils.logW("$TAG >> PgsHelper::handleAchievementFailure > $aInfo", error)
        this.failure(reply, -1103, "Achievement report dispatch failed, $aInfo, ${error.message}")
    }

    /**
     * Only the standard and incremental types are mapped; anything else becomes "unknown".
     */
    private fun typeLiteral(a: com.google.android.gms.games.achievement.Achievement): String {
        return when (a.type) {
            com.google.android.gms.games.achievement.Achievement.TYPE_STANDARD -> "standard"
            com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL -> "incremental"
            else -> "unknown"
        }
    }

    /**
     * Maps the three known states to literals and any other value to "unknown".
     */
    private fun stateLiteral(a: com.google.android.gms.games.achievement.Achievement): String {
        return when (a.state) {
            com.google.android.gms.games.achievement.Achievement.STATE_REVEALED -> "revealed"
            com.google.android.gms.games.achievement.Achievement.STATE_UNLOCKED -> "unlocked"
            com.google.android.gms.games.achievement.Achievement.STATE_HIDDEN -> "hidden"
            else -> "unknown"
        }
    }

    /**
     * Generic so that replies of any type can be failed; with a null reply it only logs.
     */
    private fun <T> ensureInitialized(reply: IReply<T>?): Boolean {
        if (this.isInit) return true
        ExtUtils.logW("$TAG >> PgsHelper::ensureInitialized > not init")
        this.failure(reply, -1000, "not init")
        return false
    }

    /**
     * Success always carries code 1.
     */
    private fun <T> success(reply: IReply<T>?, msg: String, data: T? = null) {
        reply?.onReply(FunReply.success(1, msg, data))
    }

    private fun <T> failure(reply: IReply<T>?, code: Int, msg: String, data: T? = null) {
        reply?.onReply(FunReply.failure(code, msg, data))
    }

    companion object {
        /**
         * Built once when the companion is first used, and shared by every instance.
         */
        private val RC_ACHIEVEMENTS_UI = FunResUtil.buildRequestCode()
    }
}
