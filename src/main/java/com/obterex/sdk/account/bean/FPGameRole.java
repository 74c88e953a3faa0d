/*
 * Maps a game role record from JSON. parseJsonArray turns each array element into one FPGameRole,
 * in order, through parseJson, which copies fields by key with optString and optInt fallbacks of
 * an empty string and 0.
 */
package com.obterex.sdk.account.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FPGameRole {
    public String channel_uid;
    public String channel_type;
    public String account_id;
    public String app_id;
    public int fpid;
    public String server_id;
    public String server_name;
    public String role_id;
    public String role_name;
    public String avatar;
    /**
     * Level, power and vip are kept as strings, so numeric values arrive as their text form.
     */
    public String level;
    public String power;
    public String vip;
    public int lastlogin;
    public JSONObject extend;

    public FPGameRole parseJson(JSONObject data) {
        channel_uid = data.optString("channel_uid");
        channel_type = data.optString("channel_type");
        account_id = data.optString("account_id");
        app_id = data.optString("app_id");
        fpid = data.optInt("fpid");
        server_id = data.optString("server_id");
        server_name = data.optString("server_name");
        role_id = data.optString("role_id");
        role_name = data.optString("role_name");
        avatar = data.optString("avatar");
        level = data.optString("level");
        power = data.optString("power");
        vip = data.optString("vip");
        // The field lastlogin is read from the "last_login" key; optInt also accepts numeric
        // strings.
        lastlogin = data.optInt("last_login");
        // extend stays null when the key is absent or its value is not an object.
        extend = data.optJSONObject("extend");
        return this;
    }

    public static List<FPGameRole> parseJsonArray(JSONArray jsonArray) {
        List<FPGameRole> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            FPGameRole gameRole = new FPGameRole();
            gameRole.parseJson(jsonArray.optJSONObject(i));
            list.add(gameRole);
        }
        return list;
    }
}
