/*
 * Plays videos served by the local server through the SdkPlayerBridge commands and checks each
 * close report sent to the "Media" game object. Playing time is simulated with "wait" commands.
 * Every assertion about ending or not ending rests on the 3 s length of VIDEO and on the 100 ms
 * wait that open() adds. The reason in each report tells how playback ended, as the tests show: 1
 * at the end, 0 by the close button, 2 on an error.
 */
package com.obterex.fp.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlabex.sos.UnityHost;
import com.obterex.FunHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkPlayerTest {

    /**
     * Each command is this class name, the method name and a JSON array of arguments.
     */
    private static final String BRIDGE = "com.obterex.fp.media.player.bridge.SdkPlayerBridge ";
    /** A video of 3 s. */
    private static final String VIDEO = "${server}/media/intro.mp4?ms=3000&w=1280&h=720";

    /**
     * open() adds 100 ms of waiting after each call, so an end is reached at 3000 ms of total
     * waiting.
     */
    private static void open(String url, String name, boolean autoClose, boolean closeEnable) throws Exception {
        UnityHost.exec(BRIDGE + "openVideo [\"" + url + "\", \"" + name + "\", " + autoClose + ", " + closeEnable + "]");
        UnityHost.exec("wait 100");
    }

    /**
     * Every close report the player has sent, oldest first.
     */
    private static List<String> closes() {
        return UnityHost.messages("FPSDKStreamMediaCallback");
    }

    @Test
    public void videosPlayToTheEndCloseOnRequestAndReportErrors() throws Exception {
        FunHost.start();
        UnityHost.exec(BRIDGE + "setGameObject [\"Media\"]");
        open(VIDEO, "intro", true, true);
        assertNotNull(UnityHost.find("Close"));
        UnityHost.exec("shot target/video.png");
        // 100 + 2800 = 2900 ms, still short of 3000, so nothing has been reported yet.
        UnityHost.exec("wait 2800");
        assertTrue(closes().isEmpty());
        // 3100 ms in total: the video has ended, and autoClose removed the player and reported
        // reason 1.
        UnityHost.exec("wait 200");
        assertNull(UnityHost.find("Close"));
        assertEquals(List.of("{\"type\":\"videoPlayOnClose\",\"reason\":1,\"videoName\":\"intro\",\"code\":0,\"message\":\"ok\"}"), closes());

        // Closed by the game mid-play: nothing more is reported, even once the video would have ended.
        open(VIDEO, "intro", true, true);
        UnityHost.exec("wait 1000");
        // closeVideo removes the player at once and reports nothing. After another 3 s the count
        // is still 1, so the end that would have come is not reported either.
        UnityHost.exec(BRIDGE + "closeVideo []");
        assertNull(UnityHost.find("Close"));
        UnityHost.exec("wait 3000");
        assertEquals(1, closes().size());

        // A 404 from the server is reported with reason 2 and code 0. The message is the
        // IOException's text.
        open("${server}/media/missing.mp4", "bad", true, true);
        JSONObject error = UnityHost.lastJson("FPSDKStreamMediaCallback");
        assertEquals(2, error.getInt("reason"));
        assertEquals("bad", error.getString("videoName"));
        assertEquals(0, error.getInt("code"));
        assertEquals("java.io.IOException: Response code: 404", error.getString("message"));
    }

    @Test
    public void withoutAutoCloseThePlayerStaysAtTheEndUntilClosedAndAFailedVideoLeavesRoomForTheNext() throws Exception {
        FunHost.start();
        UnityHost.exec(BRIDGE + "setGameObject [\"Media\"]");
        // A text file fails as a video, which gives the first report, and the next video can still
        // open after it.
        open("${server}/media/text.txt", "bad", true, true);
        open(VIDEO, "outro", false, true);
        // 4000 ms is well past the end. Without autoClose no report is sent and the player stays,
        // so the count is still 1.
        UnityHost.exec("wait 4000");
        assertEquals(1, closes().size());
        // The close button reports reason 0.
        UnityHost.exec("tap Close");
        assertNull(UnityHost.find("Close"));
        assertEquals("{\"type\":\"videoPlayOnClose\",\"reason\":0,\"videoName\":\"outro\",\"code\":0,\"message\":\"ok\"}",
                closes().get(1));

        // No close button: only the end closes it.
        open(VIDEO, "credits", true, false);
        assertNull(UnityHost.find("Close"));
        UnityHost.exec("wait 3000");
        assertEquals(1, UnityHost.lastJson("FPSDKStreamMediaCallback").getInt("reason"));
    }
}
