/*
 * Delivers keyed data updates to Unity, and holds back values for keys that Unity has not yet
 * subscribed to. updateData switches to the UI thread, then either sends a JSON payload at once
 * through UnityBridge.notifyUnityUpdateData or stores the value in CACHE_DATA. UnityBridge calls
 * setUpdateNativeDataHandler on the UI thread, which marks a key as listened and flushes any
 * cached value for it. Both maps are created lazily, and the paths shown only touch them on the UI
 * thread.
 */
package com.lorlabex.tools.unity;

import androidx.collection.ArrayMap;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;

import org.json.JSONObject;

public final class KGUnityHelper {

    /**
     * Maps a key to whether Unity has registered for it, and stays null until the first
     * registration.
     */
    private static ArrayMap<String, Boolean> LISTENERS_STATE = null;
    /**
     * Holds one value per key, so a later update for an unregistered key replaces the earlier one.
     */
    private static ArrayMap<String, String> CACHE_DATA = null;


    public static void updateData(String key, String value) {
        // Running the update on the UI thread keeps it ordered with handler registration, which
        // UnityBridge also posts there.
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                updateDataImpl(key, value);
            }
        });
    }

    private static void updateDataImpl(String key, String value) {
        if (hasUpdateDataListener(key)) {
            KGLog.i("[sdk-log-tools]", "[KGUnityHelper|updateDataImpl]==> hasUpdateDataListener is true");
            JSONObject jsonObject = new JSONObject();
            JsonUtil.put(jsonObject, "callback_key", key);
            // For key "coins" and value "5", the payload is {"callback_key":"coins","coins":"5"},
            // so the receiver learns which key to read from callback_key.
            JsonUtil.put(jsonObject, key, value);
            UnityBridge.notifyUnityUpdateData(jsonObject.toString());
        } else {
            if (CACHE_DATA == null) {
                KGLog.i("[sdk-log-tools]", "[KGUnityHelper|updateDataImpl]==> CACHE_DATA is null");
                CACHE_DATA = new ArrayMap<>();
            }
            CACHE_DATA.put(key, value);
        }

    }

    private static boolean hasUpdateDataListener(String key) {
        if (LISTENERS_STATE == null)
            return false;

        Boolean state = LISTENERS_STATE.get(key);
        // A missing entry gives null, and the null check stops a NullPointerException when the
        // value is unboxed.
        return state == null ? false : state;
    }


    static void setUpdateNativeDataHandler(String key) {
        KGLog.i("[sdk-log-tools]", "[KGUnityHelper|setUpdateNativeDataHandler] key: ", key);
        if (LISTENERS_STATE == null) {
            LISTENERS_STATE = new ArrayMap<>();
        }

        LISTENERS_STATE.put(key, true);

        // The cached entry is not removed after it is sent, so registering the same key again
        // resends that stored value.
        if (CACHE_DATA != null && CACHE_DATA.containsKey(key)) {
            JSONObject jsonObject = new JSONObject();
            JsonUtil.put(jsonObject, "callback_key", key);
            JsonUtil.put(jsonObject, key, CACHE_DATA.get(key));
            UnityBridge.notifyUnityUpdateData(jsonObject.toString());
        }

    }


    /**
     * A failure is logged as a warning and is not passed back to the caller.
     */
    public static void sendToUnity(String gameObjectName, String method, String message) {
        try {
            UnityBridge.sendMsgToUnity(gameObjectName, method, message);
        } catch (Throwable e) {
            KGLog.w("[sdk-log]", "[KGUnityHelper|sendToUnity] send to unity failed", e);
        }
    }

}
