/*
 * Base type for one social platform: subclasses must give their type and accept a JSON config.
 * Auth and share do nothing by default, so a subclass that doesn't override share never calls
 * ShareCallback. Results are reported as platform plus code.
 */
package com.lorlabex.sharesdk;

import androidx.annotation.NonNull;

import java.util.Map;

import org.json.JSONObject;

public abstract class BaseSocial {

    public abstract @NonNull
    String getSocialType();

    public abstract void initWithConfig(@NonNull JSONObject config);

    public void auth(@NonNull Map<String, String> pBody) {

    }

    public void share(@NonNull Map<String, Object> pBody, ShareCallback shareCallback) {
    }

    public interface ShareCallback {

        /**
         * 分享结果.
         * @param platform 分享平台.
         * @param code 分享结果码.
         */
        void onResult(@NonNull String platform, int code);

    }

}
