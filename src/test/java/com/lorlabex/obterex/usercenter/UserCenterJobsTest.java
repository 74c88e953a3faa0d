/*
 * Drives the account and user centre through the usercenter UnityBridge as Unity does, with
 * UnityHost typing, tapping and taking shots, and AccountModule acting as the account server the
 * SDK calls. start() must run first in every test: it registers the app on the server with the
 * same id, key, IV and secret as CONFIG, sets the game object name, then initialises the SDK.
 * Bridge calls go through step(), which waits out the double-tap guard and the animations, while
 * taps and typing on an open screen use exec directly. Results are read from the JSON callbacks,
 * and agree, loginWith and loggedIn find controls by their text and their place in the layout.
 */
package com.lorlabex.obterex.usercenter;

import static com.lorlabex.sos.UnityHost.exec;
import static com.lorlabex.sos.UnityHost.find;
import static com.lorlabex.sos.UnityHost.lastJson;
import static com.lorlabex.sos.UnityHost.messages;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lorlabex.sos.UnityHost;
import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.utils.FunSPref;
import com.milavia.sdk.base.utils.FunViewManager;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.FPInfo;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.api.FPRequestHelper;
import com.obterex.sdk.account.bean.FPResult;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.bean.LoginHistory;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.view.user_center.UserCenterView;

