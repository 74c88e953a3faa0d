// Stand-in for Play Games v2's PlayGames entry point (play-services-games-v2, a Google Maven AAR).
// A test or script sets up the signed-in player here; with none, nobody is signed in.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {

    static Player player;
    static String serverAuthCode;

    private PlayGames() {
    }

    /**
     * The player that is signed in, and the server auth code that requestServerSideAccess returns.
     */
    public static void setPlayer(String playerId, String displayName, String serverAuthCode) {
        PlayGames.player = new Player(playerId, displayName);
        PlayGames.serverAuthCode = serverAuthCode;
    }

    public static void reset() {
        player = null;
        serverAuthCode = null;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }
}
