/*
 * Maps game entries from JSON into plain objects. parseJsonArray builds one FPGame per array
 * element, in order, through parseJson, which reads app_id, icon, name and role_count with
 * fallbacks of empty strings and 0.
 */
package com.obterex.sdk.account.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game
 */
public class FPGame {
    public String appId;
    public String icon;
    public String name;
    public int role_count;

    public FPGame parseJson(JSONObject jsonObject) {
        appId = jsonObject.optString("app_id");
        icon = jsonObject.optString("icon");
        name = jsonObject.optString("name");
        role_count = jsonObject.optInt("role_count");
        return this;
    }

    public static List<FPGame> parseJsonArray(JSONArray jsonArray) {
        List<FPGame> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            FPGame fpGame = new FPGame();
            // A non-object element gives null here, and parseJson would then throw.
            fpGame.parseJson(jsonArray.optJSONObject(i));
            list.add(fpGame);
        }
        return list;
    }
}
