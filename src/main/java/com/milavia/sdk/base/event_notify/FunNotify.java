/*
 * Static listener registry: SendEvent calls every non-null listener in turn on the caller's thread
 * with the key and data.
 */
package com.milavia.sdk.base.event_notify;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FunNotify {
    public static List<Listener> sListeners;

    public interface Listener {
        void onTrigger(String mainKey, Map<String, Object> data);
    }

    public static void add(Listener listener) {
        // The list is created on the first add; until then SendEvent returns at once.
        if (null == sListeners) {
            synchronized (FunNotify.class) {
                if (null == sListeners)
                    sListeners = new ArrayList<>();
            }
        }

        sListeners.add(listener);
    }

    public static void delete(Listener listener) {
        if (null != sListeners) {
            sListeners.remove(listener);
        }
    }

    public static void SendEvent(String mainKey, Map<String, Object> data) {
        if (sListeners == null || sListeners.isEmpty()) {
            return;
        }

        // Iterates a copy so listeners may add or delete during the loop.
        for (Listener listener : new ArrayList<>(sListeners)) {
            if (listener == null) continue;

            listener.onTrigger(mainKey, data);
        }
    }
}
