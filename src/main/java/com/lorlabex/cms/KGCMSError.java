/*
 * Maps each CMS outcome to a fixed numeric code and message, then wraps any result data in the
 * common callback envelope, so every report sent through OnCMSCallback carries the same three
 * keys.
 */
package com.lorlabex.cms;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * Result codes of the CMS callback. Every callback is {"code", "message", "data"}, where data
 * carries the "type" of the result. Example: None.toJSONObj({"type":"init"}) gives
 * {"code":0,"message":"success","data":{"type":"init"}}.
 */
public enum KGCMSError {
    None(0, "success"),
    InvalidConfigData(1, "invalid config data"),
    CmsInitFailed(2, "cms init failed"),
    ImageDownloadFailed(3, "image download failed");

    private final int code;
    private final String message;

    KGCMSError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The envelope with an empty data object.
     */
    public JSONObject toJSONObj() {
        return toJSONObj(new JSONObject());
    }

    public JSONObject toJSONObj(JSONObject data) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "code", code);
        JsonUtil.put(json, "message", message);
        // A null data still yields an empty object, so receivers can always read data without
        // checking for null.
        JsonUtil.put(json, "data", data == null ? new JSONObject() : data);
        return json;
    }
}
