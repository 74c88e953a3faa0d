/*
 * Drives the KG share SDK's Unity bridge and checks what each share starts and reports to
 * nativeShareSDKCallback. A test covers the multi-channel share sheet, sharing to one platform,
 * Twitter sign-in and card posts through SignInServer, opening social pages, or closing the sheet.
 * Each test resets process-wide state before it runs: FileProvider's root cache, the KGShareSDK
 * singleton, and the Twitter app that matches CONFIG's consumer key and secret. It then calls
 * start, with or without real draw traversals. Fake apps are registered with install so that
 * intents resolve, and chosen reads the share intent out of the chooser that was started. After
 * each test the draw mode is reset and any sheet left open is removed.
 */
package com.lorlabex.sharesdk;

import static com.lorlabex.sos.UnityHost.exec;
import static com.lorlabex.sos.UnityHost.find;
import static com.lorlabex.sos.UnityHost.lastJson;
import static com.lorlabex.sos.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.lorlabex.sharesdk.unity.UnityBridge;
import com.lorlabex.sos.UnityHost;
import com.lorlabex.tools.KGWindowManager;

import gameserver.SignInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The KG share SDK as Unity calls it: the share sheet, one platform, Twitter, social pages. */
// The same sandbox as UnityHost (gameserver.SignInServer binds port 443 once).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class ShareJobsTest {

    static final String BRIDGE = "com.lorlabex.sharesdk.unity.UnityBridge ";
    /**
     * The Twitter consumer key and secret here must match those freshProcess registers with
     * SignInServer. The callback URL is what the Twitter tests load to finish sign-in.
     */
    static final String CONFIG = "{\"facebook\":{},\"twitter\":{\"oauth_consumer_key\":\"share-ck\","
            + "\"oauth_consumer_secret\":\"share-cs\",\"callback_url\":\"https://game.example/twitter\"},"
            + "\"vk\":{},\"instagram\":{},\"whatsapp\":{},\"system\":{},\"discord\":{},\"kakaostory\":{},\"messenger\":{}}";
    /**
     * Shared title, content and URL; the share text is the content and the URL joined by a space.
     */
    static final String SHARE = "\"share_title\":\"Sos\",\"share_content\":\"Come and play\","
            + "\"share_url\":\"https://game.example/s\"";

    /**
     * KGShareSDK is one per process and keeps the time of the last share, while Robolectric's clock
     * starts again in each test; FileProvider keeps the roots of the first test's data dir: each
     * test gets them as a fresh process would.
     */
    @Before
    public void freshProcess() throws Exception {
        // sCache is private and static, so reflection reaches it; clearing it makes FileProvider
        // read its roots again for this test's data directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field instance = KGShareSDK.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // With the singleton cleared, the next bridge call builds a new SDK with no record of an
        // earlier share.
        instance.set(null, null);
        // Registers the consumer key and secret from CONFIG, so the server accepts the SDK's
        // signed Twitter requests.
        SignInServer.twitterApp("share-ck", "share-cs");
    }

    /** The process ends: a sheet left open would stay in the window list and hold off the next share. */
    @After
    public void endProcess() {
        // Turns real draw traversals off again, since start(true) turned them on for this process.
        ShadowView.setUseRealDrawTraversals(false);
        // Removes sheets one by one until getNativeWindow finds none.
        for (KGShareView sheet; (sheet = KGWindowManager.getNativeWindow(KGShareView.class)) != null; ) {
            KGWindowManager.remove(sheet);
        }
    }

    /**
     * Starts the game, up for a second, with the share SDK set up. With frames, the windows are
     * drawn as a display draws them (and the clock moves with each frame), so that the sheet's
     * slide-out animation runs and the closed sheet leaves the window list; the Twitter web view
     * never comes to rest when drawn.
     */
    private static void start(boolean frames) throws Exception {
        // Must be set before the host starts, so that the first windows are drawn in the chosen
        // mode.
        ShadowView.setUseRealDrawTraversals(frames);
        UnityHost.start(new Intent());
        exec("wait 1000");
        exec(BRIDGE + "setGameObject [\"KGShare\"]");
        exec(BRIDGE + "initWithConfig [" + CONFIG + "]");
    }

    @Test
    public void sheetShowsTheChannelsAndTheTappedOneGetsTheShare() throws Exception {
        start(false);
        install("com.vkontakte.android");
        // click_close:1 asks for the sheet to close after a tap; intro and reward appear as text
        // on the sheet.
        exec(BRIDGE + "share [{\"share_channel\":[\"facebook\",\"vk\",\"instagram\",\"discord\",\"kakaostory\"],"
                + SHARE + ",\"intro\":\"Share for a gift\",\"reward\":\"x10\",\"click_close\":1}]");
        List<ImageView> items = sheetItems();
        assertEquals(5, items.size());
        // The centre pixel tells the items apart by colour, so the first two items show the first
        // two channels in the order sent.
        assertEquals(Color.rgb(24, 119, 242), centre(items.get(0)));
        assertEquals(Color.rgb(76, 117, 163), centre(items.get(1)));
        assertNotNull(find("Share for a gift"));
        assertNotNull(find("x10"));

        // VK was installed above, so its item resolves to an intent for that package.
        items.get(1).performClick();
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.vkontakte.android", send.getPackage());
        assertEquals("text/plain", send.getType());
        assertEquals("Come and play https://game.example/s", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Sos", send.getStringExtra(Intent.EXTRA_SUBJECT));
        JSONObject result = lastJson("nativeShareSDKCallback");
        assertEquals(0, result.getInt("code"));
        assertEquals("share_result", result.getJSONObject("data").getString("sdkEvent"));
        assertEquals("vk", result.getJSONObject("data").getString("platform"));
        assertEquals(1, result.getJSONObject("data").getInt("result"));
        // The sheet closes only after its close delay has passed.
        exec("wait 300");
        assertTrue("click_close: the sheet closes", sheetItems().isEmpty());
    }

    @Test
    public void shareToOnePlatformSendsItsIntentOrTellsItIsNotInstalled() throws Exception {
        start(false);
        install("com.whatsapp");
        exec(BRIDGE + "share [\"whatsapp\",{" + SHARE + ",\"share_image\":\"${picture}\"}]");
        Intent send = chosen();
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("image/*", send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals("Come and play https://game.example/s", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("whatsapp", lastJson("nativeShareSDKCallback").getJSONObject("data").getString("platform"));
        assertEquals(1, lastJson("nativeShareSDKCallback").getJSONObject("data").getInt("result"));

        // Counts the intents the harness has taken so far, to show later that a failed share
        // starts nothing.
        int chosen = UnityHost.outside().size();
        // At 999 ms after the last share, the next share is dropped without any answer, so one
        // message remains.
        exec("wait 999");
        exec(BRIDGE + "share [\"discord\",{" + SHARE + "}]");
        assertEquals("within a second of the last share", 1, messages("nativeShareSDKCallback").size());
        // At exactly one second the share goes through. Discord is not installed, so the SDK shows
        // a toast, answers result 0, and starts no chooser.
        exec("wait 1");
        exec(BRIDGE + "share [\"discord\",{" + SHARE + "}]");
        assertEquals("Discord is not installed.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lastJson("nativeShareSDKCallback").getJSONObject("data").getInt("result"));
        assertEquals(chosen, UnityHost.outside().size());

        // The wait moves past the one-second limit again before the next share.
        exec("wait 1000");
        exec(BRIDGE + "share [\"system\",{" + SHARE + "}]");
        // The system channel leaves the package unset, so any app may take the share.
        assertNull(chosen().getPackage());
        assertEquals("system", lastJson("nativeShareSDKCallback").getJSONObject("data").getString("platform"));
    }

    @Test
    public void twitterSignInGivesTheAccessTokenOrTheCancel() throws Exception {
        start(false);
        SignInServer.twitterUser("rt-share-1", "tw-21", "sharer");
        // Starts sign-in and shows the authorize page; loading the callback URL below completes it
        // with the registered request token.
        exec(BRIDGE + "auth [{\"social_type\":\"twitter\"}]");
        exec("page https://game.example/twitter?oauth_token=rt-share-1&oauth_verifier=v-21");
        JSONObject result = lastJson("nativeShareSDKCallback");
        assertEquals(result.toString(), 0, result.getInt("code"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("auth", data.getString("type"));
        assertEquals("twitter", data.getString("platform"));
        assertEquals("tw-21", data.getJSONObject("social_info").getString("user_id"));
        assertEquals("sharer", data.getJSONObject("social_info").getString("screen_name"));
        assertTrue(data.getJSONObject("social_verify_info").getString("oauth_token").startsWith("tw-21-"));
        assertFalse(data.getJSONObject("social_verify_info").getString("oauth_token_secret").isEmpty());

        SignInServer.twitterUser("rt-share-2", "tw-22", "sharer_two");
        exec(BRIDGE + "auth [{\"social_type\":\"twitter\"}]");
        // A callback with "denied" cancels; the answer is code 1002, and the count shows that each
        // sign-in answered once.
        exec("page https://game.example/twitter?denied=rt-share-2");
        result = lastJson("nativeShareSDKCallback");
        assertEquals(1002, result.getInt("code"));
        assertEquals("Twitter: user cancel", result.getString("message"));
        assertEquals(2, messages("nativeShareSDKCallback").size());
    }

    @Test
    public void twitterCardShareSignsInThenPostsTheComposedStatus() throws Exception {
        start(false);
        SignInServer.twitterUser("rt-share-3", "tw-23", "card_sharer");
        // A Twitter share first signs in, then opens a composer filled with share_content.
        exec(BRIDGE + "share [\"twitter\",{\"share_content\":\"Join my guild\",\"card_uri\":\"card://1203\","
                + "\"share_image\":\"${picture}\"}]");
        exec("page https://game.example/twitter?oauth_token=rt-share-3&oauth_verifier=v-23");
        assertTrue(find("Join my guild") instanceof EditText);
        // Replaces the composer's text; the posted status uses the edited text, not share_content.
        exec("type 0 Join my guild tonight");
        exec("tap Tweet");
        // SignInServer records each status as screen name, text and card URI in brackets.
        assertTrue(SignInServer.TWEETS.contains("card_sharer: Join my guild tonight [card://1203]"));
        JSONObject data = lastJson("nativeShareSDKCallback").getJSONObject("data");
        assertEquals("twitter", data.getString("platform"));
        assertEquals(1, data.getInt("result"));
        // After a successful post the composer is gone.
        assertNull(find("Tweet"));
    }

    @Test
    public void socialPagesOpenInTheAppElseOnTheWeb() throws Exception {
        start(false);
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, Robolectric throws when no installed activity matches an
        // intent. Each intent below must therefore resolve to the browser or the Facebook app
        // installed here.
        shadowOf(app).checkActivities(true);
        install("com.android.browser", Intent.ACTION_VIEW, "https");
        install("com.facebook.katana", Intent.ACTION_VIEW, "fb");
        List<String> opened = new ArrayList<>();
        // Facebook, with its app installed, opens in the app through its fb scheme and the page
        // name encoded as a web address. Every other type opens an https page built from pageId.
        for (String type : new String[]{"facebook", "instagram", "twitter", "youtube", "vk", "discord"}) {
            UnityBridge.openSocialPage(type, "{\"pageName\":\"sosgame\",\"pageId\":\"sos-" + type + "\"}");
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            opened.add(view.getDataString());
        }
        assertEquals(Arrays.asList(
                "fb://facewebmodal/f?href=https%3A%2F%2Fwww.facebook.com%2Fsosgame",
                "https://www.instagram.com/sos-instagram",
                "https://twitter.com/sos-twitter",
                "https://www.youtube.com/channel/sos-youtube",
                "https://vk.com/sos-vk",
                "https://discord.com/invite/sos-discord"), opened);
    }

    @Test
    public void closeShareWindowAndCleanCloseTheSheet() throws Exception {
        // Frames are needed here: without drawing, the slide-out animation would not finish and
        // the closed sheet would stay in the window list.
        start(true);
        String share = BRIDGE + "share [{\"share_channel\":[\"facebook\",\"twitter\"]," + SHARE + "}]";
        exec(share);
        assertEquals(2, sheetItems().size());
        exec(BRIDGE + "sendMessageToSdk [{\"method\":\"closeShareWindow\"}]");
        assertTrue(sheetItems().isEmpty());

        // The wait lets a full second pass, so the second share is not dropped.
        exec("wait 1000");
        exec(share);
        assertEquals(2, sheetItems().size());
        exec(BRIDGE + "cleanKGShareSDKWindow []");
        assertTrue(sheetItems().isEmpty());
    }

    // Rules the jobs rest on.

    @Test
    public void eachSheetItemSharesToItsOwnChannel() throws Exception {
        start(false);
        install("com.kakao.story");
        install("com.facebook.katana");
        // "Facebook" is capitalised here, and it still gets an item, reported as "facebook".
        exec(BRIDGE + "share [{\"share_channel\":[\"kakaostory\",\"system\",\"Facebook\"]," + SHARE + "}]");
        List<ImageView> items = sheetItems();
        assertEquals(3, items.size());
        List<String> packages = new ArrayList<>();
        // All three taps are made without waiting, and all three shares are reported.
        for (ImageView item : items) {
            item.performClick();
            packages.add(chosen().getPackage());
        }
        exec("wait 300");
        // The system item starts an intent with no package, so null sits between the two app
        // packages.
        assertEquals(Arrays.asList("com.kakao.story", null, "com.facebook.katana"), packages);
        List<String> platforms = new ArrayList<>();
        for (String message : messages("nativeShareSDKCallback")) {
            platforms.add(new JSONObject(message).getJSONObject("data").getString("platform"));
        }
        assertEquals(Arrays.asList("kakaostory", "system", "facebook"), platforms);
        // Without click_close, every item is still on the sheet after the taps.
        assertEquals("without click_close the sheet stays", 3, sheetItems().size());
    }

    @Test
    public void twitterSignsTheStatusAsSentAndARepeatedStatusIsRefused() throws Exception {
        start(false);
        SignInServer.twitterUser("rt-share-4", "tw-24", "signer");
        // The status holds %, *, ~, + and !, which the request's signature must cover as sent for
        // the server to accept the post.
        exec(BRIDGE + "share [\"twitter\",{\"share_content\":\"War: 50% off *today* ~ join + win!\","
                + "\"card_uri\":\"card://77\",\"share_image\":\"${picture}\"}]");
        exec("page https://game.example/twitter?oauth_token=rt-share-4&oauth_verifier=v-24");
        exec("tap Tweet");
        assertTrue(SignInServer.TWEETS.toString(),
                SignInServer.TWEETS.contains("signer: War: 50% off *today* ~ join + win! [card://77]"));

        // The wait clears the one-second share limit, and a new request token signs the same user
        // in again.
        exec("wait 1000");
        SignInServer.twitterUser("rt-share-5", "tw-24", "signer");
        exec(BRIDGE + "share [\"twitter\",{\"share_content\":\"War: 50% off *today* ~ join + win!\","
                + "\"card_uri\":\"card://77\",\"share_image\":\"${picture}\"}]");
        exec("page https://game.example/twitter?oauth_token=rt-share-5&oauth_verifier=v-24");
        exec("tap Tweet");
        // The same text from the same user is refused: a toast is shown, the composer stays, and
        // no further answer is sent, so one message remains.
        assertEquals("The tweet could not be posted. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNotNull("the composer stays for another try", find("Tweet"));
        assertEquals(1, messages("nativeShareSDKCallback").size());
    }

    /** An app that takes ACTION_SEND of any type. */
    private static void install(String pkg) throws Exception {
        install(pkg, Intent.ACTION_SEND, "*/*");
    }

    /** An app with an activity for the action and a MIME type (with a '/') or a URI scheme. */
    private static void install(String pkg, String action, String data) throws Exception {
        // The activity is registered first, then a DEFAULT-category filter, so that implicit
        // intents for the action resolve to it.
        ComponentName activity = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (data.contains("/")) {
            filter.addDataType(data);
        } else {
            filter.addDataScheme(data);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The share intent in the last chooser started, whether the harness took it or not yet. */
    private static Intent chosen() {
        // getNextStartedActivity removes the intent it returns. When the harness has already taken
        // it, the last intent in UnityHost.outside() is used.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (chooser == null) {
            List<Intent> outside = UnityHost.outside();
            chooser = outside.get(outside.size() - 1);
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static List<ImageView> sheetItems() {
        List<ImageView> items = new ArrayList<>();
        for (View view : UnityHost.visible()) {
            // An item is an ImageView three parents below a KGShareView that has a click listener;
            // images without a listener are left out.
            if (view instanceof ImageView && view.getParent().getParent().getParent() instanceof KGShareView
                    && view.hasOnClickListeners()) {
                items.add((ImageView) view);
            }
        }
        return items;
    }

    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // OR-ing in 0xFF000000 sets full alpha, so the pixel compares equal to Color.rgb values
        // whatever the bitmap's alpha.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0xFF000000;
    }
}
