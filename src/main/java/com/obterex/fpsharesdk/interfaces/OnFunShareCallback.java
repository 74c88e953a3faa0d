/*
 * Callback through which the share SDK hands over each share's result as one JSON object.
 */
package com.obterex.fpsharesdk.interfaces;

import org.json.JSONObject;

/**
 * Receives each share result as JSON: {code, type, message, data}.
 */
public interface OnFunShareCallback {

    void onFunShareCallback(JSONObject jsonData);
}
