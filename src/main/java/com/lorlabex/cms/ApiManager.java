/*
 * Reports to the CMS server that a popup has been read, by sending a GET request whose query is
 * built from the shared KGCMS configuration at the moment of the call. The request goes through
 * KGHttp's request builder, and its callback only logs the outcome, so callers get no result or
 * error back.
 */
package com.lorlabex.cms;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGResponse;

public enum ApiManager {


    INSTANCE;

    public void setPopupIsRead(String pupId) {
        KGRequest request = new KGRequest()
                .url(getPopupIsReadUrl(pupId))
                .get()
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.w("[sdk-log-cms]", "setPopupIsRead|onResponse ==> " + response.toString());
                    }

                    @Override
                    public void onError(KGResponse error) {
                        KGLog.w("[sdk-log-cms]", "setPopupIsRead|onError ==> " + error.toString());
                    }
                });
        request.start();
    }

    /**
     * Every value except the popup id is concatenated as stored, so a null user field shows up as
     * the text "null". Only pupId is passed through KGHttp.encode.
     */
    private String getPopupIsReadUrl(String pupId) {
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        KGCMSConfig.UserInfo userInfo = config.userInfo;
        return config.cmsBaseUrl +
                "/api/cms/setPopupIsRead" +
                "?gameid=" + userInfo.gameId +
                "&king=" + userInfo.serverId +
                "&lang=" + userInfo.lang +
                "&uid=" + userInfo.gameUid +
                "&fpid=" + userInfo.fpid +
                "&city_level=" + userInfo.cityLevel +
                "&platform=android" +
                "&pkg_channel=" + userInfo.pkgChannel +
                "&game_token=" + userInfo.gameToken +
                "&sdk=" + config.sdkVersion +
                "&popup_id=" + KGHttp.encode(pupId);
    }
}
