/*
 * Plain settings object with public fields. The host fills the app, server, language and region
 * fields before init. Device id and token come from FunDevice when the object is made.
 */
package com.obterex.sdk.account;

import com.milavia.sdk.base.utils.FunDevice;

/**
 * The app's account settings, set by the host before FPAccountSDK.init, and the state the login
 * views share.
 */
public class FPInfo {

    public String AppId;
    public String ApiKey;
    public byte[] ApiIV;
    public String AppSecret;
    /**
     * Joined to AppId in the Sec-Tag header as "<AppId>-v1".
     */
    public String ApiVersion = "v1";
    public String ServerUrl;
    public String lang;
    public String SmVAppid;
    public String SmVOrganization;
    public FPAccountAreaEnum gameArea = FPAccountAreaEnum.GLOBAL;
    /**
     * Read once per FPInfo, at construction, including the empty default that FPAccountSDK holds
     * before init.
     */
    public String fpDeviceId = FunDevice.getFpDeviceId();
    public String fpDeviceToken = FunDevice.getFpDeviceToken();

    /**
     * The consent box state the login views start from and save back; cleared when the login
     * screen closes.
     */
    public boolean isDefaultPrivacyAgree;

    public void restoreAgreePrivacy() {
        isDefaultPrivacyAgree = false;
    }
}
