/*
 * A mutable bag of values keyed by string, attached to an event and read back with a get whose
 * type the caller picks.
 */
package com.milavia.sdk.base.event_dispatch;

import java.util.HashMap;
import java.util.Map;

/**
 * The key-value data of a FunEvent.
 */
public final class FunEventData {

    /**
     * Because this is a HashMap, keys and values may be null, and a repeated put replaces the
     * earlier value.
     */
    private final HashMap<String, Object> mData = new HashMap<>();

    public void put(String key, Object val) {
        mData.put(key, val);
    }

    public void putAll(Map<String, Object> map) {
        mData.putAll(map);
    }

    /**
     * V is inferred at the call site; a value of another type fails where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    public <V> V get(String key) {
        // A missing key returns null.
        return (V) mData.get(key);
    }
}
