/*
 * Holds one privacy entry read from a JSON object, namely a key, a display value and a link, and
 * exposes them through read-only getters.
 */
package com.lorlabex.privacy.data;

import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

public class PrivacyBean {
    private String key;
    private String value;
    private String link;

    /**
     * If the object is null, the first call throws; the exception is logged and all three fields
     * stay null.
     */
    public PrivacyBean ( JSONObject jo){
        try {
            this.key = jo.optString("key");
            this.value = jo.optString("value");
            this.link = jo.optString("link");
        }catch (Exception e){
            KGLog.e("PrivacyBean error ==>", e.getMessage(),e);
        }

    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getLink() {
        return link;
    }
}
