/*
 * Holds one popup configuration: fromJson fills the base URL, app id, channel, sub-channel and raw
 * jsonData text, while the event id list and the task list are supplied separately through
 * setEventIds and addTaskList. isShowEvent checks an event id against the stored list. getPopupUrl
 * combines the configuration with one EventDetails and live device readings into the query string
 * of a popup page URL.
 */
package com.obterex.popupuniversal.bean;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.AppUtils;
import com.milavia.sdk.base.utils.DeviceUtils;
import com.milavia.sdk.base.utils.FunJson;
import com.obterex.popupuniversal.utils.DeviceData;

import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigInfo {
    private String baseUrl;
    private String appId;
    private String jsonData;
    private String channel;
    private String subChannel;
    private JSONArray eventIds;
    private LinkedList<EventDetails> details;

    /**
     * A null argument returns at once and leaves every field as it was; eventIds and details are
     * never touched here, so a caller must set them on their own.
     */
    public void fromJson(JSONObject json){
        if(json == null){
            return;
        }

        baseUrl = FunJson.optString(json, "baseUrl");
        appId = FunJson.optString(json, "appId");
        channel = FunJson.optString(json, "channel");
        subChannel = FunJson.optString(json, "subChannel");
        // jsonData falls back to the text "{}" only when the key is missing entirely, so an absent
        // key always yields a parseable empty object string.
        if(json.has("jsonData")){
            jsonData = json.optString("jsonData");
        }else{
            jsonData = "{}";
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSubChannel() {
        return subChannel;
    }

    public void setSubChannel(String subChannel) {
        this.subChannel = subChannel;
    }

    public void setEventIds(JSONArray eventIds) {
        this.eventIds = eventIds;
    }

    public JSONArray getEventIds() {
        return eventIds;
    }

    /**
     * Linear scan of eventIds comparing each entry with TextUtils.equals; for example, with
     * ["a","b"] the id "b" matches at index 1 and returns true. A null or empty list always gives
     * false.
     */
    public boolean isShowEvent(String eventId){
        if(eventIds != null && eventIds.length() > 0){
            for(int i=0;i<eventIds.length();i++){
                String event_id = eventIds.optString(i);
                if(TextUtils.equals(eventId, event_id)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the caller's list reference, replacing any earlier one, so later changes the caller
     * makes to that list show through getDetails.
     */
    public void addTaskList(LinkedList<EventDetails> linkedList){
        details = linkedList;
    }

    public LinkedList<EventDetails> getDetails() {
        return details;
    }

    /**
     * Keeps any query already present in url and appends each pair, with Uri.Builder encoding the
     * values. items is dereferenced at once, so it must not be null, and the device values are
     * read fresh on every call.
     */
    public String getPopupUrl(String url, EventDetails items) {
        String lang = items.getLang();
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("event_id", items.getEventId());
        builder.appendQueryParameter("event_type", items.getEventType());
        builder.appendQueryParameter("popups_id", items.getPopupsId());
        builder.appendQueryParameter("popups_data", items.getPopupsData());
        builder.appendQueryParameter("game_project", getAppId());
        builder.appendQueryParameter("channel", getChannel());
        builder.appendQueryParameter("sub_channel", getSubChannel());
        builder.appendQueryParameter("lang", lang);
        // The current time in milliseconds, so two calls for the same event never produce
        // identical URLs.
        builder.appendQueryParameter("ts", String.valueOf(System.currentTimeMillis()));
        builder.appendQueryParameter("os", "android");
        builder.appendQueryParameter("sdk_version", "1.0.0");
        builder.appendQueryParameter("version", AppUtils.getVersionName(FunSdk.getActivity()));
        builder.appendQueryParameter("os_version", DeviceUtils.getOsVersion());
        builder.appendQueryParameter("device_type", Build.MANUFACTURER + "-" + Build.MODEL);
        builder.appendQueryParameter("rom_gb", String.valueOf(DeviceData.getRomGB()));
        builder.appendQueryParameter("remain_rom", DeviceData.getAvailableMemory(FunSdk.getActivity()));
        builder.appendQueryParameter("ram_mb", String.valueOf(DeviceData.getRamMB()));
        builder.appendQueryParameter("network_info", DeviceData.getNetworkType());

        builder.appendQueryParameter("country", Locale.getDefault().getCountry());
        builder.appendQueryParameter("account_id", items.getAccountId());
        builder.appendQueryParameter("role_id", items.getRoleId());
        builder.appendQueryParameter("server_id", items.getServerId());

        // The per-event jsonData from items, not this object's own jsonData field.
        builder.appendQueryParameter("json_data", items.getJsonData());
        return builder.build().toString();
    }
}
