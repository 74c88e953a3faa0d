/*
 * Sends the privacy SDK's HTTP calls. Each method fills a KGRequestSignBody with identifying
 * fields plus the SDK version, joins a path onto a base URL and starts a KGRequest that reports to
 * the caller's Callback. The first three methods read game id, fpid, language, channel and base
 * URL from the shared KGPrivacy config at call time, so that config must be set first.
 * getGlobalPrivacy and cancelUnregister take these values as arguments instead.
 */
package com.lorlabex.privacy.net;

import android.text.TextUtils;

import com.lorlabex.privacy.KGConfig;
import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;

public class ApiManager {

    /**
     * Sent as the os parameter by both privacy_latest requests.
     */
    public static final String OS = "Android";

    public static void getUserPrivacy(Callback listener) {

        KGConfig mConfig = KGPrivacy.getInstance().mConfig;

        KGRequestBody params = new KGRequestSignBody()
                .add("game_id", mConfig.getGameId())
                .add("fpid", mConfig.getFpid())
                .add("language", mConfig.getLang())
                .add("sdk_ver", KGConfig.sdkVersion);

        new KGRequest()
                .url(mConfig.getBaseUrl() + "/user/privacy")
                .get()
                .body(params)
                .callback(listener)
                .start();
    }

    /**
     * Records agreement with a POST to /user/agree_all, carrying the same four fields as
     * getUserPrivacy.
     */
    public static void agreePrivacy(Callback listener) {
        KGConfig mConfig = KGPrivacy.getInstance().mConfig;
        KGRequestBody params = new KGRequestSignBody()
                .add("game_id", mConfig.getGameId())
                .add("fpid", mConfig.getFpid())
                .add("language", mConfig.getLang())
                .add("sdk_ver", KGConfig.sdkVersion);

        new KGRequest()
                .url(mConfig.getBaseUrl() + "/user/agree_all")
                .post()
                .body(params)
                .callback(listener)
                .start();
    }

    /**
     * Asks /user/privacy_latest for the current policy, using os and package channel instead of
     * language.
     */
    public static void updateCnPrivacy(Callback listener) {
        KGConfig mConfig = KGPrivacy.getInstance().mConfig;
        KGRequestBody params = new KGRequestSignBody()
                .add("game_id", mConfig.getGameId())
                .add("os", OS)
                .add("fpid", mConfig.getFpid())
                .add("pkg_channel", mConfig.getPkgChannel())
                .add("sdk_ver", KGConfig.sdkVersion);

        new KGRequest()
                .url(mConfig.getBaseUrl() + "/user/privacy_latest")
                .get()
                .body(params)
                .callback(listener)
                .start();
    }

    /**
     * Unlike updateCnPrivacy, the base URL is passed in and trimmed by getRealBaseUrl, and the
     * request also carries language and the caller's version.
     */
    public static void getGlobalPrivacy(String baseUrl, String gameId, String fpid, String language, String pkgChannel, String version, Callback listener) {
        KGRequestBody params = new KGRequestSignBody()
                .add("game_id", gameId)
                .add("fpid", fpid)
                .add("os", OS)
                .add("language", language)
                .add("pkg_channel", pkgChannel)
                .add("sdk_ver", KGConfig.sdkVersion)
                .add("version", version);

        new KGRequest()
                .url(getRealBaseUrl(baseUrl) + "/user/privacy_latest")
                .get()
                .body(params)
                .callback(listener)
                .start();

    }

    /**
     * Sends the language under the key lang rather than language, and joins baseUrl as given
     * without trimming.
     */
    public static void cancelUnregister(String baseUrl, String gameId, String fpid, String lang, String token, Callback listener) {
        KGConfig mConfig = KGPrivacy.getInstance().mConfig;
        KGRequestBody params = new KGRequestSignBody()
                .add("game_id", gameId)
                .add("fpid", fpid)
                .add("lang", lang)
                .add("sdk_ver", KGConfig.sdkVersion)
                .add("token", token);

        new KGRequest()
                .url(baseUrl + "/user/unregister/cancel")
                .post()
                .body(params)
                .callback(listener)
                .start();
    }

    /**
     * Drops one trailing slash so that joining a path that starts with / gives a single slash, for
     * example base/ becomes base; null or empty becomes an empty string, which leaves only the
     * path.
     */
    private static String getRealBaseUrl(String privacyUrl) {
        if (!TextUtils.isEmpty(privacyUrl)) {
            if (privacyUrl.endsWith("/")) {
                privacyUrl = privacyUrl.substring(0, privacyUrl.length() - 1);
            }
        } else {
            privacyUrl = "";
        }
        return privacyUrl;
    }
}
