// Stand-in for the account of Samsung game sign-in (Samsung SDK, not on Maven Central).
// Serializable so that it travels in the sign-in result intent.
package com.samsung.android.sdk.gamesignin.api;

import java.io.Serializable;

public class SamsungAccount implements Serializable {

    private final String userId;
    private final String givenName;
    private final String email;
    private final String preferredUserName;

    public SamsungAccount(String userId, String givenName, String email, String preferredUserName) {
        this.userId = userId;
        this.givenName = givenName;
        this.email = email;
        this.preferredUserName = preferredUserName;
    }

    public String getUserId() {
        return userId;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getEmail() {
        return email;
    }

    public String getPreferredUserName() {
        return preferredUserName;
    }
}
