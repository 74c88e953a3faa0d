// Stand-in for Play Games v2's GamesSignInClient (play-services-games-v2, a Google Maven AAR). The
// player set up on PlayGames counts as signed in; without one, the sign-in screen is cancelled and
// server access fails.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class GamesSignInClient {

    public Task<AuthenticationResult> isAuthenticated() {
        return Task.forResult(new AuthenticationResult(PlayGames.player != null));
    }

    public Task<AuthenticationResult> signIn() {
        return PlayGames.player != null ? isAuthenticated() : Task.<AuthenticationResult>forCanceled();
    }

    /**
     * Both arguments are ignored; the code set on PlayGames comes back every time.
     */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        return PlayGames.player != null ? Task.forResult(PlayGames.serverAuthCode)
                : Task.<String>forException(new IllegalStateException("SIGN_IN_REQUIRED: no player signed in"));
    }
}
