/*
 * Exposes one static entry point where every method forwards to a single shared PgsHelper. Results
 * come back through the optional IReply callbacks. The helper is created once, when the object is
 * first accessed, right after SdkInfo.print() runs.
 */
package com.obterex.sdk.google.pgs

import android.app.Activity
import com.`milavia`.sdk.base.interfaces.IReply
import com.obterex.sdk.google.pgs.data.Achievement
import com.obterex.sdk.google.pgs.internal.PgsHelper
import com.obterex.sdk.google.pgs.internal.SdkInfo
import org.json.JSONObject

object FPGooglePgs {

    private val helper: PgsHelper

    /**
     * An object's init block runs only once per process, so the print and the helper construction
     * both happen on first access and not on every call.
     */
    init {
        SdkInfo.print()
        helper = PgsHelper()
    }

    @JvmStatic
    fun init(params: JSONObject, reply: IReply<String>?) = helper.init(params, reply)

    @JvmStatic
    fun login(activity: Activity, reply: IReply<JSONObject>?) = helper.login(activity, reply)

    /**
     * 应用回到前台时调用
     */
    @JvmStatic
    fun onAppResumed() = helper.onResumed()

    @JvmStatic
    fun reportAchievement(achievement: Achievement, reply: IReply<Achievement>?) =
            helper.reportAchievement(achievement, reply)

    @JvmStatic
    fun queryRemoteAchievementStates(
            achievementIds: List<String>,
            forceReload: Boolean,
            reply: IReply<List<JSONObject>>?
    ) = helper.queryRemoteAchievementStates(achievementIds, forceReload, reply)
    
    /**
     * 游戏事件采集入口
     */
    @JvmStatic
    fun recordGameEvent(params: Map<String, Any?>) = helper.recordGameEvent(params)
    
    /**
     * 事件上报入口
     */
    @JvmStatic
    fun requestEventsUpload() = helper.requestEventsUpload()
    
    @JvmStatic
    fun showAchievements(activity: Activity, reply: IReply<String>?) = helper.showAchievements(activity, reply)
}
