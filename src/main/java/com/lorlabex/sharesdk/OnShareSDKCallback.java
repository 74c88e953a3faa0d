/*
 * Passes each result through a single method as one JSON object.
 */
package com.lorlabex.sharesdk;

import org.json.JSONObject;

/**
 * Receives each share SDK result (share, auth) as JSON.
 */
public interface OnShareSDKCallback {

    void onShareSDKCallback(JSONObject jsonData);
}
