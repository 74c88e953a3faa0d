/*
 * Drives the community's Unity bridge as the game does and acts as its web pages, checking the
 * init and entrance data, the landscape and portrait windows, and what page actions produce. start
 * seeds the local game server with game 7's community name and image, a notice count and the API
 * key and secret, then names the game object and sends initWithConfig, which answers with an init
 * message. open sends openCommunity, and page actions are simulated by loading URLs into the open
 * web view. window, jsArgument, recent and event read back the views and the callbacks Unity
 * received. Every test ends by closing the community window.
 */
package com.lorlabex.sdk_community;

import static com.lorlabex.sos.UnityHost.exec;
import static com.lorlabex.sos.UnityHost.lastJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The community's bridge as Unity calls it, with its window driven as its pages drive it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class CommunityJobsTest {

    private static final String BRIDGE = "com.lorlabex.sdk_community.unity.UnityBridge ";
    /**
     * Every answer and event to Unity goes through this method; tests read messages by this name.
     */
    private static final String CALLBACK = "nativeKGCommunityCallback";
    /**
     * This user block is reused in each initWithConfig, and here serverId is a string.
     */
    private static final String USER = "\"userInfo\":{\"gameId\":\"7\",\"serverId\":\"3\",\"gameUid\":\"2002\","
            + "\"fpid\":\"1001\",\"lang\":\"en\",\"gameToken\":\"tok-2002\",\"pkgChannel\":\"google\",\"name\":\"Ann\"}";

    /** Starts the app with game 7's community on the server, and the landscape community for player 2002. */
    private static void start() throws Exception {
        UnityHost.start(new Intent());
        // The name and image URL registered here must come back in the init data, and the notice
        // count of 4 for player 2002 must as well.
        exec("gameserver.CommunityModule community [\"7\",\"Lords Club\",\"${server}/community/files/lords.png\"]");
        exec("gameserver.CommunityModule notice [\"2002\", 4]");
        exec("gameserver.CommunityModule apiKey [\"cm-key\",\"cm-secret\"]");
        exec(BRIDGE + "setGameObjectName [\"KGCommunity\"]");
        // initWithConfig answers with an init message, which the first test reads straight after
        // start.
        exec(BRIDGE + "initWithConfig [{\"baseUrl\":\"${server}/community/\"," + USER + "}]");
    }

    private static void open(String parameters) throws Exception {
        // The parameters are spliced in raw and must be JSON text.
        exec(BRIDGE + "sendMessageToSdk [{\"method\":\"openCommunity\",\"parameters\":" + parameters + "}]");
    }

    /**
     * Returns the first visible view of the class, or null once the window is gone.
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
    private static String jsArgument(KGWebView web, String function) {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:" + function + "('"));
        // "javascript:" plus the name plus "('" is function length + 13 characters, and "')"
        // closes the call; for "downPicture" the argument starts at index 24.
        return js.substring(function.length() + 13, js.length() - 2).replace("\\'", "'").replace("\\\\", "\\");
    }

    /** The player posts a picture: the page's upload link, the permission, the gallery; answers what the page got. */
    private static JSONObject postPicture(KGWebView web, String apiSecret) throws Exception {
        // The secret travels in the page's link, so a caller can make the upload's signature use a
        // secret the server does not hold.
        exec("page ${server}/openFile?count=2&actionId=post&apiKey=cm-key&apiSecret=" + apiSecret);
        exec("wait 600");
        exec("permissions allow");
        // -1 is Activity.RESULT_OK: the gallery hands back the picture.
        exec("answer -1 ${picture}");
        return new JSONObject(jsArgument(web, "backImgUrl"));
    }

    /** The last n messages to Unity, whose order the server's answers may change. */
    private static String recent(int n) {
        // Fails with an index error when fewer than n messages have been sent.
        List<String> all = UnityHost.messages(CALLBACK);
        return all.subList(all.size() - n, all.size()).toString();
    }

    private static String event() throws Exception {
        JSONObject last = lastJson(CALLBACK);
        // optString gives "" when data has no sdkEvent, so an event without one reads as its type
        // plus a trailing space.
        return last.getString("type") + " " + last.getJSONObject("data").optString("sdkEvent");
    }

    /** Windows are one per process: a window left open would stop the next test's open. */
    @After
    public void closeWindows() throws Exception {
        // Runs even when a test fails midway, so a window left open does not reach the next test.
        exec(BRIDGE + "cleanAllCommunityWindow []");
    }

    @Test
    public void entranceLandscapeAndPortraitWindowsAndWhatTheirPagesAsk() throws Exception {
        start();
        JSONObject init = lastJson(CALLBACK);
        assertEquals("init 0", init.getString("type") + " " + init.getInt("code"));
        // The init data must match exactly, including key order; org.json escapes "/" as "\/" when
        // serialising, so the escapes are removed before the comparison.
        assertEquals("{\"show\":1,\"notice\":4,\"name\":\"Lords Club\",\"imgUrl\":\"" + UnityHost.server.baseUrl()
                + "/community/files/lords.png\"}", init.getJSONObject("data").toString().replace("\\/", "/"));

        // The name has an ampersand and extend has its own "&", to show that each value arrives
        // whole.
        open("{\"biTrackKey\":\"bi-c\",\"name\":\"Ann & Bo\",\"articleId\":\"42\",\"articleType\":\"post\",\"extend\":\"x=1&y\"}");
        assertEquals("webview_start", lastJson(CALLBACK).getJSONObject("data").getString("status"));
        KGWebView web = window(KGH5ViewImpl.class).webView;
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/community/home", page.getPath());
        // articleId and articleType are sent as article_id and article_type, and the other two
        // keep their names.
        assertEquals("Ann & Bo|42|post|x=1&y", page.getQueryParameter("name") + "|" + page.getQueryParameter("article_id")
                + "|" + page.getQueryParameter("article_type") + "|" + page.getQueryParameter("extend"));
        exec("shot target/community_landscape.png");

        JSONObject posted = postPicture(web, "cm-secret");
        // result 1 marks a successful upload for the action named post.
        assertEquals("post 1", posted.getString("actionId") + " " + posted.getInt("result"));
        String url = posted.getJSONArray("data").getJSONObject(0).getString("url");
        assertTrue(url, url.startsWith(UnityHost.server.baseUrl() + "/community/files/"));

        // The file URL is itself a parameter, so it is URL-encoded to survive as one value.
        exec("page ${server}/downFile?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8.name()));
        // Saving reaches MediaStore, whose first use (SQLite) outlasts the host's settling: wait for the page's answer.
        for (long end = System.currentTimeMillis() + 10000; !shadowOf(web).getLastEvaluatedJavascript().contains("downPicture")
                && System.currentTimeMillis() < end; ) {
            UnityHost.settle();
        }
        // "1" is the answer the page gets for a saved picture.
        assertEquals("1", jsArgument(web, "downPicture"));

        // The shared link is percent-encoded in the page's URL and must reach Unity decoded, as
        // linkAddress.
        exec("page ${server}/share?url=http%3A%2F%2Fcommunity.example%2Fp%2F42&loginfo=post");
        assertEquals("action share_url", event());
        assertEquals("http://community.example/p/42", lastJson(CALLBACK).getJSONObject("data").getString("linkAddress"));

        // A mail link has no path; the community stays open.
        exec("page mailto:help@example.com");
        assertNotNull(window(KGH5ViewImpl.class));
        exec("page ${server}/close");
        assertNull(window(KGH5ViewImpl.class));
        // Closing sends close_community_view and repeats the same init answer as at start, in an
        // order that can vary.
        assertTrue(recent(2), recent(2).contains("close_community_view") && recent(2).contains(init.toString()));

        // The base URL has no trailing slash here, while start used one. With
        // isRequestEntranceData, the init also sends entranceData with the same show and notice
        // values.
        exec(BRIDGE + "initWithConfig [{\"baseUrl\":\"${server}/community\",\"baseUrlV2\":\"${server}/community/v2\","
                + "\"isRequestEntranceData\":true," + USER + "}]");
        String answers = recent(2);
        assertTrue(answers, answers.contains("{\"code\":0,\"type\":\"entranceData\",\"message\":\"ok\",\"data\":{\"show\":1,\"notice\":4,")
                && answers.contains(init.toString()));
        open("{\"biTrackKey\":\"bi-d\",\"name\":\"Ann\"}");
        // With baseUrlV2 set, opening first asks Unity for an orientation change, and that event
        // has no sdkEvent.
        assertEquals("setOrientation ", event());
        KGH5ViewPortraitImpl portrait = window(KGH5ViewPortraitImpl.class);
        assertTrue(shadowOf(portrait.webView).getLastLoadedUrl().startsWith(UnityHost.server.baseUrl() + "/community/v2/home?"));
        exec("page ${server}/changeCloseMode?mode=hide");
        // The close control is taken to be the window's last child.
        View close = portrait.getChildAt(portrait.getChildCount() - 1);
        assertEquals(View.GONE, close.getVisibility());
        // "hide" makes it GONE and "light" shows it again.
        exec("page ${server}/changeCloseMode?mode=light");
        assertEquals(View.VISIBLE, close.getVisibility());
        exec("shot target/community_portrait.png");

        // Cleaning the portrait window sends three messages: the close event, an answer carrying
        // screenOrientation 1, and an init.
        exec(BRIDGE + "cleanAllCommunityWindow []");
        assertNull(window(KGH5ViewPortraitImpl.class));
        String closed = recent(3);
        assertTrue(closed, closed.contains("close_community_view") && closed.contains("\"screenOrientation\":1")
                && closed.contains("\"type\":\"init\""));

        // Without gameToken, init still answers with code 0, but it carries the message
        // "game_token is missing" and show 0.
        exec(BRIDGE + "initWithConfig [{\"baseUrl\":\"${server}/community\",\"userInfo\":{\"gameId\":\"7\",\"gameUid\":\"2002\"}}]");
        JSONObject failed = lastJson(CALLBACK);
        assertEquals("init 0 game_token is missing", failed.getString("type") + " " + failed.getInt("code") + " "
                + failed.getString("message"));
        assertEquals(0, failed.getJSONObject("data").getInt("show"));
    }

    /** The upload's sign covers the sorted player headers under the page's api secret; another secret is refused. */
    @Test
    public void uploadSignedWithAnotherSecretIsRefused() throws Exception {
        // The picture is posted with a secret other than the one registered in start.
        start();
        open("{\"name\":\"Ann\"}");
        JSONObject refused = postPicture(window(KGH5ViewImpl.class).webView, "not-the-secret");
        // result 0 and no data mean the server refused the upload.
        assertEquals("post 0", refused.getString("actionId") + " " + refused.getInt("result"));
        assertFalse(refused.has("data"));
    }
}
