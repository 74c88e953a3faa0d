/*
 * Builds the community web page address for the current player. It joins the orientation-selected
 * base URL and path with a query made of profile fields, layout insets and optional article
 * identifiers, each passed through KGHttp.encode. It also reports the SDK version that the page
 * receives as sdk_version.
 */
package com.lorlabex.sdk_community;

import android.text.TextUtils;

import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.KGHttp;

public final class KGConfigImpl extends KGConfig {

    @Override
    public String sdkVersion() {
        return "2.4";
    }

    @Override
    public String getH5Url(String articleId, String articleType) {
        // Both choices use the same orientation test, so the host and the path always come from
        // the same set.
        String baseUrl = (orientation == 0) ? this.baseUrl : this.baseUrlV2;
        String path    = (orientation == 0) ? this.path : this.pathV2;

        // The top inset is the notch width plus 14 times the UIUtil.calculateScale result for a
        // 1280x720 reference, truncated to an int. For example, a scale of 1.5 adds 21. The bottom
        // inset is always 0.
        StringBuilder sb = new StringBuilder().append(baseUrl)
                .append("/").append(path)
                .append("?gameid=").append(KGHttp.encode(userInfo.gameId))
                .append("&sid=").append(KGHttp.encode(userInfo.serverId))
                .append("&fpid=").append(KGHttp.encode(userInfo.fpid))
                .append("&uid=").append(KGHttp.encode(userInfo.gameUid))
                .append("&os=").append(KGHttp.encode(os))
                .append("&channel=").append(KGHttp.encode(userInfo.pkgChannel))
                .append("&lang=").append(KGHttp.encode(userInfo.lang))
                .append("&game_token=").append(KGHttp.encode(userInfo.gameToken))
                .append("&sdk_version=").append(KGHttp.encode(sdkVersion()))
                .append("&track_key=").append(KGHttp.encode(biTrackKey))
                .append("&name=").append(KGHttp.encode(userInfo.name))
                .append("&avatar=").append(KGHttp.encode(userInfo.avatar))
                .append("&portrait=").append(KGHttp.encode(userInfo.portrait))
                .append("&server_time=").append(KGHttp.encode(userInfo.serverTime))
                .append("&city_lv=").append(KGHttp.encode(userInfo.cityLV))
                .append("&lord_lv=").append(KGHttp.encode(userInfo.lordLV))
                .append("&vip_lv=").append(KGHttp.encode(userInfo.vipLV))
                .append("&top=").append(Util.getMaxNotchWidth() + (int) (UIUtil.calculateScale(new int[]{1280, 720}) * 14.0F))
                .append("&bottom=").append(0);

        // A null or empty type or id is left out rather than sent as an empty parameter. The type
        // is appended before the id.
        if (!TextUtils.isEmpty(articleType)) {
            sb.append("&article_type=");
            sb.append(KGHttp.encode(articleType));
        }

        if (!TextUtils.isEmpty(articleId)) {
            sb.append("&article_id=");
            sb.append(KGHttp.encode(articleId));
        }

        return sb.toString();
    }
}
