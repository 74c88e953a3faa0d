/*
 * Null-tolerant wrappers around org.json. The parsers return an empty JSONObject, JSONArray or
 * list for empty or malformed input. The opt getters return "", 0, false or the given default when
 * the object is null or the key is empty, and put logs errors instead of throwing. mergeNewJObject
 * and clone build new objects with shallow copies of the values.
 */
package com.milavia.sdk.base.utils;

import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FunJson {
    private FunJson() {
    }

    /**
     * 将json字符串转换为JSONObject, 若转换失败则返回空 实例
     *
     * @param json json字符串
     * @return
     */
    public static JSONObject toJObject(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (Exception e) {
                // A parse failure is logged and falls through to a fresh empty object, as empty
                // input does.
                FunLog.w("[FunJson|toJObject] build jsonObject failed: {0}", json, e);
            }
        }
        return new JSONObject();
    }

    /**
     * 将json字符串转换为JSONArray, 若转换失败则返回空 实例
     *
     * @param json json字符串
     * @return
     */
    public static JSONArray toJArray(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONArray(json);
            } catch (Exception e) {
                FunLog.w("[FunJson|toJArray] build jsonArray failed: {0}", json, e);
            }
        }
        return new JSONArray();
    }

    /**
     * 把JSONArray转换为ArrayList, 如果失败则返回空 实例ArrayList
     *
     * @param dataJsonArray 数据JASONArray 字符串
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> toArrayList(String dataJsonArray) {
        ArrayList<T> list = new ArrayList<>();
        if (TextUtils.isEmpty(dataJsonArray)) {
            return list;
        }
        try {
            JSONArray jsonArray = new JSONArray(dataJsonArray);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Elements keep their org.json types (String, Integer, JSONObject and so on). The
                // cast to T is unchecked, so a wrong T fails only where the caller uses the
                // element. Parsing happens in the constructor, so malformed text yields an empty
                // list.
                list.add((T) jsonArray.opt(i));
            }
        } catch (Exception e) {
            FunLog.w("[FunJson|toList] dataJsonArray to list failed: {0}", dataJsonArray, e);
        }
        return list;
    }

    /**
     * 写入 json 数据
     *
     * @param j     json 实例
     * @param key   键
     * @param value 值
     */
    public static void put(JSONObject j, String key, Object value) {
        try {
            // putOpt does nothing when key or value is null, so put never removes a key; a
            // non-finite number makes it throw, and that is logged.
            j.putOpt(key, value);
        } catch (Exception e) {
            FunLog.w("[FunJson|put] key:[{0}], value:[{1}]", key, value, e);
        }
    }

    public static JSONObject optJObject(JSONObject j, String k) {
        // A missing or non-object value becomes a new empty object not attached to j, so writes
        // into it do not change j.
        JSONObject value = j != null && !TextUtils.isEmpty(k) ? j.optJSONObject(k) : null;
        return value == null ? new JSONObject() : value;
    }

    public static JSONArray optJArray(JSONObject j, String k) {
        JSONArray value = j != null && !TextUtils.isEmpty(k) ? j.optJSONArray(k) : null;
        return value == null ? new JSONArray() : value;
    }

    public static String optString(JSONObject j, String k) {
        // optString turns non-string values into text and gives "" for a missing key.
        String value = j != null && !TextUtils.isEmpty(k) ? j.optString(k) : null;
        return value == null ? "" : value;
    }

    public static String optString(JSONObject j, String k, String defaultValue) {
        // The default is returned when j is null, k is empty, or the key is absent.
        String value = j != null && !TextUtils.isEmpty(k) ? j.optString(k, defaultValue) : null;
        return value == null ? defaultValue : value;
    }

    public static int optInt(JSONObject j, String k) {
        // A missing key, null j or empty k all give 0, which callers cannot tell apart from a
        // stored 0.
        return j != null && !TextUtils.isEmpty(k) ? j.optInt(k) : 0;
    }

    public static int optInt(JSONObject j, String k, int defaultValue) {
        return j != null && !TextUtils.isEmpty(k) ? j.optInt(k, defaultValue) : defaultValue;
    }

    public static long optLong(JSONObject j, String k) {
        return j != null && !TextUtils.isEmpty(k) ? j.optLong(k) : 0;
    }

    public static long optLong(JSONObject j, String k, long defaultValue) {
        return j != null && !TextUtils.isEmpty(k) ? j.optLong(k, defaultValue) : defaultValue;
    }

    public static boolean optBool(JSONObject j, String k) {
        return j != null && !TextUtils.isEmpty(k) && j.optBoolean(k);
    }

    @SuppressWarnings("unchecked")
    public static <T> T opt(JSONArray json, int idx) {
        T value = null;
        try {
            // Unlike opt, get throws for an out-of-range index; that is logged and null is
            // returned, so null also means failure.
            value = json == null ? null : (T) json.get(idx);
        } catch (Exception e) {
            FunLog.w("[FunJson|opt] get value failed from JSONArray", e);
        }
        return value;
    }

    /**
     * 合并JSONObject得到一个新的JSONObject，键和值或相同的会被覆盖
     *
     * @param main   主JSONObject
     * @param params 自JSONObject
     * @return
     */
    public static JSONObject mergeNewJObject(JSONObject main, JSONObject params) {
        JSONObject json = new JSONObject();
        if (main != null) {
            // Keys from main are copied first and then those from params, so params wins on a
            // duplicate. For example, {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}.
            // Nested objects are shared, not copied.
            Iterator<String> originKeys = main.keys();
            while (originKeys.hasNext()) {
                String key = originKeys.next();
                put(json, key, main.opt(key));
            }
        }
        if (params != null) {
            Iterator<String> newKeys = params.keys();
            while (newKeys.hasNext()) {
                String key = newKeys.next();
                put(json, key, params.opt(key));
            }
        }
        return json;
    }

    /**
     * 复制一个JSONObject
     *
     * @param params 自JSONObject
     * @return
     */
    public static JSONObject clone(JSONObject params) {
        JSONObject json = new JSONObject();
        try {
            if (params != null) {
                Iterator<String> newKeys = params.keys();
                while (newKeys.hasNext()) {
                    String key = newKeys.next();
                    // This is a shallow copy, so nested objects stay shared. If an exception
                    // occurs, the partly filled copy is still returned.
                    json.put(key, params.get(key));
                }
            }
        } catch (Exception e) {
            FunLog.w("[FunJson|clone] clone JSONObject failed", e);
        }
        return json;
    }
}
