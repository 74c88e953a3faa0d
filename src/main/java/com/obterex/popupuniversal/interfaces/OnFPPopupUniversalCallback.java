/*
 * Single entry point for the popup SDK's messages; each one arrives as one JSON envelope.
 */
package com.obterex.popupuniversal.interfaces;

import org.json.JSONObject;

/**
 * Receives every message of the popup SDK as its {code, type, message, data} envelope.
 */
public interface OnFPPopupUniversalCallback {

    void sendMessage(JSONObject jsonObject);
}
