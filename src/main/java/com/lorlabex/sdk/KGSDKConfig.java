/*
 * Holds the named keys and ids pulled from the init JSON alongside that JSON itself, filled
 * through setters and read back by the helpers that need them. Every field stays null until its
 * setter runs, so a getter called before init returns null.
 */
package com.lorlabex.sdk;

import org.json.JSONObject;

/**
 * Values read from the init JSON in KGSDK.initWithConfig. The whole JSON is kept too, so a helper
 * can read its own section with optObject.
 */
public class KGSDKConfig {

    private String gcmSenderId;
    private String googleClientId;
    private String googlePlayIAPBase64Key;
    private String vkAppId;
    private String wechatAppId;
    private String wechatAppSecret;
    /**
     * The whole init object; while it is null, optObject returns null for every key.
     */
    private JSONObject json;

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public void setGoogleClientId(String googleClientId) {
        this.googleClientId = googleClientId;
    }

    public String getGoogleClientId() {
        return googleClientId;
    }

    public void setGooglePlayIAPBase64Key(String googlePlayIAPBase64Key) {
        this.googlePlayIAPBase64Key = googlePlayIAPBase64Key;
    }

    public void setVkAppId(String vkAppId) {
        this.vkAppId = vkAppId;
    }

    public void setWechatAppId(String wechatAppId) {
        this.wechatAppId = wechatAppId;
    }

    public String getWechatAppId() {
        return wechatAppId;
    }

    public void setWechatAppSecret(String wechatAppSecret) {
        this.wechatAppSecret = wechatAppSecret;
    }

    public String getWechatAppSecret() {
        return wechatAppSecret;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * The object under key in the init JSON, e.g. "samsung"; null when absent.
     */
    public JSONObject optObject(String key) {
        // optJSONObject also returns null when the key holds something other than an object, such
        // as a string or a number.
        return json == null ? null : json.optJSONObject(key);
    }

    /**
     * The secret and the IAP key are only marked as set, so the log does not carry them.
     */
    @Override
    public String toString() {
        // Non-secret ids are printed as they are; for the other two only whether they are non-null
        // is shown, so an empty string still reads as set.
        return "KGSDKConfig{gcmSenderId=" + gcmSenderId
                + ", googleClientId=" + googleClientId
                + ", googlePlayIAPBase64Key set=" + (googlePlayIAPBase64Key != null)
                + ", vkAppId=" + vkAppId
                + ", wechatAppId=" + wechatAppId
                + ", wechatAppSecret set=" + (wechatAppSecret != null) + "}";
    }
}
