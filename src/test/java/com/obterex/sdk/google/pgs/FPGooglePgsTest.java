/*
 * Exercises the Play Games bridge the way Unity drives it. Each command goes through
 * UnityHost.exec as class, method and a JSON argument array, and each answer comes back on
 * FPSDKGooglePgsCallback as JSON with func, code, success and optional data. PlayGames keeps
 * static state, so it is reset and given three achievements before each test, and it stays signed
 * out until setPlayer is called. One test covers sign-in, reports and game events; the other
 * covers reports that are held while signed out and flushed on resume.
 */
package com.obterex.sdk.google.pgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.GameStatsClient;
import com.google.android.gms.games.PlayGames;
import com.lorlabex.sos.UnityHost;
import com.obterex.FunHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FPGooglePgsTest {

    private static final String BRIDGE = "com.obterex.bridge.FPGooglePgsBridge ";

    /** The game's achievements, nobody signed in; then Unity starts the module. */
    @Before
    public void start() throws Exception {
        // Reset runs first so that the previous test's player, achievements and recorded events do
        // not carry over.
        PlayGames.reset();
        FunHost.start();
        PlayGames.setAchievement("ach_first", "First Win", "Win a match", 50, 0, false);
        PlayGames.setAchievement("ach_ten", "Ten Wins", "Win ten matches", 100, 10, false);
        PlayGames.setAchievement("ach_secret", "Secret Room", "Find the room", 20, 0, true);
        UnityHost.exec(BRIDGE + "setGameObject [\"Pgs\"]");
        UnityHost.exec(BRIDGE + "init [{}]");
    }

    /** "code" of each answer from the index given on, or "code data" when there is data. */
    private static List<String> answers(int from) throws Exception {
        List<String> out = new ArrayList<>();
        List<String> messages = UnityHost.messages("FPSDKGooglePgsCallback");
        // subList skips the answers from setup or from earlier steps, so callers take size() first
        // and pass it in as from.
        for (String message : messages.subList(from, messages.size())) {
            JSONObject json = new JSONObject(message);
            // Each answer must agree with itself: success is true exactly when code is 1.
            assertEquals(json.getInt("code") == 1, json.getBoolean("success"));
            // Each entry has the form "func code", for example "login -1002"; data is not
            // included.
            out.add(json.getString("func") + " " + json.getInt("code"));
        }
        return out;
    }

    private static void report(String achievement) throws Exception {
        UnityHost.exec(BRIDGE + "reportAchievement [" + achievement + "]");
    }

    /** The query's answer: each achievement as "id state currentSteps". */
    private static String states() throws Exception {
        // An empty achievementIds list returns every achievement, as the expected strings with all
        // three ids show.
        UnityHost.exec(BRIDGE + "queryRemoteAchievementStates [{\"achievementIds\":[],\"forceReload\":true}]");
        JSONObject answer = UnityHost.lastJson("FPSDKGooglePgsCallback");
        assertEquals("queryRemoteAchievementStates", answer.getString("func"));
        JSONArray list = answer.getJSONArray("data");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            out.append(i == 0 ? "" : ", ").append(a.getString("id")).append(' ').append(a.getString("state"))
                    .append(a.has("currentSteps") ? " " + a.getInt("currentSteps") : "");
        }
        return out.toString();
    }

    @Test
    public void signInAchievementsAndGameEvents() throws Exception {
        // Setup's init has sent exactly one answer, with code 1.
        assertEquals(List.of("init 1"), answers(0));
        int from = UnityHost.messages("FPSDKGooglePgsCallback").size();
        // Signed out: the player cancels the sign-in; reports wait for a sign-in; a blank id is refused.
        UnityHost.exec(BRIDGE + "login []");
        report("{\"id\":\"ach_first\",\"type\":1}");
        report("{\"id\":\"ach_ten\",\"type\":2,\"steps\":4}");
        // The blank id gets -1100 rather than -1003, so the id is checked before the sign-in state
        // is.
        report("{\"id\":\" \",\"type\":1}");
        // After setPlayer the next login succeeds, and the two reports held earlier are sent then,
        // as the state query below shows.
        PlayGames.setPlayer("pg-7", "Gamer", "code-7");
        UnityHost.exec(BRIDGE + "login []");
        report("{\"id\":\"ach_secret\",\"type\":3,\"name\":\"Secret Room\"}");
        assertEquals(List.of("login -1002", "reportAchievement -1003", "reportAchievement -1003",
                "reportAchievement -1100", "login 1", "reportAchievement 1"), answers(from));
        assertEquals("ach_secret", UnityHost.lastJson("FPSDKGooglePgsCallback").getJSONObject("data").getString("id"));
        // ach_first is unlocked and ach_ten has 4 steps from the held reports; the hidden
        // ach_secret, reported with type 3 after login, is unlocked.
        assertEquals("ach_first unlocked, ach_ten revealed 4, ach_secret unlocked", states());

        UnityHost.exec(BRIDGE + "showAchievements []");
        JSONObject shown = UnityHost.lastJson("FPSDKGooglePgsCallback");
        assertEquals("showAchievements", shown.getString("func"));
        assertEquals(1, shown.getInt("code"));

        UnityHost.exec(BRIDGE + "recordGameEvent [{\"event_name\":\"level_up\",\"event_params\":{\"level\":5,\"boss\":true,\"time\":1.5}}]");
        // Events wait in RECORDED with their params in the given order, and requestEventsUpload
        // moves them to UPLOADED.
        assertEquals("[level_up{level=5, boss=true, time=1.5}]", GameStatsClient.RECORDED.toString());
        UnityHost.exec(BRIDGE + "requestEventsUpload []");
        assertEquals("[level_up{level=5, boss=true, time=1.5}]", GameStatsClient.UPLOADED.toString());
        // Uploading empties RECORDED, so each event goes out once.
        assertTrue(GameStatsClient.RECORDED.isEmpty());
    }

    @Test
    public void waitingReportsMergeByIdAndGoOutWhenTheAppResumesSignedIn() throws Exception {
        int from = UnityHost.messages("FPSDKGooglePgsCallback").size();
        // The two held step reports for ach_ten end at 6, not 9 and not 3. Held reports for one id
        // are therefore not summed, and the later, smaller count does not replace the earlier one.
        report("{\"id\":\"ach_ten\",\"type\":2,\"steps\":6}");
        report("{\"id\":\"ach_ten\",\"type\":2,\"steps\":3}");
        // A duplicate unlock is held once, like the step reports.
        report("{\"id\":\"ach_first\",\"type\":1}");
        report("{\"id\":\"ach_first\",\"type\":1}");
        // Refused before they can wait: no steps, an unknown type.
        report("{\"id\":\"ach_ten\",\"type\":2,\"steps\":0}");
        // An unknown type is refused with -1102.
        report("{\"id\":\"ach_first\",\"type\":4}");
        // Resuming while still signed out sends nothing and keeps the held reports.
        UnityHost.exec(BRIDGE + "onAppResumed []");
        PlayGames.setPlayer("pg-7", "Gamer", "code-7");
        // setPlayer alone does not flush: nothing is applied yet, and ach_ten shows 0 steps.
        assertEquals("ach_first revealed, ach_ten revealed 0, ach_secret hidden", states());
        // This resume, now signed in, sends the held reports.
        UnityHost.exec(BRIDGE + "onAppResumed []");
        assertEquals("ach_first unlocked, ach_ten revealed 6, ach_secret hidden", states());
        // Four -1003 answers for the held reports, the two refusals, then the two queries. The
        // flush on resume sends no answer of its own.
        assertEquals(List.of("reportAchievement -1003", "reportAchievement -1003", "reportAchievement -1003",
                "reportAchievement -1003", "reportAchievement -1101", "reportAchievement -1102",
                "queryRemoteAchievementStates 1", "queryRemoteAchievementStates 1"), answers(from));
    }
}
