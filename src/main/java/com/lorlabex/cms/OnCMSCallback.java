/*
 * Declares the single method the CMS calls with each JSON envelope it reports to the game.
 */
package com.lorlabex.cms;

import org.json.JSONObject;

/**
 * The single channel through which the CMS reports to the game: statuses, actions, BI events and
 * errors, each as the envelope built by {@link KGCMSError#toJSONObj(JSONObject)}.
 */
public interface OnCMSCallback {
    void onCMSCallback(JSONObject jobj);
}
