/*
 * Wraps Samsung game sign-in and the Samsung cloud-game dev SDK behind one lazily created
 * instance. init reads a client id from the SDK config. auth then launches the sign-in activity
 * and receives its result in onActivityResult through lifecycle registration. Each sign-in outcome
 * is sent as JSON to the stored handler, which is then cleared. Cloud reads and writes map a
 * caller key to a kind tag and pass the reply to RequestCloudCallback or SendToCloudCallback,
 * which answer through ICallback. If init has not run, mClientId is null and auth fails with
 * 40200.
 */
package com.lorlabex.sdk.Social

import android.app.Activity
import android.content.Intent
import com.lorlabex.sdk.KGSDK
import com.lorlabex.tools.JsonUtil
import com.lorlabex.tools.KGActivityLifecycle
import com.lorlabex.tools.KGTools
import com.lorlabex.tools.extend.ExtUtils
import com.samsung.android.game.cloudgame.dev.sdk.CloudDevSdk
import com.samsung.android.sdk.gamesignin.api.SamsungSignIn
import org.json.JSONObject

class KGSamsungHelper private constructor() : KGActivityLifecycle.LifecycleCallback() {

    companion object {
        private const val KIND_GAID = "sdk.gaid"
        private const val KIND_LOGIN_TYPE = "sdk.login.type"
        private const val KIND_OTHER = "sdk.other"

        /**
         * Obtained once per process, so onActivityResult can tell the sign-in result apart from
         * other activity results.
         */
        private val REQUEST_CODE = KGTools.obtainRequestCode()
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first calls to getInstance share
         * one helper.
         */
        private val holder by lazy { KGSamsungHelper() }

        @JvmStatic
        fun getInstance() = holder
    }

    /**
     * Set by init; stays null when the config has no "samsung" object, which makes auth fail with
     * 40200.
     */
    private var mClientId: String? = null
    /**
     * Built on the first auth and reused afterwards, so a later change to mClientId does not
     * rebuild it.
     */
    private var mSignHelper: SamsungSignIn? = null
    /**
     * Holds the caller only while a sign-in is pending; backAuthResult clears it after replying.
     */
    private var mAuthHandler: KGSDK.SocialAuthHandler? = null

    fun init() {
        KGSDK.getInstance().config?.optObject("samsung")?.let {
            mClientId = it.optString("clientId")
        }
        ExtUtils.logD("KGSamsungHelper::init > clientId: ${mClientId.toString()}")
    }

    fun auth(handler: KGSDK.SocialAuthHandler) {
        // Stored before validation, so even the empty-client-id failure reaches this handler.
        mAuthHandler = handler
        if (mClientId.isNullOrBlank()) {
            backAuthResult(
                errCode = 40200,
                msg = "Samsung: auth fail, clientId is empty"
            )
        } else {
            if (mSignHelper == null) {
                mSignHelper = SamsungSignIn.getInstance(mClientId!!, ExtUtils.sdkAppContext())
            }
            // Registers this helper as a lifecycle callback so the sign-in result reaches
            // onActivityResult, where it is unregistered again.
            ExtUtils.registerKGLifecycle(this, this)
            ExtUtils.sdkActivity().startActivityForResult(mSignHelper?.signInIntent, REQUEST_CODE)
        }
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are ignored without unregistering, so the helper keeps
        // waiting for its own.
        if (requestCode != REQUEST_CODE) {
            return
        }
        // Unregistered before any reporting, for every outcome that carries this request code.
        ExtUtils.unregisterKGLifecycle(this)
        if (resultCode != Activity.RESULT_OK) {
            ExtUtils.logW("KGSamsungHelper::onActivityResult > result not ok, $resultCode")
            backAuthResult(
                errCode = 40201,
                msg = "Samsung: auth fail, retCode: $resultCode"
            )
            return
        }
        // A null account here falls through to the "not found account" failure below.
        mSignHelper?.getSignedInAccountFromIntent(data)?.let {
            ExtUtils.logI("KGSamsungHelper::onActivityResult > preferredUserName: " + it.preferredUserName)

            backAuthResult(
                errCode = 0,
                msg = "Samsung: auth success",
                id = it.userId,
                name = it.givenName,
                email = it.email
            )
            return
        }

        ExtUtils.logW("KGSamsungHelper::onActivityResult > auth fail, not found account")
        backAuthResult(
            errCode = 40201,
            msg = "Samsung: auth fail, not found account"
        )
    }


    /**
     * Null fields become empty strings, so every key is always present; socialToken repeats the
     * user id. errorCode is 0 on success, 40200 for a missing client id and 40201 for a non-OK
     * result or no account.
     */
    private fun backAuthResult(
        errCode: Int,
        msg: String,
        id: String? = null,
        name: String? = null,
        email: String? = null
    ) {
        JSONObject().apply {
            put("errorCode", errCode)
            put("errorMessage", msg)
            put("socialId", id ?: "")
            put("socialName", name ?: "")
            put("socialEmail", email ?: "")
            put("socialToken", id ?: "")
        }.let {
            ExtUtils.logI("KGSamsungHelper::backAuthResult > data: $it")
            mAuthHandler?.socialAuthFinish(it.toString())
            mAuthHandler = null
        }
    }

    /**
     * 是否为 Cloud 环境
     */
    fun isCloudEnv(): Boolean {
        return CloudDevSdk.isCloudEnvironment(ExtUtils.sdkAppContext())
    }

    /**
     * 获取指定类型的数据
     */
    fun requestCloud(key: String, iBack: ICallback) {
        // For example, "gaid" is requested under "sdk.gaid", while an unknown key such as "level"
        // goes under "sdk.other".
        when (key) {
            "gaid" -> {
                requestCloud(KIND_GAID, key, iBack)
            }

            "login_account_type" -> {
                requestCloud(KIND_LOGIN_TYPE, key, iBack)
            }

            else -> {
                requestCloud(KIND_OTHER, key, iBack)
            }
        }
    }

    private fun requestCloud(kindTag: String, key: String, iBack: ICallback) {
        // Each request carries exactly one key, and the callback remembers the kind tag so it can
        // ignore replies for other tags.
        CloudDevSdk.request(ExtUtils.sdkActivity(), kindTag, listOf(key), RequestCloudCallback(key, kindTag, iBack))
    }

    /**
     * 保存指定类型的数据
     */
    fun sendToCloud(dataJson: String, iBack: ICallback) {
        // For example, {"key":"login_account_type","value":"x"} becomes {login_account_type=x}
        // under "sdk.login.type"; there is no "gaid" branch, so that key is written under
        // "sdk.other".
        val data = JsonUtil.buildJSONObject(dataJson)
        val dataKey = JsonUtil.optStr(data, "key")
        val dataValue = JsonUtil.optStr(data, "value")
        mapOf(dataKey to dataValue).let {
            when (dataKey) {
                "login_account_type" -> {
                    sendToCloud(KIND_LOGIN_TYPE, it, iBack)
                }

                else -> {
                    sendToCloud(KIND_OTHER, it, iBack)
                }
            }
        }
    }

    private fun sendToCloud(kindTag: String, data: Map<String, String>, iBack: ICallback) {
        // The map built by the public sendToCloud always has exactly one entry, so next() returns
        // it.
        val (key, value) = data.iterator().next()
        CloudDevSdk.send(ExtUtils.sdkActivity(), kindTag, data, SendToCloudCallback(data, kindTag, key, value, iBack))
    }

    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun interface ICallback {

        fun invoke(data: JSONObject)
    }
}
