/*
 * Holds the settings for one SDK session (base URL, game id, fpid, language, token, package
 * channel) and a map of privacy entries keyed by each entry's key. The entries are filled from a
 * JSON array and looked up by key. The map is created only by the four-argument constructor.
 */
package com.lorlabex.privacy;

import com.lorlabex.privacy.data.PrivacyBean;

import java.util.HashMap;

import org.json.JSONArray;

public class KGConfig {

    /**
     * Static and mutable, so one value is shared by every KGConfig instance.
     */
    public static String sdkVersion = "2.00";

    public HashMap<String, PrivacyBean> mPrivacyBeanMap;
    public String tipMessage;


    private String baseUrl;
    private String gameId;
    private String fpid;
    private String lang;
    private String token;
    private String pkgChannel;

    /**
     * Leaves the map null, so getPrivacyBean and updatePrivacyBean need an instance built with the
     * other constructor.
     */
    public KGConfig() {
    }

    public KGConfig(String baseUrl, String gameId, String fpid, String lang) {
        this.baseUrl = baseUrl;
        this.gameId = gameId;
        this.fpid = fpid;
        this.lang = lang;
        this.mPrivacyBeanMap = new HashMap<>();
    }

    public PrivacyBean getPrivacyBean(String key) {
        return mPrivacyBeanMap.get(key);
    }

    /**
     * A null array is ignored. A later entry with the same key replaces an earlier one, and
     * existing keys not in the array are kept.
     */
    public void updatePrivacyBean(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            PrivacyBean privacyBean = new PrivacyBean(jsonArray.optJSONObject(i));
            mPrivacyBeanMap.put(privacyBean.getKey(), privacyBean);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getFpid() {
        return fpid;
    }

    public String getLang() {
        return lang;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPkgChannel() {
        return pkgChannel;
    }

    public void setPkgChannel(String pkgChannel) {
        this.pkgChannel = pkgChannel;
    }
}
