/*
 * Receives the outcome of a social sign-in: a flag, a message and JSON data.
 */
package com.obterex.sdk.plugin.social;

import org.json.JSONObject;

public interface AuthResultListener {
    void onResult(boolean success, String msg, JSONObject data);
}
