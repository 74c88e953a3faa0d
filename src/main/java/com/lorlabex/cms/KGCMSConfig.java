/*
 * Holds the CMS session state: user identity, server base URLs, the tab list, per-activity info
 * maps, currency counts and a device-info snapshot. It turns that state into request URLs.
 * Package-private setters fill UserInfo, and the URL builders (getInitCmsUrl, getTabUrl, buildUrl)
 * read those fields at call time, so the fields need to be set before any URL is built. reset()
 * clears the session fields and takes a fresh device snapshot. Changing the gold or diamond count
 * refreshes the matching open native window, if there is one.
 */
package com.lorlabex.cms;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.lorlabex.cms.views.KGBrowserView;
import com.lorlabex.cms.views.KGGiftView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.http.KGHttp;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class KGCMSConfig {

    /**
     * Final and only ever cleared, never reassigned, so getTabInfos hands out the live list.
     * getTabUrl and setTabDot index straight into it.
     */
    private final ArrayList<TabInfo> tabInfos;
    private String goldCount;
    /**
     * Starts at "0", while goldCount starts null. getGoldCount maps null or empty to "0", but
     * getDiamondCount returns this field unchanged.
     */
    private String diamondCount = "0";
    public final UserInfo userInfo;
    public List<String> supportPayChannel;
    /**
     * Compact JSON of device memory and model. deviceInfo holds the same text URL-encoded for the
     * device_info query parameter of getInitCmsUrl.
     */
    public String deviceInfoString;

    public String cmsBaseUrl;
    public String sdkVersion;
    public String activityBaseUrl;
    public String anniversaryBaseUrl;
    public String reservoirBaseUrl;
    public String activityEntryBaseUrl;
    public String reservoirSecret;
    public String trackKey;
    public String windowBg;
    public String defaultIapList;
    public String appStoreIapList;
    public String deviceInfo;
    public Map<String, KGCmsInfo> activityInfos;
    public Map<String, KGCmsInfo> personalGiftInfos;
    public Map<String, KGCmsInfo> activityEntryInfos;
    /**
     * Set to 60 by the constructor and not touched by reset().
     */
    public long maskCancelSeconds;
    public boolean hasShareRedDot;
    public boolean isExistGiftBag;
    public boolean isPreloadCms;
    public boolean isPreloadActivity;
    public boolean isPreloadPrg;
    public int isUseDiamond;


    /**
     * Non-static inner class, so each instance belongs to one KGCMSConfig. Its fields feed the
     * query string of every URL builder.
     */
    public class UserInfo {
        public String fpid;
        public String gameId;
        public String gameUid;
        public String lang;
        public String pkgChannel;
        public String serverId;
        public String gameToken;
        public String gameUserName;
        public String anniToken;
        public String cityLevel;

        /**
         * Nulls all ten identity fields; the outer reset() calls it.
         */
        void reset() {
            this.fpid = null;
            this.gameId = null;
            this.gameUid = null;
            this.lang = null;
            this.pkgChannel = null;
            this.serverId = null;
            this.gameToken = null;
            this.gameUserName = null;
            this.anniToken = null;
            this.cityLevel = null;
        }
    }


    /**
     * The collections start empty, the three preload flags start true, and the device snapshot is
     * taken right away by querying the activity returned by KGTools.getActivity().
     */
    KGCMSConfig(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        this.userInfo = new UserInfo();
        this.tabInfos = new ArrayList<>();
        this.supportPayChannel = new ArrayList<>();
        this.activityInfos = new ArrayMap<>();
        this.personalGiftInfos = new ArrayMap<>();
        this.activityEntryInfos = new ArrayMap<>();
        this.maskCancelSeconds = 60;
        this.isPreloadCms = true;
        this.isPreloadActivity = true;
        this.isPreloadPrg = true;
        initDeviceInfo();
    }

    private void initDeviceInfo() {
        ActivityManager mActivityManager = (ActivityManager) KGTools.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(memoryInfo);

        // Integer division on longs gives whole megabytes; for example, a totalMem of
        // 3,221,225,472 bytes gives 3072.
        long deviceTotal = memoryInfo.totalMem / 1024L / 1024L;
        long deviceAvail = memoryInfo.availMem / 1024L / 1024L;
        // The division is done on longs before widening, so these floats hold whole numbers of
        // megabytes.
        float appMax = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
        float appTotal = Runtime.getRuntime().totalMemory() / 1024L / 1024L;
        String deviceType = Build.MANUFACTURER + " " + Build.MODEL;

        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "device_total_memory", deviceTotal);
        JsonUtil.put(jsonObject, "device_avail_memory", deviceAvail);
        JsonUtil.put(jsonObject, "app_max_memory", appMax);
        JsonUtil.put(jsonObject, "app_current_total_memory", appTotal);
        JsonUtil.put(jsonObject, "device_type", deviceType);
        JsonUtil.put(jsonObject, "device_os", "android");
        deviceInfoString = StrUtil.toString(jsonObject);
        deviceInfo = URLEncoder.encode(deviceInfoString);
    }

    /**
     * Leaves goldCount, diamondCount, maskCancelSeconds, isUseDiamond, trackKey, windowBg, both
     * IAP lists and sdkVersion as they are. Everything else in the session is cleared or restored,
     * and device info is read again.
     */
    void reset() {
        this.cmsBaseUrl = null;
        this.activityBaseUrl = null;
        this.anniversaryBaseUrl = null;
        this.reservoirBaseUrl = null;
        this.activityEntryBaseUrl = null;
        this.reservoirSecret = null;
        hasShareRedDot = false;
        isExistGiftBag = false;
        this.userInfo.reset();
        this.tabInfos.clear();
        this.supportPayChannel.clear();
        this.activityInfos.clear();
        this.personalGiftInfos.clear();
        activityEntryInfos.clear();
        isPreloadCms = true;
        isPreloadActivity = true;
        isPreloadPrg = true;
        initDeviceInfo();
    }

    public ArrayList<TabInfo> getTabInfos() {
        return tabInfos;
    }

    /**
     * Same as getTabUrl(index, false), so it always uses the tab's path.
     */
    public String getTabUrl(int index) {
        return getTabUrl(index, false);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside tabInfos. The article form is used
     * only when it is requested and the tab has a non-empty article id; otherwise it falls back to
     * the tab's path.
     */
    public String getTabUrl(int index, boolean isUseArticleId) {
        TabInfo tabInfo = tabInfos.get(index);
        StringBuilder url = new StringBuilder();
        url.append(this.cmsBaseUrl);
        isUseArticleId = isUseArticleId && !TextUtils.isEmpty(tabInfo.getArticleId());
        if (!isUseArticleId) {
            url.append(tabInfo.getPath());
        } else {
            url.append("/details/");
            url.append(tabInfo.getArticleId());
        }
        url.append("?gameid=");
        url.append(userInfo.gameId);
        url.append("&king=");
        url.append(userInfo.serverId);
        url.append("&lang=");
        url.append(userInfo.lang);
        url.append("&uid=");
        url.append(userInfo.gameUid);
        url.append("&fpid=");
        url.append(userInfo.fpid);
        url.append("&city_level=");
        url.append(userInfo.cityLevel);
        url.append("&platform=android");
        url.append("&pkg_channel=");
        url.append(userInfo.pkgChannel);
        url.append("&game_token=");
        url.append(userInfo.gameToken);
        url.append("&sdk=");
        url.append(sdkVersion);
        url.append("&time_stamp=");
        url.append(System.currentTimeMillis());

        // Article pages get is_show_back_button=0 and path pages get 1. For example, a tab with
        // article id "42" requested with true gives cmsBaseUrl +
        // "/details/42?...&is_show_back_button=0".
        url.append("&is_show_back_button=");
        url.append(isUseArticleId ? 0 : 1);
        // extend is appended only when it is non-empty, and it is the only value passed through
        // KGHttp.encode.
        if (!TextUtils.isEmpty(tabInfo.getExtend())) {
            url.append("&extend=");
            url.append(KGHttp.encode(tabInfo.getExtend()));
        }
        return url.toString();
    }


    /**
     * Unlike the tab URL, this one has no time stamp; device_info carries the encoded device
     * snapshot.
     */
    public String getInitCmsUrl() {
        return cmsBaseUrl +
                "/api/cms/initCms" +
                "?gameid=" + userInfo.gameId +
                "&king=" + userInfo.serverId +
                "&lang=" + userInfo.lang +
                "&uid=" + userInfo.gameUid +
                "&fpid=" + userInfo.fpid +
                "&city_level=" + userInfo.cityLevel +
                "&platform=android" +
                "&pkg_channel=" + userInfo.pkgChannel +
                "&game_token=" + userInfo.gameToken +
                "&sdk=" + sdkVersion +
                "&device_info=" + deviceInfo;
    }

    void setGameId(String gameId) {
        this.userInfo.gameId = gameId;
    }

    void setServerId(String serverId) {
        this.userInfo.serverId = serverId;
    }

    void setLang(String lang) {
        this.userInfo.lang = lang;
    }

    void setGameUid(String gameUid) {
        this.userInfo.gameUid = gameUid;
    }

    void setFpid(String fpid) {
        this.userInfo.fpid = fpid;
    }

    void setPkgChannel(String pkgChannel) {
        this.userInfo.pkgChannel = pkgChannel;
    }

    void setGameToken(String gameToken) {
        this.userInfo.gameToken = gameToken;
    }

    void setGameUserName(String gameUserName) {
        this.userInfo.gameUserName = gameUserName;
    }

    void setAnniToken(String anniToken) {
        this.userInfo.anniToken = anniToken;
    }

    void setCityLevel(String cityLevel) {
        this.userInfo.cityLevel = cityLevel;
    }

    /**
     * tabId is used as a list index, not looked up as an id, so an out-of-range value throws
     * IndexOutOfBoundsException.
     */
    public void setTabDot(int tabId, boolean hasReadDot) {
        tabInfos.get(tabId).setHasRedDot(hasReadDot);
    }

    public String getErrorHtmlPath(int width) {
        return "file:///android_asset/" + "cms-offline/offline.html" + "?clientWidth=" + width + "&time_stamp=" + System.currentTimeMillis();

    }

    /**
     * Appends path to baseUrl, then the shared query fields, any extra key/value pairs and a
     * trailing time_stamp. extra must hold key, value, key, value and so on; an odd count drops
     * every pair.
     */
    public String buildUrl(String baseUrl, String path, String... extra) {
        StringBuilder url = new StringBuilder(256);
        url.append(baseUrl);
        if (!TextUtils.isEmpty(path)) {
            url.append(path);
        }
        // Chooses '?' when the URL has no query yet and '&' when it already has one, so a baseUrl
        // already ending in "?x=1" continues with "&gameid=". When baseUrl and path are both
        // empty, no separator is added and the result begins with "gameid=".
        if (!TextUtils.isEmpty(url)) {
            int index = url.indexOf("?");
            if (index < 0) {
                url.append('?');
            } else {
                url.append('&');
            }
        }
        url.append("gameid=");
        url.append(userInfo.gameId);
        url.append("&king=");
        url.append(userInfo.serverId);
        url.append("&lang=");
        url.append(userInfo.lang);
        url.append("&uid=");
        url.append(userInfo.gameUid);
        url.append("&fpid=");
        url.append(userInfo.fpid);
        url.append("&platform=android");
        url.append("&pkg_channel=");
        url.append(userInfo.pkgChannel);
        url.append("&game_token=");
        url.append(userInfo.gameToken);
        url.append("&city_level=");
        url.append(userInfo.cityLevel);
        url.append("&sdk=");
        url.append(sdkVersion);
        url.append("&isUseDiamond=");
        url.append(isUseDiamond);
        // Pairs whose key or value is null are skipped, and values are appended without encoding;
        // for example, {"a","1","b",null} adds only "&a=1".
        if (extra != null && extra.length > 0 && extra.length % 2 == 0) {
            for (int i = 0; i < extra.length; i = i + 2) {
                if (extra[i] != null && extra[i + 1] != null) {
                    url.append('&');
                    url.append(extra[i]);
                    url.append('=');
                    url.append(extra[i + 1]);
                }
            }
        }
        url.append("&time_stamp=");
        url.append(System.currentTimeMillis());
        return url.toString();
    }

    /**
     * Acts only when the value changes. It then tells the open "cms_gift" native window, if there
     * is one, to update its displayed gold count.
     */
    void setGoldCount(String goldCount) {
        if (!TextUtils.equals(this.goldCount, goldCount)) {
            this.goldCount = goldCount;
            KGGiftView kgGiftView = (KGGiftView) KGWindowManager.getNativeWindow("cms_gift");
            if (kgGiftView != null) {
                kgGiftView.updateGoldCount();
            }
        }
    }

    public String getGoldCount() {
        return TextUtils.isEmpty(this.goldCount) ? "0" : this.goldCount;
    }

    /**
     * Prefers appStoreIapList and falls back to defaultIapList when the store list is null or
     * empty.
     */
    public String getIapConfig() {
        if (TextUtils.isEmpty(appStoreIapList)) {
            return StrUtil.toString(defaultIapList, "");
        }
        return StrUtil.toString(appStoreIapList, "");
    }

    /**
     * Follows the same change-only pattern as setGoldCount, refreshing the "cms_activity2" browser
     * window instead.
     */
    public void setDiamondCount(String content) {
        if (!TextUtils.equals(this.diamondCount, content)) {
            this.diamondCount = content;
            KGBrowserView kgBrowserView = (KGBrowserView) KGWindowManager.getNativeWindow("cms_activity2");
            if (kgBrowserView != null) {
                kgBrowserView.changeDiamondCount();
            }
        }
    }

    public String getDiamondCount() {
        return this.diamondCount;
    }
}
