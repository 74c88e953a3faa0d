/*
 * Carries everything one popup needs. The caller fills the event and player context through
 * setters, and forJson adds the popup's id, URL, data and show interval from one server entry.
 * isArLang picks right-to-left layout from the language. Every field starts null and stays null
 * until it is set.
 */
package com.obterex.popupuniversal.bean;

import com.milavia.sdk.base.utils.FunJson;

import org.json.JSONObject;

/**
 * One popup of an event: the server's popups_list entry (forJson) plus the caller's context for
 * the event (language, account, server, role, jsonData).
 */
public class EventDetails {
    /**
     * The fields from eventId to jsonData are set by the caller, never by forJson.
     */
    private String eventId;
    private String eventType;
    private String lang;
    private String accountId;
    private String serverId;
    private String roleId;
    private String jsonData;
    /**
     * popupsId, popupsUrl, popupsData and showInterval have getters only, so forJson is the one
     * way to fill them.
     */
    private String popupsId;
    private String popupsUrl;
    private String popupsData;
    /**
     * "-1" once ever, "0" always, otherwise a number of hours.
     */
    private String showInterval;

    public void forJson(JSONObject popupItem) {
        // A null entry leaves the popup fields as they were.
        if (popupItem == null) {
            return;
        }
        popupsId = FunJson.optString(popupItem, "popups_id");
        popupsUrl = FunJson.optString(popupItem, "popups_url");
        popupsData = FunJson.optString(popupItem, "popups_data");
        showInterval = FunJson.optString(popupItem, "show_interval");
    }

    /**
     * Arabic is laid out right to left.
     */
    public boolean isArLang() {
        // Lowercased first, so "AR" and "ar-SA" both count; a null or other language gives false.
        return lang != null && lang.toLowerCase().startsWith("ar");
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getPopupsId() {
        return popupsId;
    }

    public String getPopupsUrl() {
        return popupsUrl;
    }

    public String getPopupsData() {
        return popupsData;
    }

    public String getShowInterval() {
        return showInterval;
    }
}
