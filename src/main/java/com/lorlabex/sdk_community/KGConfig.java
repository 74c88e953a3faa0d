/*
 * Holds the community SDK's endpoints and player profile, which parseConfig fills from a JSON
 * object before they are read to build API and web page addresses. The orientation field picks
 * between the base and V2 address sets in getUploadApi and in subclass page builders. Subclasses
 * supply the page URL and the SDK version. The constructor seeds cutoutWidth from Util, and
 * parseConfig uses the JSON value only when that gave 0.
 */
package com.lorlabex.sdk_community;

import android.text.TextUtils;

import com.lorlabex.tools.http.KGHttp;

import org.json.JSONObject;

public abstract class KGConfig {
    public String baseUrl, baseUrlV2;
    public String path, pathV2;
    public String biTrackKey;
    public boolean isRequestEntranceData;

    public UserInfo userInfo;
    public int cutoutWidth;

    /**
     * A value of 0 selects baseUrl (and path in subclasses), and any other value selects the V2
     * fields.
     */
    protected int orientation = 0;
    public String os = "android";

    public KGConfig() {
        userInfo = new UserInfo();
        cutoutWidth = Util.getMaxNotchWidth();
    }

    public String getInitApi() {
        return baseUrl + "/api/init";
    }

    public String getInitApiV2() {
        return baseUrlV2 + "/api/init";
    }

    public String getUploadApi() {
        // The local variable shadows the field and follows the same orientation test as the
        // subclass page builder.
        String baseUrl = (orientation == 0) ? this.baseUrl : this.baseUrlV2;
        return baseUrl + "/api/community/vertical/dynamic/batchUpload";
    }

    /**
     * Missing keys become "" through optString and false through optBoolean, so each field is
     * overwritten even when its key is absent.
     */
    public void parseConfig(JSONObject data) {
        baseUrl      = Util.formatUrl(data.optString("baseUrl"));
        baseUrlV2    = Util.formatUrl(data.optString("baseUrlV2"));
        isRequestEntranceData = data.optBoolean("isRequestEntranceData");

        // optDouble yields NaN for a missing key, and (int) NaN is 0, so cutoutWidth stays 0. A
        // value of 12.7 is truncated to 12.
        if (cutoutWidth == 0) cutoutWidth = (int) data.optDouble("cutoutWidth");

        JSONObject userInfo = data.optJSONObject("userInfo");
        // Without a userInfo object, the previous profile values are kept unchanged.
        if (userInfo != null) {
            this.userInfo.gameId       = userInfo.optString("gameId");
            this.userInfo.serverId     = userInfo.optString("serverId");
            this.userInfo.gameUid      = userInfo.optString("gameUid");
            this.userInfo.fpid         = userInfo.optString("fpid");
            this.userInfo.lang         = userInfo.optString("lang");
            this.userInfo.transLang    = userInfo.optString("transLang");
            this.userInfo.gameToken    = userInfo.optString("gameToken");
            this.userInfo.pkgChannel   = userInfo.optString("pkgChannel");
            this.userInfo.name         = userInfo.optString("name");
            this.userInfo.avatar       = userInfo.optString("avatar");
            this.userInfo.portrait     = userInfo.optString("portrait");
            this.userInfo.serverTime   = userInfo.optString("serverTime");
            this.userInfo.cityLV       = userInfo.optString("cityLV");
            this.userInfo.lordLV       = userInfo.optString("lordLV");
            this.userInfo.vipLV        = userInfo.optString("vipLV");
        }
    }

    public abstract String getH5Url(String articleId, String articleType);

    public String getH5Url(String articleId, String articleType, String param) {
        String url = getH5Url(articleId, articleType);

        // This assumes the URL already carries a query string. For example, "...?gameid=1" with
        // param "a" gains "&extend=" plus the encoded param, while a null or empty param leaves
        // the URL unchanged.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(param)) {
            url += "&extend=" + KGHttp.encode(param);
        }

        return url;
    }

    public abstract String sdkVersion();

    static protected class UserInfo {
        public String gameId, serverId, gameUid, fpid, lang, transLang;
        public String gameToken, pkgChannel, name, avatar, portrait, serverTime;
        public String cityLV, lordLV, vipLV;
    }

    static protected class Article {
        public String articleId, articleType;
    }
}
