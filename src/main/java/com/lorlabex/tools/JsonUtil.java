/*
 * Null- and error-tolerant wrappers over org.json that parse text, put values and copy arrays or
 * objects into Java arrays, lists and maps. Parse and put failures are logged, and the builders
 * and put methods still return a non-null container. Conversions use unchecked casts, so element
 * types are not checked until the caller reads them.
 */
package com.lorlabex.tools;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Null or empty text and invalid JSON all give a fresh empty object, so callers cannot tell
     * these cases apart.
     */
    public static JSONObject buildJSONObject(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                return new JSONObject(content);
            } catch (JSONException ex) {
                KGLog.w("[sdk-log-tools]", "[JsonUtil|buildJSONObject]==> build jsonObject failed:", ex);
            }
        }
        return new JSONObject();
    }

    /**
     * The value under key as text; "" when the object or the key is missing.
     */
    public static String optStr(JSONObject jsonObject, String key) {
        return jsonObject == null ? "" : jsonObject.optString(key);
    }

    public static JSONArray buildJSONArray(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                return new JSONArray(content);
            } catch (JSONException ex) {
                KGLog.w("[sdk-log-tools]", "[JsonUtil|buildJSONObject]==> build jsonArray failed:", ex);
            }
        }
        // Like buildJSONObject, every failure yields an empty array.
        return new JSONArray();
    }

    /**
     * Elements are put as they are; a null or empty array gives an empty JSONArray.
     */
    public static <T> JSONArray buildJSONArray(T[] array) {
        JSONArray jsonArray = new JSONArray();
        if (array != null && array.length > 0) {
            for (T t : array) {
                jsonArray.put(t);
            }
        }
        return jsonArray;
    }

    @Deprecated
    public static JSONObject put(String key, Object value) {
        JSONObject root = new JSONObject();
        try {
            // putOpt stores nothing when key or value is null, so put("a", null) returns {}.
            root.putOpt(key, value);
        } catch (JSONException e) {
            KGLog.w_F("[sdk-log]", "[JsonUtil|put|2]==> key:{0} ,value:{1}", key, value);
        }
        return root;
    }

    public static JSONObject put(JSONObject root, String key, Object value) {
        if (root == null) {
            // A null root is replaced with a new object, so callers must use the returned value.
            root = new JSONObject();
        }
        try {
            root.putOpt(key, value);
        } catch (JSONException e) {
            KGLog.w_F("[sdk-log]", "[JsonUtil|put|3]==> key:{0} ,value:{1}", key, value);
        }
        return root;
    }

    /**
     * data must have at least jsonArray.length() slots; only JSONException is caught, so a shorter
     * array throws out of the method.
     */
    public static <T> void toArray(JSONArray jsonArray, T[] data) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                data[i] = (T) jsonArray.get(i);
            }
        } catch (JSONException e) {
            KGLog.w("[sdk-log]", "[JsonUtil|toArray]==> jsonArray to array failed: " + jsonArray, e);
        }
    }

    public static <E> List<E> toList(JSONArray jsonArray) {
        // On failure the list filled so far is returned. Values keep their org.json types, for
        // example a nested JSONObject.
        final List<E> data = new ArrayList<>(jsonArray.length());
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                data.add((E) jsonArray.get(i));
            }
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[JsonUtil|toList]==> jsonArray to list failed: " + jsonArray, e);
        }
        return data;
    }

    /**
     * Values keep their org.json types, with JSON null stored as JSONObject.NULL; a null or empty
     * object gives a new empty map.
     */
    public static <V> HashMap<String, V> toMap(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.length() == 0) {
            return new HashMap<>();
        }
        final HashMap<String, V> data = new HashMap<>();

        try {
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                data.put(key, (V) jsonObject.get(key));
            }
        } catch (JSONException e) {
            KGLog.w("[sdk-log]", "[JsonUtil|toMap]==> jsonObject to map failed: " + jsonObject, e);
        }
        return data;
    }

    @Deprecated
    public static JSONObject putType(String type) {
        // Sets "type" on a new object; a null type leaves it as {} because putOpt skips null
        // values.
        return putType(new JSONObject(), type);
    }

    @Deprecated
    public static JSONObject putType(JSONObject root, String type) {
        if (root == null) {
            root = new JSONObject();
        }
        try {
            root.putOpt("type", type);
        } catch (JSONException e) {
            KGLog.w("[sdk-log]", "[JsonUtil|putType]==> type: " + type);
        }
        return root;
    }

}
