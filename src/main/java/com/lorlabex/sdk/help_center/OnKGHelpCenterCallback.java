/*
 * Delivers each help-center event to the game through one JSON method.
 */
package com.lorlabex.sdk.help_center;

import org.json.JSONObject;

/**
 * Receives each help-center event as {code, type, message, data} (see KGHelpCenter.buildJson).
 */
public interface OnKGHelpCenterCallback {

    void onCallback(JSONObject data);
}
