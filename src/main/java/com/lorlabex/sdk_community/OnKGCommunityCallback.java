/*
 * Delivers each community event to the game through one method whose JSON argument is marked
 * non-null.
 */
package com.lorlabex.sdk_community;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Receives each community event as {code, type, message, data} (see KGCommunity.buildCallbackJson).
 */
public interface OnKGCommunityCallback {

    void onCallback(@NonNull JSONObject msg);
}
