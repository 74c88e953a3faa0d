package com.lorlabex.privacy;

import org.json.JSONObject;

/**
 * 回调统一通过JSON返回
 * <p>
 * 回调 -> onPrivacyCallback  onBiCallback  onPermissionCallback
 */
public interface PrivacyCallback {
    /**
     * 隐私弹窗回调
     * <p>
     * 用户操作数据弹窗点击回调，如隐私政策，同意不同意等操作回调。
     *
     * @param privacyResult {
     *                      "type": action
     *                      "code": 0, // 隐私: 0：已同意 1：已经授权过 2: server error -1：不同意
     *                      "message": "ok"
     *                      }
     */
    void onPrivacyCallback(String privacyResult);

    /**
     * BI打点回调
     */
    default void onBiCallback(JSONObject biParam) {
    }

    /**
     * This has no default body, unlike onBiCallback, so every implementer must provide it.
     */
    void onPermissionCallback(int permissionType);
}
