/*
 * Holds help-center settings and builds the ticket-page URL from them. parseConfig reads a JSON
 * object into the public fields, picks the base URL (the V2 one when isFaqV2 is set and baseUrlV2
 * is non-empty), lets the subclass set path through setPath, then forces path to "history" when
 * redirect is on. getTicketsUrl reads userInfo, which parseConfig always leaves non-null, so
 * parseConfig must run before it. Subclasses supply the SDK version, the path mapping and the FAQ
 * URL builders.
 */
package com.lorlabex.sdk.help_center;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lorlabex.sdk.help_center.utils.DeviceData;
import com.lorlabex.tools.KGTools;

import java.util.Locale;

import org.json.JSONObject;

public abstract class KGConfig {

    /**
     * Name, payAmount, portrait, scene, serverTime, avatar, jsonData and biTrackKey are never set
     * by parseConfig; the URL builders read whatever callers have put there when the URL is built.
     */
    public         String name        = "";
    public         int    payAmount;
    public         String portrait;
    /**
     * Until a caller sets it, getTicketsUrl sends scene=-1.
     */
    public         int    scene       = -1;
    public         String serverTime;
    public         String avatar;
    public         String secretKey;
    public         String appId;
    public         String os          = OS_ANDROID;
    public         int    cutoutWidth;
    public         JSONObject userInfo;
    public         String baseUrl;
    public         String baseUrlV2;
    public         String commonTicketsBaseUrl;
    public         String path;
    public         String uploadUrl;
    public         String jsonData;
    public         String biTrackKey;
    public         boolean isFaqV2;
    public         boolean isRedirect = false;

    private static final String ROUTE_PATH = "/tickets";
    private static final String ROUTE_PC_PATH = "/pc/tickets";

    public abstract String sdkVersion();
    protected static final String OS_ANDROID = "android";

    public abstract void setPath(String key);
    @Deprecated
    public abstract String getFAQUrl();
    public abstract String getEncodeFAQUrl();

    public void parseConfig(JSONObject configs) {
        // This local shadows the field, which is why the field is written as this.baseUrl below.
        String baseUrl = configs.optString("baseUrl");
        baseUrlV2 = configs.optString("baseUrlV2", "");
        // With the system browser, "/pc" is added with exactly one slash: "x/v2" and "x/v2/" both
        // become "x/v2/pc". This runs before the V2 choice, so baseUrl inherits the suffix.
        if (KGHelpCenter.Instance().isUseSystemBrowser && !TextUtils.isEmpty(baseUrlV2)) {
            baseUrlV2 = baseUrlV2.endsWith("/") ? baseUrlV2 + "pc" : baseUrlV2 + "/pc";
        }
        // Absent keys leave isRedirect and commonTicketsBaseUrl at their prior values instead of
        // resetting them.
        if (configs.has("is_redirect")) {
            isRedirect = configs.optInt("is_redirect") == 1;
        }
        if (configs.has("ticketsBaseUrl")) {
            this.commonTicketsBaseUrl = configs.optString("ticketsBaseUrl");
        }
        // optInt falls back to 0, so a missing flag means the V1 URL.
        this.isFaqV2 = configs.optInt("isFaqV2", 0) == 1;
        this.appId = configs.optString("appId");
        this.secretKey = configs.optString("secretKey");
        // A V2 flag with an empty baseUrlV2 falls back to the V1 URL and the default path.
        if (isFaqV2 && !TextUtils.isEmpty(baseUrlV2)) {
            this.baseUrl = baseUrlV2;
            this.setPath("main");
        } else {
            this.baseUrl = baseUrl;
            this.setPath("");
        }
        // Redirect wins over whatever path setPath chose.
        if (isRedirect) {
            path = "history";
        }

        // optDouble returns NaN for a missing key and casting NaN to int gives 0; a value of 12.7
        // truncates to 12.
        cutoutWidth = (int) configs.optDouble("cutoutWidth");
        uploadUrl = configs.optString("uploadUrl");
        userInfo = configs.optJSONObject("userInfo");
        // An empty object keeps later userInfo.optString and optInt calls from failing on null.
        if (userInfo == null) {
            userInfo = new JSONObject();
        } else {
            String lang = userInfo.optString("lang", "");
            // An empty or missing lang leaves the KGTools language unchanged.
            if (!TextUtils.isEmpty(lang))
                KGTools.setLang(lang);
        }
    }

