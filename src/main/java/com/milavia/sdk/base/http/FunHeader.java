/*
 * Stores headers as two parallel lists so that their order and any repeated names survive. The
 * request builder adds to the lists, and the client reads them back by index or by name.
 */
package com.milavia.sdk.base.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Request headers in the order they were added. A value may be null.
 */
public final class FunHeader {

    /**
     * mNames and mValues always grow together, so index i in one list matches index i in the
     * other.
     */
    private final List<String> mNames = new ArrayList<>();
    private final List<String> mValues = new ArrayList<>();

    /**
     * Package-private, so only code in this package, such as FunRequest.Builder, can add headers.
     */
    void add(String name, String value) {
        mNames.add(name);
        mValues.add(value);
    }

    public int size() {
        return mNames.size();
    }

    public String name(int index) {
        return mNames.get(index);
    }

    public String value(int index) {
        return mValues.get(index);
    }

    /**
     * The last value added under name, compared case-insensitively as HTTP does; null if none.
     */
    public String get(String name) {
        // Scanning from the end makes the latest duplicate win: after adding "X-A: 1" and then
        // "x-a: 2", get("X-A") returns "2".
        for (int i = mNames.size() - 1; i >= 0; i--) {
            // equalsIgnoreCase(null) is false, so get(null) returns null.
            if (mNames.get(i).equalsIgnoreCase(name)) {
                return mValues.get(i);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mNames.size(); i++) {
            sb.append(mNames.get(i)).append(": ").append(mValues.get(i)).append('\n');
        }
        return sb.toString();
    }
}
