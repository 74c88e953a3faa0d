/*
 * A sign-in provider reports its type, takes its settings from JSON, authenticates and signs out.
 */
package com.obterex.sdk.plugin.social;

import org.json.JSONObject;

/**
 * A social sign-in provider of the account SDK.
 */
public interface ISocialLogin {
    int loginType();

    void init(JSONObject config);

    void auth(AuthResultListener listener);

    void logout();
}
