/*
 * The single callback through which player events leave the SDK as JSON objects.
 */
package com.obterex.fp.media.player.interfaces;

import org.json.JSONObject;

/**
 * Receives what the player reports to the SDK's owner, e.g. {type: "videoPlayOnClose", ...}.
 */
public interface PlayerListener {

    void onPostData(JSONObject data);
}
