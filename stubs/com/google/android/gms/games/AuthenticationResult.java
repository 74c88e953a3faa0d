// Stand-in for Play Games v2's AuthenticationResult (play-services-games-v2, a Google Maven AAR).
package com.google.android.gms.games;

public class AuthenticationResult {

    private final boolean authenticated;

    public AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
