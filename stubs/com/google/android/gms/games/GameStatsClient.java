// Stand-in for Play Games v2's Game Stats client (play-services-games-v2, a Google Maven AAR):
// recorded events wait in RECORDED until an upload request with a player signed in moves them to
// UPLOADED.
package com.google.android.gms.games;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import java.util.ArrayList;
import java.util.List;

public class GameStatsClient {

    public static final List<PlayerGameEvent> RECORDED = new ArrayList<>();
    public static final List<PlayerGameEvent> UPLOADED = new ArrayList<>();

    public void recordEvent(PlayerGameEvent event) {
        RECORDED.add(event);
    }

    public void requestEventsUpload() {
        if (PlayGames.player != null) {
            UPLOADED.addAll(RECORDED);
            RECORDED.clear();
        }
    }
}
