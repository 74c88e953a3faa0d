// Stand-in for Samsung cloud gaming's CloudDevSdk (Samsung SDK, not on Maven Central): a key-value
// store in memory. A test or script says whether the game runs in the cloud and may fill DATA;
// outside the cloud every call fails.
package com.samsung.android.game.cloudgame.dev.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CloudDevSdk {

    /** The cloud's stored values; send writes here and request reads from here. */
    public static final Map<String, String> DATA = new HashMap<>();

    private static boolean cloudEnvironment;

    private CloudDevSdk() {
    }

    public static void setCloudEnvironment(boolean cloud) {
        cloudEnvironment = cloud;
    }

    public static boolean isCloudEnvironment(Context context) {
        return cloudEnvironment;
    }

    /**
     * Answers with the stored values of the keys that exist.
     */
    public static void request(Activity activity, String tag, List<String> keys, CloudDevCallback callback) {
        if (!cloudEnvironment) {
            callback.onError(tag, "not in cloud environment");
            return;
        }
        Map<String, String> kinds = new HashMap<>();
        for (String key : keys) {
            if (DATA.containsKey(key)) {
                kinds.put(key, DATA.get(key));
            }
        }
        callback.onSuccess(tag, kinds);
    }

    public static void send(Activity activity, String tag, Map<String, String> data, CloudDevCallback callback) {
        if (!cloudEnvironment) {
            callback.onError(tag, "not in cloud environment");
            return;
        }
        DATA.putAll(data);
        callback.onSuccess(tag, new HashMap<>(data));
    }
}
