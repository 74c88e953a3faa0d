/*
 * Drives the help centre's Unity bridge through UnityHost, against a local game server that holds
 * the app's secret, the unread counts and uploads. Tests open the FAQ and tickets windows, then
 * act on them as their pages would, with commands that navigate a page, tap, answer permission
 * prompts and return a picked file. Results are read from the JSON on nativeHelpCenterCallback,
 * and open windows are found by type among the visible views. start must run first in each test,
 * since it launches the app and registers the server-side app and key.
 */
package com.lorlabex.sdk.help_center;

import static com.lorlabex.sos.UnityHost.exec;
import static com.lorlabex.sos.UnityHost.lastJson;
import static com.lorlabex.sos.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lorlabex.sos.UnityHost;
import com.lorlabex.tools.widget.KGWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The help centre's bridge as Unity calls it, with its windows driven as their pages drive them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class HelpCenterJobsTest {

    private static final String BRIDGE = "com.lorlabex.sdk.help_center.unity.UnityBridge ";
    private static final String CALLBACK = "nativeHelpCenterCallback";

    /** Starts the app and the help centre for player 2002 of game 7, with the given extra config. */
    private static void start(String config) throws Exception {
        UnityHost.start(new Intent());
        // Registers app hc-app with secret hc-secret on the server; a request signed with another
        // key is refused with 401.
        exec("gameserver.HelpCenterModule app [\"hc-app\",\"hc-secret\"]");
        exec("gameserver.UploadModule apiKey [\"YOUR_UPLOAD_API_KEY\"]");
        exec(BRIDGE + "setGameObjectName [\"KGHelpCenter\"]");
        // "${server}" becomes the local server's address, as the URL checks against
        // server.baseUrl() show. The config argument is spliced in before userInfo, so callers end
        // it with a comma.
        exec(BRIDGE + "initWithConfig [{\"baseUrl\":\"${server}/help\",\"ticketsBaseUrl\":\"${server}/help\","
                + "\"appId\":\"hc-app\"," + config + "\"userInfo\":{\"gameId\":\"7\",\"serverId\":3,\"fpid\":\"1001\","
                + "\"uid\":\"2002\",\"gameToken\":\"tok-2002\",\"pkgChannel\":\"google\",\"lang\":\"en\"}}]");
    }

    private static void send(String method, String parameters) throws Exception {
        exec(BRIDGE + "sendMessageToSdk [{\"method\":\"" + method + "\",\"parameters\":" + parameters + "}]");
    }

    /**
     * Returns the first visible view of the type, or null, which the tests use to check that a
     * window closed.
     */
    private static <T extends View> T window(Class<T> type) {
        for (View view : UnityHost.visible()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    /** The text the page's function was last called with (KGWebView.callJSApi quotes it for JS). */
    static String jsArgument(KGWebView web, String function) {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:" + function + "('"));
        // Skips 13 characters, "javascript:" (11) and "('" (2), drops the final "')", then undoes
        // the quoting; for example javascript:backImgUrl('it\'s') gives it's.
        return js.substring(function.length() + 13, js.length() - 2).replace("\\'", "'").replace("\\\\", "\\");
    }

    private static JSONObject lastData() throws Exception {
        // Callbacks carry their payload under "data".
        return lastJson(CALLBACK).getJSONObject("data");
    }

    /** Windows are one per process: a window left open would be found by the next test's open. */
    @After
    public void closeWindows() throws Exception {
        exec(BRIDGE + "cleanAllHelpCenterWindow []");
    }

    @Test
    public void faqTicketsUnreadCountAndAttachedPicturesAsTheGameAndPagesAskForThem() throws Exception {
        start("\"secretKey\":\"hc-secret\",");
        // Sets the unread count the server reports for player 2002 to 3.
        exec("gameserver.HelpCenterModule unread [\"2002\", 3]");

        send("openFAQ", "{\"biTrackKey\":\"bi-1\",\"name\":\"Ann\"}");
        List<String> events = messages(CALLBACK);
        // openFAQ sends two callbacks: the entry event with the page URL second to last, then the
        // window-open event last.
        JSONObject entry = new JSONObject(events.get(events.size() - 2)).getJSONObject("data");
        assertEquals("sdk_helpCenter_faq_entry", entry.getString("sdkEvent"));
        assertEquals("window open", lastData().getString("sdkEvent") + " " + lastData().getString("action"));
        KGWebView faq = window(KGFAQViewImpl.class).webView;
        assertEquals(entry.getString("url"), shadowOf(faq).getLastLoadedUrl());
        assertTrue(entry.getString("url").startsWith(UnityHost.server.baseUrl() + "/help/ss/home?game_data="));
        exec("shot target/help_center_faq.png");
        // A mail link has no path; the FAQ stays open.
        exec("page mailto:help@example.com");
        assertNotNull(window(KGFAQViewImpl.class));
        // Navigating to /close closes the FAQ window.
        exec("page ${server}/close");
        assertNull(window(KGFAQViewImpl.class));
        send("openFAQ", "null");
        faq = window(KGFAQViewImpl.class).webView;
        // A load error (-2) shows a dialog with the failure text, dismissed by tapping OK.
        faq.getWebViewClient().onReceivedError(faq, -2, "failed", shadowOf(faq).getLastLoadedUrl());
        assertNotNull(UnityHost.find("The page failed to load. Please try again later."));
        exec("tap OK");

        send("openTickets", "{\"biTrackKey\":\"bi-2\",\"scene\":2}");
        KGCommonViewImpl tickets = window(KGCommonViewImpl.class);
        assertTrue(shadowOf(tickets.webView).getLastLoadedUrl().startsWith(UnityHost.server.baseUrl() + "/help/tickets?"));
        exec("shot target/help_center_tickets.png");

        // An unread request sends two callbacks: the count result, then the newmsg_request event.
        send("requestUnreadMessage", "{\"scene\":2}");
        JSONObject unread = new JSONObject(messages(CALLBACK).get(messages(CALLBACK).size() - 2));
        assertEquals("unread", unread.getString("type"));
        assertEquals(0, unread.getInt("code"));
        assertEquals(3, unread.getJSONObject("data").getInt("count"));
        assertEquals("newmsg_request turnback", lastData().getString("sdkEvent") + " " + lastData().getString("action"));
        // Without parameters the earlier values are used, and the count is asked for again.
        exec("gameserver.HelpCenterModule unread [\"2002\", 5]");
        send("requestUnreadMessage", "null");
        assertEquals(5, new JSONObject(messages(CALLBACK).get(messages(CALLBACK).size() - 2)).getJSONObject("data").getInt("count"));

        // The tickets page asks for up to two pictures; the waits let the permission prompt and
        // the picker appear, and -1 (Activity.RESULT_OK) returns the picture.
        exec("page ${server}/openFile?count=2&albumType=1&actionId=t1&fileUploadUrl=${server}/upload&storage=help");
        exec("wait 600");
        exec("permissions allow");
        exec("wait 600");
        exec("answer -1 ${picture}");
        assertEquals("upload_file turnback 1", lastData().getString("sdkEvent") + " "
                + lastData().getString("action") + " " + lastData().getInt("result"));
        // The upload result reaches the page through backImgUrl, with the page's actionId t1 and
        // code 0.
        JSONObject result = new JSONObject(jsArgument(tickets.webView, "backImgUrl"));
        assertEquals("t1 0", result.getString("actionId") + " " + result.getInt("code"));
        JSONObject stored = result.getJSONArray("data").getJSONObject(0);
        assertEquals("player_photo.png", stored.getString("file_name"));
        // The bytes stored on the server must equal the picture file in the app's cache.
        try (InputStream in = new URL(stored.getString("url")).openStream()) {
            assertTrue(Arrays.equals(Files.readAllBytes(new File(UnityHost.launcher.getCacheDir(), "player_photo.png").toPath()),
                    in.readAllBytes()));
        }

        exec(BRIDGE + "cleanAllHelpCenterWindow []");
        assertNull(window(KGCommonViewImpl.class));
    }

    /** Values reach the pages as sent: each is percent-encoded once (the tickets URL was encoded twice). */
    @Test
    public void pageUrlsCarryThePlayersValuesEncodedOnce() throws Exception {
        // isFaqV2 with baseUrlV2 moves the FAQ page to /help/main.
        start("\"secretKey\":\"hc-secret\",\"isFaqV2\":1,\"baseUrlV2\":\"${server}/help\",");
        send("openFAQ", "{\"name\":\"Ann & Bo\",\"avatar\":\"a/1.png\",\"json_data\":\"{\\\"k\\\":\\\"v w\\\"}\"}");
        Uri faq = Uri.parse(shadowOf(window(KGFAQViewImpl.class).webView).getLastLoadedUrl());
        assertEquals("/help/main", faq.getPath());
        assertEquals("Ann & Bo", faq.getQueryParameter("name"));
        assertEquals("a/1.png", faq.getQueryParameter("avatar"));
        assertEquals("{\"k\":\"v w\"}", faq.getQueryParameter("json_data"));
        exec("page ${server}/close");

        send("openTickets", "{\"name\":\"Ann & Bo\",\"pay_amount\":99,\"json_data\":\"{\\\"k\\\":\\\"v w\\\"}\"}");
        Uri tickets = Uri.parse(shadowOf(window(KGCommonViewImpl.class).webView).getLastLoadedUrl());
        // The tickets page takes name as role_name, and both uid and role_id carry the player id
        // 2002.
        assertEquals("Ann & Bo", tickets.getQueryParameter("role_name"));
        assertEquals("{\"k\":\"v w\"}", tickets.getQueryParameter("json_data"));
        assertEquals("2002 2002 99", tickets.getQueryParameter("uid") + " " + tickets.getQueryParameter("role_id")
                + " " + tickets.getQueryParameter("pay_amount"));
    }

    /** The server counts the request only when auth signs, with the app's key, exactly the fields sent. */
    @Test
    public void unreadRequestIsRefusedUnderAnotherKeyAndSignedWhateverFieldsItCarries() throws Exception {
        // Signing with a key other than hc-secret gets 401 "auth failed".
        start("\"secretKey\":\"not-the-key\",");
        send("requestUnreadMessage", "{\"scene\":1}");
        JSONObject refused = new JSONObject(messages(CALLBACK).get(messages(CALLBACK).size() - 2));
        assertEquals("unread 401 auth failed", refused.getString("type") + " " + refused.getInt("code") + " "
                + refused.getString("message"));

        // Re-init with only gameId in userInfo: the request is still signed and counted, and this
        // player has no unread count set, so 0 is expected.
        exec(BRIDGE + "initWithConfig [{\"baseUrl\":\"${server}/help\",\"appId\":\"hc-app\",\"secretKey\":\"hc-secret\","
                + "\"userInfo\":{\"gameId\":\"7\"}}]");
        send("requestUnreadMessage", "{\"scene\":3}");
        JSONObject counted = new JSONObject(messages(CALLBACK).get(messages(CALLBACK).size() - 2));
        assertEquals("unread 0", counted.getString("type") + " " + counted.getInt("code"));
        assertEquals(0, counted.getJSONObject("data").getInt("count"));
    }
}