import gameserver.AccountModule;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The account and user centre as Unity calls it through the usercenter bridge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class UserCenterJobsTest {

    /**
     * Ends in a space so a method name and its JSON argument list can follow directly.
     */
    static final String BRIDGE = "com.lorlabex.obterex.usercenter.unity.UnityBridge ";
    /**
     * The 16-character apiKey and apiIV serve as the AES key and IV, and appSecret as the HMAC
     * key, as the request sealing test checks; start passes the same four values to
     * AccountModule.app.
     */
    static final String CONFIG = "{\"appId\":\"sos-app\",\"apiKey\":\"0123456789abcdef\",\"apiIV\":\"fedcba9876543210\","
            + "\"appSecret\":\"sos-secret\",\"baseUrl\":\"${server}/account\",\"lang\":\"en\","
            + "\"smVAppId\":\"sm-app\",\"smVOrganization\":\"sm-org\",\"gameArea\":0}";

    /** Starts the host, sets up the app on the server and initialises the account SDK. */
    static void start() throws Exception {
        // Sends Robolectric's log output to standard out while these tests run.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        UnityHost.start(new Intent());
        // Points the Fun base at the launcher and its application context before the bridge's init
        // runs.
        FunSdk.setActivity(UnityHost.launcher);
        FunSdk.setAppContext(UnityHost.launcher.getApplicationContext());
        AccountModule.app("sos-app", "0123456789abcdef", "fedcba9876543210", "sos-secret");
        exec(BRIDGE + "setGameObjectName [\"FPAccount\"]");
        exec(BRIDGE + "initFPAccount [" + CONFIG + "]");
    }

    /**
     * The account views are listed process-wide: close what a test left open, and let their slide
     * out end, as only then do they leave the list.
     */
    @After
    public void closeScreens() throws Exception {
        FunViewManager.cleanAllViews();
        UnityHost.settle();
        UnityHost.animate();
    }

    /**
     * Runs a host command as a player would: after the SDK's 600 ms guard against double taps,
     * and then long enough for the screens' slide and fade animations to end.
     */
    static void step(String line) throws Exception {
        // 650 ms clears the 600 ms guard with a 50 ms margin, so a bridge call made right after an
        // earlier tap is not dropped as a double tap.
        Thread.sleep(650);
        exec(line);
        UnityHost.animate();
    }

    /** Ticks the consent box beside the agreement note. */
    static void agree() throws Exception {
        View note = find("I have read and agree to the Privacy Policy and Terms of Use");
        // The consent box is the first child of the note's parent and has no text to tap by, so it
        // is tapped by its index in UnityHost.untitled().
        exec("tap #" + UnityHost.untitled().indexOf(((ViewGroup) note.getParent()).getChildAt(0)));
    }

    /** Taps the n-th icon of the other ways to log in, under the "OR" line of a login form. */
    static void loginWith(int icon) throws Exception {
        // The "OR" text's parent is the divider line, the icon row is the next child of the form
        // after that line, and each icon is a group whose first child is the tappable view; the
        // tests use 0 for the phone form and 1 for the email form.
        View line = (View) find("OR").getParent();
        ViewGroup form = (ViewGroup) line.getParent();
        ViewGroup icons = (ViewGroup) form.getChildAt(form.indexOfChild(line) + 1);
        exec("tap #" + UnityHost.untitled().indexOf(((ViewGroup) icons.getChildAt(icon)).getChildAt(0)));
    }

    @Test
    public void initFetchesTheConfigAndTheCountryList() throws Exception {
        start();
        String base = UnityHost.server.baseUrl() + "/account";
        // The privacy link is the account base URL with the lang from CONFIG.
        assertEquals(base + "/privacy?lang=en", ConfigManager.getInstance().getConfig().privacyAgreement);
        assertEquals(114, ConfigManager.getInstance().getDefaultLoginType());
        assertEquals(6, ConfigManager.getInstance().getConfig().cscList.size());
        assertEquals("82", ConfigManager.getInstance().getConfig().cscList.get(3).csc);
    }

    @Test
    public void authLogsInWithThePasswordThenWithTheSavedSession() throws Exception {
        start();
        long uid = AccountModule.user("player1", "pass1234", "one@example.com");
        step(BRIDGE + "auth []");
        exec("shot target/account/login.png");
        // Before any screen input, opening auth reports start_login_in through the init callback.
        assertEquals("start_login_in", lastJson("nativeFPInitAccountCallback").getJSONObject("data")
                .getJSONObject("detail").getString("action"));

        agree();
        // Tapped with both fields empty, so the form answers with its prompt instead of a request.
        exec("tap Log in");
        assertNotNull(find("Please enter your account and password"));
        exec("type 0 player1");
        exec("type 1 wrong");
        exec("tap Log in");
        assertNotNull(find("Incorrect account or password"));
        // A rejected password sends no auth callback; only a successful login reports one.
        assertTrue(messages("nativeFPAccountAuthCallback").isEmpty());

        exec("type 1 pass1234");
        exec("tap Log in");
        JSONObject auth = lastJson("nativeFPAccountAuthCallback");
        assertEquals(0, auth.getInt("errorCode"));
        assertEquals(uid, auth.getLong("socialId"));
        assertEquals("player1", auth.getString("socialName"));
        assertNull(find("Log in with password"));

        // The second auth logs in with the saved session: a second callback carrying the same
        // token, and no password screen.
        step(BRIDGE + "auth []");
        assertEquals(2, messages("nativeFPAccountAuthCallback").size());
        assertEquals(auth.getString("socialToken"), lastJson("nativeFPAccountAuthCallback").getString("socialToken"));
        assertNull(find("Log in with password"));
    }

    @Test
    public void authLogsInWithAnEmailCode() throws Exception {
        start();
        step(BRIDGE + "auth []");
        loginWith(1);
        exec("shot target/account/login_email.png");
        agree();
        exec("tap Get code");
        assertNotNull(find("Please enter a valid email address"));

        exec("type 0 new@example.com");
        exec("tap Get code");
        assertNotNull(find("Code sent to new@example.com"));
        exec("shot target/account/code.png");
        // No tap follows, so a complete six-digit code is expected to be checked as soon as it is
        // typed.
        exec("type 1 000000");
        assertNotNull(find("Incorrect verification code"));
        exec("gameserver.AccountModule code [\"new@example.com\"]");
        exec("type 1 ${return}");
        // Lets the login screen's closing animation finish before the callback and the screen are
        // checked.
        UnityHost.animate();
        JSONObject auth = lastJson("nativeFPAccountAuthCallback");
        assertEquals("new@example.com", auth.getString("socialName"));
        assertTrue(auth.getLong("socialId") > 0);
        assertNull(find("Log in with email"));
    }

    /** Logs in player1 with the password through auth, so the login history holds it. */
    static long loggedIn() throws Exception {
        // Created with an empty email, unlike the other user of the same name.
        long uid = AccountModule.user("player1", "pass1234", "");
        step(BRIDGE + "auth []");
        agree();
        exec("type 0 player1");
        exec("type 1 pass1234");
        exec("tap Log in");
        return uid;
    }

    @Test
    public void switchAccountOffersTheHistoryOrAnotherAccount() throws Exception {
        start();
        long uid = loggedIn();
        step(BRIDGE + "switchAccount []");
        exec("shot target/account/switch.png");
        // Tapping the history entry switches to that account without a password.
        exec("tap player1");
        assertEquals(uid, lastJson("nativeFPSwitchAccountCallback").getLong("socialId"));

        step(BRIDGE + "switchAccount []");
        exec("tap Add another account");
        loginWith(0);
        exec("shot target/account/login_phone.png");
        agree();
        exec("type 0 5550100");
        exec("tap Get code");
        exec("type 1 " + AccountModule.code("5550100"));
        UnityHost.animate();
        JSONObject switched = lastJson("nativeFPSwitchAccountCallback");
        assertEquals("5550100", switched.getString("socialName"));
        assertTrue(switched.getLong("socialId") != uid);
        // One switch callback per switch: one for the history entry and one for the new phone
        // account.
        assertEquals(2, messages("nativeFPSwitchAccountCallback").size());
    }

    @Test
    public void bindAccountLogsInThenConfirmsTheRole() throws Exception {
        start();
        long uid = loggedIn();
        step(BRIDGE + "bindAccount [\"Hero\",\"https://example.com/hero.png\"]");
        exec("tap player1");
        assertNotNull(find("Hero"));
        exec("shot target/account/bind_role.png");
        // Picking the account alone sends nothing; the bind callback waits for the role to be
        // confirmed.
        assertTrue(messages("nativeFPBindAccountCallback").isEmpty());
        exec("tap Confirm binding");
        assertEquals(uid, lastJson("nativeFPBindAccountCallback").getLong("socialId"));
    }

    @Test
    public void openUserCenterShowsGamesRolesBindingsAndAgreements() throws Exception {
        start();
        long uid = loggedIn();
        // Two roles in one game on different servers; openUserCenter is then given the uid and
        // 7002.
        AccountModule.role(uid, "castle", "Castle Quest", 7001, "S1", "Hero", 12);
        AccountModule.role(uid, "castle", "Castle Quest", 7002, "S2", "Mage", 3);
        step(BRIDGE + "openUserCenter [\"" + uid + "\",\"7002\"]");
        exec("shot target/account/user_center.png");
        exec("tap My games");
        assertNotNull(find("Roles: 2"));
        exec("tap Castle Quest");
        // The role line is built from level 12 and server S1 with the spacing shown.
        assertNotNull(find("Lv.12    Server: S1"));
        assertNotNull(find("Mage"));

        exec("tap My account");
        exec("tap Phone number");
        exec("type 0 5550100");
        exec("tap Get code");
        exec("type 1 " + AccountModule.code("5550100"));
        exec("tap Confirm binding");
        assertNotNull(find("Bound successfully"));
        assertNotNull(find("5550100"));

        // A second tap on a bound phone number opens the change flow: a code to the old number,
        // then the new number and its code.
        exec("tap Phone number");
        assertNotNull(find("Change phone number"));
        exec("tap Get code");
        exec("type 1 " + AccountModule.code("5550100"));
        exec("tap Next");
        exec("type 0 5550199");
        exec("tap Get code");
        exec("type 1 " + AccountModule.code("5550199"));
        exec("tap Confirm");
        assertNotNull(find("5550199"));
        assertNull(find("5550100"));

        // The last visible UserCenterView is kept; its settings icon has no text, so it is reached
        // through the ivSetting field.
        View userCenter = null;
        for (View v : UnityHost.visible()) {
            if (v instanceof UserCenterView) {
                userCenter = v;
            }
        }
        ReflectionHelpers.<View>getField(userCenter, "ivSetting").performClick();
        UnityHost.settle();
        UnityHost.clickable("Privacy policy").performClick();
        // The privacy link opens as an ACTION_VIEW intent with the URL from the fetched config.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(UnityHost.server.baseUrl() + "/account/privacy?lang=en", page.getDataString());

        exec("tap Switch account");
        assertNull(find("My games"));
        String current = "FP_SDK__ACCOUNT_LOGIN_CURRENT";
        // After switching away the current login is stored as an empty string until an account is
        // picked.
        assertEquals("", FunSPref.getStr(RuntimeEnvironment.getApplication(), current));
        exec("tap player1");
        // Picking the history entry stores the current login as JSON whose fpUid is that user.
        assertEquals(uid, new JSONObject(FunSPref.getStr(RuntimeEnvironment.getApplication(), current)).getLong("fpUid"));
    }

    @Test
    public void verifyAccountAsksForThatAccountsPassword() throws Exception {
        start();
        long uid = AccountModule.user("player2", "secret22", "");
        // An id that is no number asks for nothing.
        step(BRIDGE + "verifyAccount [\"abc\"]");
        // No verify screen opens for an id that cannot be parsed.
        assertNull(find("Verify account"));
        step(BRIDGE + "verifyAccount [\"" + uid + "\"]");
        assertNotNull(find("player2"));
        exec("shot target/account/verify.png");
        exec("type 0 wrong");
        exec("tap Verify account");
        assertNotNull(find("Incorrect account or password"));
        assertTrue(messages("nativeFPVerifyAccountCallback").isEmpty());
        exec("type 0 secret22");
        exec("tap Verify account");
        assertEquals(uid, lastJson("nativeFPVerifyAccountCallback").getLong("socialId"));
        // A correct password closes the verify screen, so the account name is gone.
        assertNull(find("player2"));
    }

    @Test
    public void aLoginThatAsksForTheCaptchaGoesOnOncePassed() throws Exception {
        start();
        long uid = AccountModule.user("player1", "pass1234", "");
        // Makes the server ask for the captcha, so the password login below stops at the puzzle.
        AccountModule.captcha();
        step(BRIDGE + "auth []");
        agree();
        exec("type 0 player1");
        exec("type 1 pass1234");
        exec("tap Log in");
        assertNotNull(find("Slide to complete the puzzle"));
        exec("shot target/account/captcha.png");
        assertTrue(messages("nativeFPAccountAuthCallback").isEmpty());

        // Passing the captcha with request id rid-1 closes the puzzle and lets the held login
        // finish.
        step("com.ishumei.sdk.captcha.SmCaptchaWebView pass [\"rid-1\"]");
        assertNull(find("Slide to complete the puzzle"));
        assertEquals(uid, lastJson("nativeFPAccountAuthCallback").getLong("socialId"));
    }

    @Test
    public void cleanAllAccountUiClosesTheAccountScreens() throws Exception {
        start();
        step(BRIDGE + "auth []");
        assertNotNull(find("Log in with password"));
        step(BRIDGE + "cleanAllAccountUI []");
        assertNull(find("Log in with password"));
    }


    @Test
    public void requestsAreSealedWithTheApiKeyAndSignedWithTheSecret() throws Exception {
        start();
        JSONObject json = new JSONObject().put("fp_uid", 42);
        FunRequest request = FPRequestHelper.buildAesRequestBuilder("http://x/api/y", json).build();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        request.body().writeTo(body);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(UTF_8), "AES"),
                new IvParameterSpec("fedcba9876543210".getBytes(UTF_8)));
        // The body is Base64 of the AES/CBC/PKCS5 ciphertext of the JSON text, with apiKey's bytes
        // as key and apiIV's bytes as IV.
        assertEquals(json.toString(), new String(cipher.doFinal(Base64.getDecoder().decode(body.toByteArray())), UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("sos-secret".getBytes(UTF_8), "HmacSHA256"));
        // AUTH is Base64 of the HMAC-SHA256 of the plain JSON text keyed with appSecret, so it
        // signs the content before sealing.
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(json.toString().getBytes(UTF_8))),
                request.headers().get("AUTH"));
        // Sec-Tag is the appId from CONFIG with "-v1" appended.
        assertEquals("sos-app-v1", request.headers().get("Sec-Tag"));

        // A body signed with another secret is refused; the refusal comes back sealed and is read.
        FPAccountSDK.getInstance().getFpInfo().AppSecret = "not-the-secret";
        List<FPResult<?>> results = new ArrayList<>();
        FPAccountAPI.getLoginInfo(42, results::add);
        // The API answers through a callback, so pending work runs before results is read.
        UnityHost.settle();
        assertEquals(110001, results.get(0).code);
        assertEquals("Signature mismatch", results.get(0).msg);
    }

    @Test
    public void theLoginHistoryKeepsTheTenLatestAccountsOnceEach() throws Exception {
        start();
        // Logs in uids 1 to 11 in order, one more than the history holds.
        for (int uid = 1; uid <= 11; uid++) {
            AccountManager.getInstance().loginSuccess(null, new FPUser().parseFromResponseBodyData(
                    new JSONObject().put("fp_uid", uid).put("session_key", "s" + uid).put("bind_display_name", "u" + uid)));
        }
        List<LoginHistory> history = AccountManager.getInstance().getLoginHistory();
        assertEquals(10, history.size());
        assertEquals(11, history.get(0).fpUid);
        // Newest first: uid 11 leads, uid 2 is tenth, and uid 1, the oldest, was dropped.
        assertEquals(2, history.get(9).fpUid);

        // Logging uid 5 in again moves its single entry to the front with the new session instead
        // of adding a second one.
        AccountManager.getInstance().loginSuccess(null, new FPUser().parseFromResponseBodyData(
                new JSONObject().put("fp_uid", 5).put("session_key", "again").put("bind_display_name", "u5")));
        history = AccountManager.getInstance().getLoginHistory();
        assertEquals(10, history.size());
        assertEquals(5, history.get(0).fpUid);
        assertEquals("again", history.get(0).session);
        assertEquals(11, history.get(1).fpUid);
    }

    @Test
    public void theConfigIsFetchedAgainAfterADayOrInAnotherLanguage() throws Exception {
        start();
        Context context = UnityHost.launcher.getApplicationContext();
        FPInfo info = FPAccountSDK.getInstance().getFpInfo();
        // Right after init in the same language, no new fetch is needed.
        assertFalse(ConfigManager.getInstance().isNeedHttpRequest());
        info.lang = "ja";
        assertTrue(ConfigManager.getInstance().isNeedHttpRequest());
        info.lang = "en";
        // 23 hours since the last fetch is still fresh, while 25 hours is stale, so the limit lies
        // between them.
        FunSPref.putLong(context, "CONFIG_REFRESH_TIME", System.currentTimeMillis() - 23 * 3600 * 1000L);
        assertFalse(ConfigManager.getInstance().isNeedHttpRequest());
        FunSPref.putLong(context, "CONFIG_REFRESH_TIME", System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertTrue(ConfigManager.getInstance().isNeedHttpRequest());
    }
}