    public String getTicketsUrl(){
        // Without a tickets base URL there is no ticket page, so callers get an empty string.
        if(TextUtils.isEmpty(commonTicketsBaseUrl))
            return "";
        long ts = System.currentTimeMillis();
        String channel = userInfo.optString("pkgChannel", "");
        String uid     = userInfo.optString("uid", "");
        // appendQueryParameter percent-encodes each value itself, so encode only maps null to "".
        Uri.Builder builder = Uri.parse(commonTicketsBaseUrl + (KGHelpCenter.Instance().isUseSystemBrowser ? ROUTE_PC_PATH : ROUTE_PATH)).buildUpon();
        builder.appendQueryParameter("gameid", encode(userInfo.optString("gameId", "")));
        builder.appendQueryParameter("channel", encode(channel));
        // The same pkgChannel value fills channel, subchannel and pkgChannel, just as uid below
        // fills both role_id and uid.
        builder.appendQueryParameter("subchannel", encode(channel));
        builder.appendQueryParameter("pkgChannel", encode(channel));
        builder.appendQueryParameter("lang", encode(userInfo.optString("lang", "")));
        builder.appendQueryParameter("os", encode(os));
        builder.appendQueryParameter("sdk_version", encode(sdkVersion()));
        builder.appendQueryParameter("app_version", encode(DeviceData.getVersionName()));
        builder.appendQueryParameter("os_version", encode(Build.VERSION.RELEASE));
        builder.appendQueryParameter("device_type", encode(Build.MANUFACTURER + "-" + Build.MODEL));
        builder.appendQueryParameter("rom_gb", encode(String.valueOf(DeviceData.getRomGB())));
        builder.appendQueryParameter("remain_rom", encode(String.valueOf(DeviceData.getRemainingStorageMB())));
        builder.appendQueryParameter("ram_mb", encode(String.valueOf(DeviceData.getRamMB())));
        builder.appendQueryParameter("network_info", encode(DeviceData.getNetworkType()));
        builder.appendQueryParameter("country_code", encode(Locale.getDefault().getCountry()));
        builder.appendQueryParameter("device_id", encode(DeviceData.getAndroidId()));
        builder.appendQueryParameter("track_key", encode(biTrackKey));

        builder.appendQueryParameter("role_id", encode(uid));
        builder.appendQueryParameter("role_name", encode(name));
        builder.appendQueryParameter("uid", encode(uid));
        builder.appendQueryParameter("fpid", encode(userInfo.optString("fpid", "")));
        // A missing serverId is sent as "0", since optInt defaults to 0.
        builder.appendQueryParameter("sid", encode(String.valueOf(userInfo.optInt("serverId"))));
        builder.appendQueryParameter("ts", encode(String.valueOf(ts)));
        builder.appendQueryParameter("game_token", encode(userInfo.optString("gameToken", "")));

        // Scene and pay_amount skip encode because int values can never be null.
        builder.appendQueryParameter("scene", String.valueOf(this.scene));
        builder.appendQueryParameter("pay_amount", String.valueOf(this.payAmount));
        builder.appendQueryParameter("json_data", encode(this.jsonData));

        return builder.build().toString();
    }

    /**
     * Maps null to "", so unset fields become empty parameters. The value stays raw: the
     * Uri.Builder that takes it encodes it once.
     */
    protected String encode(String source) {
        if (null == source) {
            return "";
        }
        return source;
    }
}
