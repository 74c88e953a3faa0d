// Stand-in for Play Games v2's PlayGames entry point (play-services-games-v2, a Google Maven AAR).
// A test or script sets up the signed-in player here; with none, nobody is signed in. The game's
// achievements are set up here too, and keep their state in memory.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.achievement.Achievement;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayGames {

    static Player player;
    static String serverAuthCode;
    /** The game's achievements by id, in the order they were set up. */
    static final Map<String, Achievement> achievements = new LinkedHashMap<>();

    private PlayGames() {
    }

    /**
     * The player that is signed in, and the server auth code that requestServerSideAccess returns.
     */
    public static void setPlayer(String playerId, String displayName, String serverAuthCode) {
        PlayGames.player = new Player(playerId, displayName);
        PlayGames.serverAuthCode = serverAuthCode;
    }

    /**
     * An achievement of the game, not yet unlocked: incremental with totalSteps > 0, standard
     * otherwise; a hidden one stays hidden until unlocked.
     */
    public static void setAchievement(String id, String name, String description, long xpValue, int totalSteps, boolean hidden) {
        achievements.put(id, new Achievement(id, name, description, xpValue,
                totalSteps > 0 ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD, totalSteps, 0,
                hidden ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED, 0L));
    }

    public static void reset() {
        player = null;
        serverAuthCode = null;
        achievements.clear();
        GameStatsClient.RECORDED.clear();
        GameStatsClient.UPLOADED.clear();
    }

    /**
     * The activity is ignored here, where the library uses it for its screens; every client reads
     * the same static state.
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static GameStatsClient getGameStatsClient(Activity activity) {
        return new GameStatsClient();
    }
}
