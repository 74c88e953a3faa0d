// Stand-in for Play Games v2's PlayersClient (play-services-games-v2, a Google Maven AAR).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {

    public Task<Player> getCurrentPlayer() {
        return PlayGames.player != null ? Task.forResult(PlayGames.player)
                : Task.<Player>forException(new IllegalStateException("SIGN_IN_REQUIRED: no player signed in"));
    }
}
