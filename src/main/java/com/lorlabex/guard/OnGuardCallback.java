/*
 * Hands every guard result to the game through one JSON method.
 */
package com.lorlabex.guard;

import org.json.JSONObject;

/**
 * Every guard result, as JSON with "code", "message" and "type"; code 0 means success.
 */
public interface OnGuardCallback {

    void onCallback(JSONObject data);
}
