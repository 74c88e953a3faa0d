/*
 * Drives the SDK's socialAuth bridge call through the same command path Unity uses, once per
 * provider, and checks the single socialAuthCallback answer each sign-in produces. Before each
 * test, every provider fake is emptied and the WeChat helper's static instance is cleared. Then
 * the host starts and the SDK is initialised with SdkJobsTest's config. A test arranges an account
 * on a fake or on SignInServer, sends socialAuth with the provider's name, and reads the answer
 * from the host's message log. Twitter needs a further step: the host must load its callback page
 * before any answer appears.
 */
package com.lorlabex.sdk;

import static com.lorlabex.sos.UnityHost.exec;
import static com.lorlabex.sos.UnityHost.lastJson;
import static com.lorlabex.sos.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.games.PlayGames;
import com.lorlabex.sdk.Social.KGWechatHelper;
import com.lorlabex.sos.UnityHost;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.vk.api.sdk.VK;

import gameserver.SignInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** socialAuth as Unity calls it, one sign-in per provider, answered in socialAuthCallback. */
// The same sandbox as UnityHost: another one would load gameserver.SignInServer again and bind
// port 443 a second time.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class SocialAuthTest {

    /**
     * Reuses SdkJobsTest's bridge prefix, so commands here reach the same class with the same
     * "method [json args]" form.
     */
    static final String BRIDGE = SdkJobsTest.BRIDGE;

    @Before
    public void startWithNoAccounts() throws Exception {
        // Every fake starts with no account, so a sign-in the test does not arrange ends as a
        // cancel; the cancel test relies on this for Google.
        GoogleSignInApi.reset();
        PlayGames.reset();
        VK.reset();
        WXAPIFactory.reset();
        // The WeChat helper keeps the activity of its first login, and a launcher of an earlier
        // test reports to an earlier Robolectric instrumentation: start from a new helper.
        Field wechat = KGWechatHelper.class.getDeclaredField("instance");
        // The static field is private, so reflection opens it; setting it to null makes the next
        // login build a new helper for this test's activity.
        wechat.setAccessible(true);
        wechat.set(null, null);
        UnityHost.start(new Intent());
        // The game object name is set before initNativeSDK, in the same order in every test, so
        // later answers are addressed the same way.
        exec(BRIDGE + "setGameObjectName [\"KGSDK\"]");
        exec(BRIDGE + "initNativeSDK [" + SdkJobsTest.CONFIG + "]");
    }

    /** The one answer to the sign-in, which must be a success. */
    private static JSONObject signedIn() throws Exception {
        // Exactly one answer is required: a second callback for the same sign-in fails here, and
        // the list of messages is printed as the failure text.
        assertEquals(messages("socialAuthCallback").toString(), 1, messages("socialAuthCallback").size());
        JSONObject result = lastJson("socialAuthCallback");
        // errorCode 0 marks success; on failure the whole answer is printed as the message.
        assertEquals(result.toString(), 0, result.getInt("errorCode"));
        return result;
    }

    @Test
    public void google() throws Exception {
        // Each account field must come back unchanged under its own key, so a swapped or dropped
        // field fails one of the assertions below.
        GoogleSignInApi.setAccount("g-1001", "Player One", "one@example.com", "google-id-token");
        exec(BRIDGE + "socialAuth [\"google\"]");
        JSONObject result = signedIn();
        assertEquals("g-1001", result.getString("socialId"));
        assertEquals("Player One", result.getString("socialName"));
        assertEquals("one@example.com", result.getString("socialEmail"));
        assertEquals("google-id-token", result.getString("socialToken"));
    }

    @Test
    public void playGames() throws Exception {
        // The server auth code is the token for Play Games; this test checks no email.
        PlayGames.setPlayer("pg-77", "Gamer", "server-auth-code");
        exec(BRIDGE + "socialAuth [\"play_games\"]");
        JSONObject result = signedIn();
        assertEquals("pg-77", result.getString("socialId"));
        assertEquals("Gamer", result.getString("socialName"));
        assertEquals("server-auth-code", result.getString("socialToken"));
    }

    @Test
    public void vk() throws Exception {
        VK.setAccount(4242, "vk-token", "vk@example.com", "Ivan", "Petrov");
        exec(BRIDGE + "socialAuth [\"vk\"]");
        JSONObject result = signedIn();
        // The VK id stays a number in the answer, and the name is first and last name joined by
        // one space, as in "Ivan" plus "Petrov".
        assertEquals(4242, result.getInt("socialId"));
        assertEquals("Ivan Petrov", result.getString("socialName"));
        assertEquals("vk@example.com", result.getString("socialEmail"));
        assertEquals("vk-token", result.getString("socialToken"));
    }

    @Test
    public void wechatThroughWXEntryActivity() throws Exception {
        // SignInServer maps the code to an openid and name, and WXAPIFactory hands that same code
        // back to the login, so the answer depends on both being set with the same code.
        SignInServer.wechatUser("wx-code-1", "wx-openid-1", "Player One");
        WXAPIFactory.setAuthCode("wx-code-1");
        exec(BRIDGE + "socialAuth [\"wechat\"]");
        JSONObject result = signedIn();
        assertEquals("wx-openid-1", result.getString("socialId"));
        assertEquals("Player One", result.getString("socialName"));
        // The token is not fixed by the test, so only its presence is checked.
        assertFalse(result.getString("socialToken").isEmpty());
    }

    @Test
    public void twitterThroughItsAuthorizePage() throws Exception {
        SignInServer.twitterUser("rt-1", "tw-7", "player_one");
        exec(BRIDGE + "socialAuth [\"twitter\"]");
        // Nothing is answered while the authorize page is open; the answer waits for the callback.
        assertTrue(messages("socialAuthCallback").isEmpty());
        // Loading the callback URL carries the request token and verifier that SignInServer
        // registered for this user.
        exec("page sos://twitter/callback?oauth_token=rt-1&oauth_verifier=v1");
        JSONObject result = signedIn();
        assertEquals("tw-7", result.getString("socialId"));
        assertEquals("player_one", result.getString("socialName"));
        // The token is Base64 (NO_WRAP) of a JSON object holding the access token and secret; the
        // access token begins with the user id and a dash, here "tw-7-".
        JSONObject token = new JSONObject(new String(Base64.decode(result.getString("socialToken"), Base64.NO_WRAP)));
        assertTrue(token.toString(), token.getString("oauth_token").startsWith("tw-7-"));
        assertFalse(token.getString("oauth_token_secret").isEmpty());
    }

    @Test
    public void cancelledSignInsReportTheProvidersErrorCode() throws Exception {
        // No Google account is set, so the sign-in is cancelled and the test expects 42002.
        exec(BRIDGE + "socialAuth [\"google\"]");
        assertEquals(42002, lastJson("socialAuthCallback").getInt("errorCode"));

        SignInServer.twitterUser("rt-2", "tw-8", "player_two");
        exec(BRIDGE + "socialAuth [\"twitter\"]");
        // Going back from the authorize page cancels the Twitter sign-in, which the test expects
        // to answer with 49002.
        exec("back");
        assertEquals(49002, lastJson("socialAuthCallback").getInt("errorCode"));
        // The count shows that each cancel answered exactly once.
        assertEquals(2, messages("socialAuthCallback").size());

        // Without the WeChat app the sign-in fails at once instead of never answering.
        exec(BRIDGE + "socialAuth [\"wechat\"]");
        // WXAPIFactory was reset without an auth code; the test expects an immediate 45001, and
        // the count of three shows it came as a new answer.
        assertEquals(45001, lastJson("socialAuthCallback").getInt("errorCode"));
        assertEquals(3, messages("socialAuthCallback").size());
    }

    // Rules the jobs rest on.

    @Test
    public void namesOtherThanTheFiveProvidersGetNoAnswer() throws Exception {
        GoogleSignInApi.setAccount("g-1001", "Player One", "one@example.com", "google-id-token");
        // Names are matched exactly: an unknown provider, a wrong case, the empty string and JSON
        // null are each dropped without any answer, even though a Google account is ready.
        for (String name : new String[]{"\"apple\"", "\"Google\"", "\"\"", "null"}) {
            exec(BRIDGE + "socialAuth [" + name + "]");
        }
        assertTrue(messages("socialAuthCallback").toString(), messages("socialAuthCallback").isEmpty());
    }
}
