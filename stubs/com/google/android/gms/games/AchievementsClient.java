// Stand-in for Play Games v2's AchievementsClient (play-services-games-v2, a Google Maven AAR): the
// achievements set up on PlayGames, for the signed-in player. Unlocking and steps change their state
// in memory; calls without a player, or for an id the game does not have, change nothing.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class AchievementsClient {

    /** Play Games' own achievements screen, in the Play Games app. */
    public Task<Intent> getAchievementsIntent() {
        return PlayGames.player != null
                ? Task.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms"))
                : Task.<Intent>forException(new IllegalStateException("SIGN_IN_REQUIRED: no player signed in"));
    }

    /**
     * forceReload is ignored; every load reads the in-memory map, in set-up order.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return PlayGames.player != null
                ? Task.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(PlayGames.achievements.values()))))
                : Task.<AnnotatedData<AchievementBuffer>>forException(new IllegalStateException("SIGN_IN_REQUIRED: no player signed in"));
    }

    public void unlock(String id) {
        Achievement a = PlayGames.player != null ? PlayGames.achievements.get(id) : null;
        if (a != null && a.getState() != Achievement.STATE_UNLOCKED) {
            PlayGames.achievements.put(id, a.with(a.getTotalSteps(), Achievement.STATE_UNLOCKED));
        }
    }

    /**
     * At least numSteps steps done (never fewer than before, never more than the total); all of
     * them unlock the achievement.
     */
    public void setSteps(String id, int numSteps) {
        Achievement a = PlayGames.player != null ? PlayGames.achievements.get(id) : null;
        if (a == null || a.getType() != Achievement.TYPE_INCREMENTAL || numSteps <= a.getCurrentSteps()) {
            return;
        }
        int steps = Math.min(numSteps, a.getTotalSteps());
        PlayGames.achievements.put(id, a.with(steps, steps == a.getTotalSteps() ? Achievement.STATE_UNLOCKED : a.getState()));
    }
}
