// Stand-in for the VK SDK's VKAuthCallback (com.vk:androidsdk, an AAR).
package com.vk.api.sdk.auth;

import com.vk.api.sdk.exceptions.VKAuthException;

public interface VKAuthCallback {

    void onLogin(VKAccessToken token);

    void onLoginFailed(VKAuthException exception);
}
