/*
 * Holds shared-preference keys, the titles of the agreement documents and the default web
 * addresses for those documents. Each getter looks up a string resource by name through UIUtil,
 * using the current activity. If the lookup returns null or an empty string, the getter falls back
 * to the built-in private default. An app can therefore swap in its own address just by defining
 * the resource with that name.
 */
package com.lorlabex.privacy;

import android.text.TextUtils;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;

public class Constant {
    /**
     * Preference and config keys are plain string identifiers, so renaming one breaks lookups of
     * any values already stored under the old key.
     */
    public static final String SP_CN_PRIVACY_STATES = "SP_CN_PRIVACY_STATES";
    public static final String TERMS_OF_USE = "TERMS_OF_USE";
    /**
     * These titles are shown to users. Keys such as PRIVACY_POLICY_KEY are kept separate so that
     * stored identifiers do not depend on display text.
     */
    public static final String PRIVACY_POLICY = "《隐私条款》";
    public static final String PRIVACY_POLICY_KEY = "PRIVACY_POLICY";
    public static final String USER_AGREEMENT = "《用户协议》";
    public static final String CHILD_PROTECTION = "《儿童隐私保护指引》";
    public static final String THIRD_CONTENT = "《SDK第三方服务商目录》";
    public static final String SPECIFIED_COMMERCIAL_TRANSACTION_LAW = "SPECIFIED_COMMERCIAL_TRANSACTION_LAW";
    public static final String FUND_SETTLEMENT_METHOD = "FUND_SETTLEMENT_METHOD";
    /**
     * Private defaults, reached only through the getters below when no resource override exists.
     */
    private static final String USER_AGREEMENT_URL = "http://compliance.example/compliance/userAgreement.html";
    private static final String PRIVACY_POLICY_URL = "http://compliance.example/compliance/privacyAgreement.html";
    private static final String CHILD_PROTECTION_URL = "http://compliance.example/compliance/children.html";
    private static final String THIRD_SDK_URL = "https://compliance.example/compliance/SDKServer.html";
    public static final String LAST_AGREE_TIMESTAMP_SP = "last_agree_timestamp";
    public static final String LAST_PRIVACY_VERSION_SP = "last_privacy_version";
    public static final String PRIVACY_CONFIG_SP = "privacy_config";
    public static final int DEFAULT_PRIVACY_VERSION = 1;
    public static final String GLOBAL_PRIVACY_VERSION_SP = "last_global_privacy_version";
    public static final int GLOBAL_DEFAULT_PRIVACY_VERSION = 0;
    /**
     * Public and not routed through any getter, so no resource can override it.
     */
    public static final String CN_PRIVACY = "http://privacy-cdn.example/regist-rules_files/regist-rule.html";

    public static String getUserAgreementUrl(){
        // For example, a missing or empty kg_sdk_cn_user_agreement_url resource makes this return
        // USER_AGREEMENT_URL.
        String url = UIUtil.getString(KGTools.getActivity(), "kg_sdk_cn_user_agreement_url");
        if(TextUtils.isEmpty(url))
            url = USER_AGREEMENT_URL;
        return url;
    }

    public static String getPrivacyPolicyUrl() {
        String url = UIUtil.getString(KGTools.getActivity(), "kg_sdk_cn_privacy_policy_url");
        if(TextUtils.isEmpty(url))
            url = PRIVACY_POLICY_URL;
        return url;
    }

    public static String getChildProtectionUrl() {
        String url = UIUtil.getString(KGTools.getActivity(), "kg_sdk_cn_child_protection_url");
        if(TextUtils.isEmpty(url))
            url = CHILD_PROTECTION_URL;
        return url;
    }

    public static String getThirdSdkUrl() {
        String url = UIUtil.getString(KGTools.getActivity(), "kg_sdk_cn_third_sdk_url");
        if(TextUtils.isEmpty(url))
            url = THIRD_SDK_URL;
        return url;
    }
}
