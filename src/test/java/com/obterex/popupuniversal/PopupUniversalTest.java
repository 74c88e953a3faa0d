/*
 * Drives the universal popup bridge against the local popup server. Each popup has a
 * show_interval: -1 for once only, 0 for every time, and a number of hours since it was last
 * shown. Popups open one at a time as WebView pages. FunHost.loaded() finishes loading the current
 * one, and loading CLOSE in it closes it. Each answer is checked as "type code popupID", with "bi"
 * messages skipped. For example, showing an event twice while it is busy gives "showEvent 1005 ".
 */
package com.obterex.popupuniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlabex.sos.UnityHost;
import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunSPref;
import com.obterex.FunHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupUniversalTest {

    private static final String BRIDGE = "com.obterex.bridge.FPPopupUniversalBridge ";
    /**
     * Loading this URL in the popup's page closes the current popup, and the next one in the event
     * opens.
     */
    private static final String CLOSE = "page http://h5.example/fp_closeH5View";

    /** Sets up a game whose one event has the popups {id, show_interval}, then starts the SDK as Unity does. */
    private static void start(String event, String... popups) throws Exception {
        // FunHost.start runs first so the Fun base uses this test's launcher.
        FunHost.start();
        StringBuilder list = new StringBuilder();
        // Popups come in pairs of id and interval. The list is JSON written inside a JSON string
        // argument, so its quotes are escaped twice. ("p1", "-1") gives
        // {\"popups_id\":\"p1\",\"show_interval\":\"-1\"}.
        for (int i = 0; i < popups.length; i += 2) {
            list.append(list.length() == 0 ? "" : ",").append("{\\\"popups_id\\\":\\\"").append(popups[i])
                    .append("\\\",\\\"show_interval\\\":\\\"").append(popups[i + 1]).append("\\\"}");
        }
        // The server is given the app id "g-<event>" with one event holding that list, and init
        // then uses the same app id.
        UnityHost.exec("gameserver.PopupModule event [\"g-" + event + "\", \"" + event + "\", \"[" + list + "]\"]");
        UnityHost.exec(BRIDGE + "setGameObject [\"Popups\"]");
        UnityHost.exec(BRIDGE + "init [{\"baseUrl\":\"${server}/popup\",\"appId\":\"g-" + event + "\",\"channel\":\"gp\",\"subChannel\":\"\"}]");
    }

    private static void show(String event) throws Exception {
        UnityHost.exec(BRIDGE + "showEvent [{\"eventId\":\"" + event + "\",\"eventType\":\"login\",\"lang\":\"en\",\"serverId\":\"s9\",\"roleId\":\"r1\"}]");
    }

    /** "type code popupID" of each message but the bi ones, from the index given on. */
    private static List<String> answers(int from) throws Exception {
        List<String> out = new ArrayList<>();
        List<String> messages = UnityHost.messages("FPSDKPopupUniversalCallback");
        // Only messages from the index on count, so a test can look at one stretch of answers.
        for (String message : messages.subList(from, messages.size())) {
            JSONObject json = new JSONObject(message);
            if (!"bi".equals(json.getString("type"))) {
                JSONObject data = json.optJSONObject("data");
                // When data has popupID the id follows a space, so an answer that carries an empty
                // popupID ends in a space, e.g. "showEvent 1001 ".
                out.add(json.getString("type") + " " + json.getInt("code")
                        + (data != null && data.has("popupID") ? " " + data.getString("popupID") : ""));
            }
        }
        return out;
    }

    @Test
    public void eventPopupsShowInTurnOnceOnlyAndCloseAll() throws Exception {
        start("spring", "p1", "-1", "p2", "0");
        JSONObject init = UnityHost.lastJson("FPSDKPopupUniversalCallback");
        assertEquals("init", init.getString("type"));
        assertEquals(0, init.getInt("code"));
        // Init reports the event ids the server knows for the app.
        assertEquals("[\"spring\"]", init.getJSONObject("data").getJSONArray("eventIDs").toString());

        // Answers before this point, such as init, are left out of the comparison below.
        int from = UnityHost.messages("FPSDKPopupUniversalCallback").size();
        show("spring");
        String url = FunHost.loaded();
        // The popup page URL carries the event, the popup id, the language, the role and the
        // server.
        assertTrue(url, url.contains("/popup/page/p1?event_id=spring&event_type=login&popups_id=p1")
                && url.contains("&lang=en&") && url.contains("&role_id=r1&server_id=s9&"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Popup p1</h1>"));
        }
        UnityHost.exec("shot target/popup.png");
        UnityHost.exec(CLOSE);
        // Closing p1 opens p2 in the same event.
        assertTrue(FunHost.loaded().contains("/popup/page/p2?"));
        UnityHost.exec(CLOSE);
        // Each popup that opens gives showEvent 0 with its id, and the close of the last one gives
        // eventShowFinish 0.
        assertEquals(List.of("showEvent 0 p1", "showEvent 0 p2", "eventShowFinish 0"), answers(from));

        // Shown again: the once-only popup is not, the other is, until closeAll closes it.
        from = UnityHost.messages("FPSDKPopupUniversalCallback").size();
        show("spring");
        assertTrue(FunHost.loaded().contains("/popup/page/p2?"));
        UnityHost.exec(BRIDGE + "closeAll []");
        // closeAll leaves no WebView with a page, and the event ends with eventShowFinish 1.
        assertNull(FunHost.loaded());
        show("autumn");
        // p1 has been shown once already, so it gives 1002 and p2 opens instead. "autumn" is
        // unknown to the server and gives 1001.
        assertEquals(List.of("showEvent 1002 p1", "showEvent 0 p2", "eventShowFinish 1", "showEvent 1001 "), answers(from));
    }

    @Test
    public void anHourlyPopupWaitsOutItsIntervalAndABusyQueueRefusesAnotherEvent() throws Exception {
        start("daily", "d1", "24", "d2", "0");
        int from = UnityHost.messages("FPSDKPopupUniversalCallback").size();
        show("daily");
        FunHost.loaded();
        // A second show while d1 is on screen gives 1005, and the first show goes on.
        show("daily");
        UnityHost.exec(CLOSE);
        FunHost.loaded();
        UnityHost.exec(CLOSE);
        // Within 24 hours of its last showing d1 is skipped; 25 hours on it shows again.
        show("daily");
        FunHost.loaded();
        UnityHost.exec(CLOSE);
        // The key "daily_d1" holds d1's last show time in ms as text. Setting it 25 × 3,600,000 ms
        // = 90,000,000 ms in the past makes the 24-hour interval run out.
        FunSPref.putStr(FunSdk.getActivity(), "daily_d1", String.valueOf(System.currentTimeMillis() - 25 * 3600_000L));
        show("daily");
        FunHost.loaded();
        UnityHost.exec(CLOSE);
        FunHost.loaded();
        UnityHost.exec(CLOSE);
        assertEquals(List.of("showEvent 0 d1", "showEvent 1005 ", "showEvent 0 d2", "eventShowFinish 0",
                "showEvent 0 d2", "eventShowFinish 0",
                "showEvent 0 d1", "showEvent 0 d2", "eventShowFinish 0"), answers(from));

        // While the event's last popup is on screen the event is still busy.
        from = UnityHost.messages("FPSDKPopupUniversalCallback").size();
        // d1 was just shown again and is skipped, so d2 is the event's last popup, and a show
        // while it is open still gets 1005.
        show("daily");
        FunHost.loaded();
        show("daily");
        UnityHost.exec(CLOSE);
        assertEquals(List.of("showEvent 0 d2", "showEvent 1005 ", "eventShowFinish 0"), answers(from));
    }
}
