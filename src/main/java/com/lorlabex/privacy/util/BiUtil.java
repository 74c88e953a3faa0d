/*
 * Builds small JSON analytics events for the privacy popup and passes them to the callback
 * registered on the KGPrivacy singleton. Each method first reads that callback and returns without
 * building anything when none is set. Otherwise it fills an "action" name, a fixed "datafrom" of
 * "sdk" and one event-specific field, then calls onBiCallback once. The methods differ only in the
 * action string and in that last field.
 */
package com.lorlabex.privacy.util;

import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.privacy.PrivacyCallback;
import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

public class BiUtil {

    /**
     * 弹出隐私告知pop
     *
     * @param state 弹框状态
     */
    public static void openPrivacyBI(int state) {
        // The callback is read again on every call, so one registered after startup still receives
        // later events.
        PrivacyCallback callback =  KGPrivacy.getInstance().getPrivacyCallback();
        if (callback != null) {
            JSONObject bi_json = new JSONObject();
            JsonUtil.put(bi_json, "action", "open_popup");
            JsonUtil.put(bi_json, "datafrom", "sdk");
            JsonUtil.put(bi_json, "state", state);
            callback.onBiCallback(bi_json);
        }
    }

    /**
     * 点击按钮结果
     *
     * @param buttonId 按钮id
     */
    public static void clickPrivacyBtBI(int buttonId) {
        PrivacyCallback callback =  KGPrivacy.getInstance().getPrivacyCallback();
        if (callback != null) {
            JSONObject bi_json = new JSONObject();
            JsonUtil.put(bi_json, "action", "policy_click");
            JsonUtil.put(bi_json, "datafrom", "sdk");
            JsonUtil.put(bi_json, "button_id", buttonId);
            callback.onBiCallback(bi_json);
        }
    }

    /**
     * 点击退出按钮结果
     *
     * @param buttonId 按钮id
     */
    public static void clickExitBtBI(int buttonId) {
        PrivacyCallback callback =  KGPrivacy.getInstance().getPrivacyCallback();
        if (callback != null) {
            JSONObject bi_json = new JSONObject();
            // This uses the same "button_id" key as clickPrivacyBtBI, so only the "tip_click"
            // action tells exit-dialog clicks apart from policy-button clicks.
            JsonUtil.put(bi_json, "action", "tip_click");
            JsonUtil.put(bi_json, "datafrom", "sdk");
            JsonUtil.put(bi_json, "button_id", buttonId);
            callback.onBiCallback(bi_json);
        }
    }

    /**
     * 点击链接结果
     *
     * @param url 被点击的url
     */
    public static void clickPrivacyUrlBI(String url) {
        PrivacyCallback callback =  KGPrivacy.getInstance().getPrivacyCallback();
        if (callback != null) {
            JSONObject bi_json = new JSONObject();
            JsonUtil.put(bi_json, "action", "url_click");
            JsonUtil.put(bi_json, "datafrom", "sdk");
            // The clicked URL string itself is sent, under the key "url_id".
            JsonUtil.put(bi_json, "url_id", url);
            callback.onBiCallback(bi_json);
        }
    }

}
