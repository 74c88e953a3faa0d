/*
 * Holds the share SDK's settings in two groups. The constructor reads the servers, app keys and
 * player fields once from the init JSON into final fields. forJsonShare then overwrites the three
 * mutable share fields on each share. ApiManager reads the getters when it uploads the picture and
 * when it asks for the page to share.
 */
package com.obterex.fpsharesdk.bean;

import org.json.JSONObject;

/**
 * The share SDK's settings: the servers and the player from init, then the picture and texts of
 * each share.
 */
public class ConfigBean {

    /** The share server, which makes the page to share. */
    private final String baseUrl;
    /** The file storage server, which takes the picture. */
    private final String uploadUrl;
    /**
     * appId, apiKey, storage and the player fields from fpid to lang are handed to the upload SDK;
     * appId and lang also go into the share-info request body.
     */
    private final String appId;
    private final String apiKey;
    private final String storage;
    private final String fpid;
    private final String uid;
    private final String serverId;
    private final String gameId;
    private final String channel;
    private final String lang;

    /**
     * These three are null until the first forJsonShare call.
     */
    private String imageUrl;
    private String title;
    private String description;

    public ConfigBean(JSONObject config) {
        // optString yields an empty string for a missing key, so these getters never return null
        // once the bean is constructed.
        baseUrl = config.optString("baseUrl");
        uploadUrl = config.optString("uploadUrl");
        appId = config.optString("appId");
        apiKey = config.optString("apiKey");
        storage = config.optString("storage");
        fpid = config.optString("fpid");
        uid = config.optString("uid");
        serverId = config.optString("serverId");
        gameId = config.optString("gameId");
        channel = config.optString("channel");
        lang = config.optString("lang");
    }

    /**
     * Takes the share's local picture (imageUrl), title and description; each share replaces the
     * last one's.
     */
    public void forJsonShare(JSONObject share) {
        imageUrl = share.optString("imageUrl");
        title = share.optString("title");
        description = share.optString("description");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getStorage() {
        return storage;
    }

    public String getFpid() {
        return fpid;
    }

    public String getUid() {
        return uid;
    }

    public String getServerId() {
        return serverId;
    }

    public String getGameId() {
        return gameId;
    }

    public String getChannel() {
        return channel;
    }

    public String getLang() {
        return lang;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
