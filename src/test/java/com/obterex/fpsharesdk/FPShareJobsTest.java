/*
 * Runs the FP screenshot share as Unity calls it. init points the share page at ${server}/share
 * and uploads at ${server}/upload with an API key. shareToSocial uploads the picture, shows a
 * loading overlay, and sends the chooser a text made of the description and the page URL. The page
 * carries the uploaded image's URL, which the storage serves. A wrong key fails with code 1002. A
 * share repeated within a second is dropped, so the tests sleep 1000 ms between shares.
 */
package com.obterex.fpsharesdk;

import static com.lorlabex.sos.UnityHost.exec;
import static com.lorlabex.sos.UnityHost.lastJson;
import static com.lorlabex.sos.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.lorlabex.sos.UnityHost;
import com.milavia.sdk.base.FunSdk;

import gameserver.UploadModule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The FP screenshot share as Unity calls it: upload, share page, system chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class FPShareJobsTest {

    /**
     * Each command is this class name, the method name and a JSON array of arguments. ${picture}
     * and ${server} are filled in by exec.
     */
    static final String BRIDGE = "com.obterex.bridge.FPShareBridge ";
    static final String SHARE = "shareToSocial [{\"imageUrl\":\"${picture}\",\"title\":\"My base\",\"description\":\"Look at it\"}]";

    @Before
    public void start() throws Exception {
        UnityHost.start(new Intent());
        // The Fun base keeps the activity of its first start in the process: this test's launcher.
        FunSdk.setActivity(UnityHost.launcher);
        // The upload module accepts only this key, so init with any other key makes the upload
        // fail.
        UploadModule.apiKey("share-upload-key");
        exec(BRIDGE + "setGameObject [\"FPShare\"]");
    }

    private static void init(String apiKey) throws Exception {
        exec(BRIDGE + "init [{\"baseUrl\":\"${server}/share\",\"uploadUrl\":\"${server}/upload\",\"appId\":\"sos\","
                + "\"apiKey\":\"" + apiKey + "\",\"storage\":\"s3\",\"fpid\":\"fp-7\",\"uid\":\"1001\",\"serverId\":\"3\","
                + "\"gameId\":\"sos\",\"channel\":\"google\",\"lang\":\"en\"}]");
    }

    @Test
    public void screenshotIsUploadedAndItsPageGoesToTheChooserOrTheUploadFails() throws Exception {
        init("share-upload-key");
        // Called as exec does, but without letting the looper run, to see the overlay before the
        // upload's answer comes back to the main thread.
        String picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "player_photo.png").getPath();
        // Invoking the bridge method by reflection skips the looper runs that exec does. The
        // overlay is therefore still up when checked, and settle then delivers the upload's answer
        // and removes it.
        Class.forName("com.obterex.bridge.FPShareBridge").getMethod("shareToSocial", String.class).invoke(null,
                new JSONObject().put("imageUrl", picture).put("title", "My base").put("description", "Look at it").toString());
        assertTrue("the loading overlay", visible("com.obterex.fpsharesdk.view.FPLoadingView"));
        UnityHost.settle();
        assertTrue(!visible("com.obterex.fpsharesdk.view.FPLoadingView"));

        JSONObject result = lastJson("FPSDKShareCallback");
        assertEquals(result.toString(), 0, result.getInt("code"));
        assertEquals("share", result.getString("type"));
        assertEquals("system", result.getJSONObject("data").getString("platform"));
        // The last intent sent outside the app is the chooser, and the send intent it wraps is in
        // EXTRA_INTENT.
        List<Intent> outside = UnityHost.outside();
        Intent send = outside.get(outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My base", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // EXTRA_TEXT is the description, a space and the share page URL, so cutting off "Look at
        // it " leaves the URL.
        assertTrue(text, text.startsWith("Look at it " + UnityHost.server.baseUrl() + "/share/page/"));

        // The page shows the uploaded picture, which the storage serves.
        String page = get(text.substring("Look at it ".length()));
        // The image URL is taken from the page's og:image tag, and the page's og:title must be the
        // title shared.
        Matcher image = Pattern.compile("og:image\" content=\"([^\"]+)\"").matcher(page);
        assertTrue(page, image.find() && page.contains("og:title\" content=\"My base\""));
        assertTrue(image.group(1), image.group(1).startsWith(UnityHost.server.baseUrl() + "/upload/files/"));
        assertTrue(get(image.group(1)).length() > 0);

        // A share within a second of the previous one would be dropped, which would leave the
        // failure below unreported.
        Thread.sleep(1000);
        init("not-the-key");
        // The wrong key fails the upload with code 1002 as a second message, and the overlay is
        // removed on failure too.
        exec(BRIDGE + SHARE);
        assertEquals(2, messages("FPSDKShareCallback").size());
        assertEquals(1002, lastJson("FPSDKShareCallback").getInt("code"));
        assertTrue(!visible("com.obterex.fpsharesdk.view.FPLoadingView"));
    }

    // Rules the jobs rest on.

    @Test
    public void aRepeatWithinASecondIsDropped() throws Exception {
        init("share-upload-key");
        exec(BRIDGE + SHARE);
        // The second share comes at once and is dropped without a callback. After a second a third
        // one is answered.
        exec(BRIDGE + SHARE);
        assertEquals(1, messages("FPSDKShareCallback").size());
        Thread.sleep(1000);
        exec(BRIDGE + SHARE);
        assertEquals(2, messages("FPSDKShareCallback").size());
    }


    private static boolean visible(String className) {
        for (View view : UnityHost.visible()) {
            if (view.getClass().getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails unless the answer is 200. ISO-8859-1 maps each byte to one character, so binary image
     * data still reads, and its length counts bytes.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
