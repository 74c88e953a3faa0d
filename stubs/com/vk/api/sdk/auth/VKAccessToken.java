// Stand-in for the VK SDK's VKAccessToken (com.vk:androidsdk, an AAR), with the int user id the
// code reads. Serializable so that it travels in the login result intent.
package com.vk.api.sdk.auth;

import java.io.Serializable;

public class VKAccessToken implements Serializable {

    private final int userId;
    private final String accessToken;
    private final String email;

    public VKAccessToken(int userId, String accessToken, String email) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.email = email;
    }

    public int getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getEmail() {
        return email;
    }

    /**
     * A token without text is not valid.
     */
    public boolean isValid() {
        return accessToken != null && !accessToken.isEmpty();
    }

    @Override
    public String toString() {
        return "VKAccessToken{userId=" + userId + ", email=" + email + "}";
    }
}
