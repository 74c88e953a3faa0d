/*
 * Drives the privacy bridge through UnityHost as the Unity side would: text commands go to exec,
 * and the JSON messages each job sends to named callbacks are read back. Each test starts a fresh
 * host and names the receiving object. It then opens a screen and taps through it by visible text,
 * by link spans or by fields read with reflection. Finally it checks the callback code, the BI
 * events and the version kept in SPUtil. The helpers share state only through UnityHost's static
 * view list and message log and through shared preferences, so start() must come before every
 * other call. The last two tests check the version rule and how request bodies are signed.
 */
package com.lorlabex.privacy;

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

import android.content.Intent;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.privacy.impl.view.KGLocalPrivacyPopView;
import com.lorlabex.privacy.impl.view.KGPrivacyWebView;
import com.lorlabex.privacy.net.KGRequestSignBody;
import com.lorlabex.privacy.view.KGCommonPrivacyView;
import com.lorlabex.privacy.view.KGMessagePrivacyPopView;
import com.lorlabex.sos.UnityHost;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.SPUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each job of the privacy bridge, called as Unity calls it, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class PrivacyJobsTest {

    /**
     * The trailing space is needed because a command is the class name, a space, the method name
     * and a JSON array of arguments.
     */
    private static final String BRIDGE = "com.lorlabex.privacy.unity.UnityBridge ";
    /**
     * Second argument of restoreAccount and openAccountDelete; its fpid 77 and lang en come back
     * in the delete page text "sos, account 77 (en)".
     */
    private static final String ACCOUNT = "{\"gameId\":\"1001\",\"fpid\":\"77\",\"lang\":\"en\",\"token\":\"tk\"}";

    /**
     * Naming the object before any job gives the bridge's callbacks a receiver under the names the
     * tests read.
     */
    private static void start() throws Exception {
        UnityHost.start(new Intent());
        exec(BRIDGE + "setGameObjectName [\"KGPrivacy\"]");
    }

    /**
     * The loaded page URL later starts with UnityHost.server.baseUrl(), so the bridge receives the
     * ${server} placeholder already replaced by that address. The language picks the screen: en
     * the two-button screen, ko the agree-items screen, ja the message popup.
     */
    private static void openGlobalPrivacy(String language) throws Exception {
        exec(BRIDGE + "openGlobalPrivacy [{\"gameId\":\"1001\",\"baseUrl\":\"${server}/privacy\",\"fpid\":\"77\",\"language\":\"" + language + "\"}]");
    }

    /**
     * Codes seen in these tests: 0 agreed, 1 already allowed and nothing shown, -1 left the game,
     * 2 config without baseUrl.
     */
    private static int lastCode() throws Exception {
        return lastJson("nativePrivacyCallback").getInt("code");
    }

    /**
     * Reads 0 when no agree has stored a version, as the test that leaves the game expects.
     */
    private static long savedVersion() {
        return SPUtil.getLong(KGTools.getActivity(), "last_global_privacy_version");
    }

    /**
     * Keeps overwriting found, so when several views match, the last one in UnityHost.visible()
     * order wins and is treated as the topmost. Returns null when none matches.
     */
    private static <T extends View> T top(Class<T> type) {
        T found = null;
        for (View view : UnityHost.visible()) {
            if (type.isInstance(view)) {
                found = type.cast(view);
            }
        }
        return found;
    }

    /**
     * Reads the URL that Robolectric's shadow recorded as last loaded by the top WebView; tests
     * fetch its content separately with get().
     */
    private static String loadedUrl() {
        return shadowOf(top(WebView.class)).getLastLoadedUrl();
    }

    /**
     * Fetches a page from the local server as UTF-8 text; try-with-resources closes the stream
     * even when reading throws.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Clicks every ClickableSpan over the first character of the first occurrence of text, as a
     * finger on that link would.
     */
    private static void tapLink(TextView view, String text) {
        Spanned spanned = (Spanned) view.getText();
        int at = spanned.toString().indexOf(text);
        for (ClickableSpan span : spanned.getSpans(at, at + 1, ClickableSpan.class)) {
            span.onClick(view);
        }
    }

    /** A view that the popup keeps in a protected field, e.g. its close button. */
    private static View field(KGHintView popup, String name) throws Exception {
        // The lookup is on KGHintView, not on the popup's runtime class, so the field must be
        // declared in KGHintView itself or NoSuchFieldException is thrown.
        Field field = KGHintView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (View) field.get(popup);
    }

    @Test
    public void twoButtonScreenAgreesOnceThenAnswersAllowed() throws Exception {
        start();
        openGlobalPrivacy("en");
        // State 0 in the first BI event marks a first showing; a later showing over an agreed
        // older version reports 1, as versionComparison checks.
        assertEquals(0, lastJson("nativeBICallback").getInt("state"));
        TextView message = (TextView) find("Before you play game 1001, please read the Terms of Use and the Privacy Policy (version 1).");
        tapLink(message, "Privacy Policy");
        assertNotNull(top(KGPrivacyWebView.class));
        // The URL carries game id, version and language plus a ts that changes on each call, so
        // only the part before ts is compared.
        assertTrue(loadedUrl().startsWith(UnityHost.server.baseUrl() + "/privacy/page/PRIVACY_POLICY?game_id=1001&version=1&language=en&ts="));
        assertEquals("url_click", lastJson("nativeBICallback").getString("action"));
        exec("back");
        assertNull(top(KGPrivacyWebView.class));

        // Agree answers 0, reports button_id 1 and stores the shown version 1.
        exec("tap Agree");
        assertEquals(0, lastCode());
        assertEquals(1, lastJson("nativeBICallback").getInt("button_id"));
        assertEquals(1, savedVersion());
        assertNull(top(KGLocalPrivacyPopView.class));

        // A second open with the same server version answers 1 and shows nothing, because the
        // saved 1 is not below it.
        openGlobalPrivacy("en");
        assertEquals(1, lastCode());
        assertNull(top(KGLocalPrivacyPopView.class));
    }

    @Test
    public void disagreeingAsksToConfirmThenExits() throws Exception {
        start();
        openGlobalPrivacy("en");
        exec("tap Disagree");
        // Back in the confirm dialog only closes the dialog; the main screen with Agree stays.
        exec("tap Back");
        assertEquals("tip_click", lastJson("nativeBICallback").getString("action"));
        assertTrue(find("Agree") != null && find("Leave the game") == null);

        exec("tap Disagree");
        exec("tap Leave the game");
        assertEquals(-1, lastCode());
        // Leaving kills the process through android.os.Process, which ShadowProcess records, and
        // stores no version.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, savedVersion());
    }

    @Test
    public void agreeItemsKeepTheFirstButtonGreyUntilAllAreTicked() throws Exception {
        start();
        openGlobalPrivacy("ko");
        KGLocalPrivacyPopView popup = top(KGLocalPrivacyPopView.class);
        TextView confirm = (TextView) find("Confirm");
        assertFalse(confirm.isEnabled());
        // The disabled button takes no tap, so no callback is sent at all.
        exec("tap Confirm");
        assertTrue("the grey button takes no tap", messages("nativePrivacyCallback").isEmpty());

        // Each item's tick box is child 0 of the row that holds its label.
        List<View> ticks = Arrays.asList(((ViewGroup) find("I agree to the Terms of Use (required)").getParent()).getChildAt(0),
                ((ViewGroup) find("I agree to the Privacy Policy (required)").getParent()).getChildAt(0));
        // Trace: first box only keeps Confirm disabled, both enable it, unticking the second
        // disables it again.
        ticks.get(0).performClick();
        assertFalse(confirm.isEnabled());
        ticks.get(1).performClick();
        assertTrue(confirm.isEnabled());
        ticks.get(1).performClick();
        assertFalse(confirm.isEnabled());
        // Ticked again so both are set for the Confirm tap after the close dialog.
        ticks.get(1).performClick();

        // Closing asks to confirm: "Back" only closes the question, "Leave the game" exits.
        field(popup, "iv_close").performClick();
        exec("tap Back");
        assertTrue(find("Confirm") != null && find("Leave the game") == null);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        exec("tap Confirm");
        assertEquals(0, lastCode());
        assertEquals(1, savedVersion());
    }

    @Test
    public void closingTheAgreeItemsScreenAndLeavingExits() throws Exception {
        start();
        openGlobalPrivacy("ko");
        // Closing straight away and choosing Leave answers -1 and kills the process, as on the
        // two-button screen.
        field(top(KGLocalPrivacyPopView.class), "iv_close").performClick();
        exec("tap Leave the game");
        assertEquals(-1, lastCode());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void messagePopupLinksToItsPagesAndAgrees() throws Exception {
        start();
        // The ja popup's links are tapped by their text directly.
        openGlobalPrivacy("ja");
        assertNotNull(top(KGMessagePrivacyPopView.class));
        exec("tap Terms of Use");
        assertTrue(loadedUrl().contains("/privacy/page/TERMS_OF_USE?game_id=1001&version=1&language=ja"));
        exec("back");
        exec("tap Agree");
        assertEquals(0, lastCode());
        assertEquals(1, savedVersion());
        // After agreeing, the popup is gone.
        assertNull(find("Agree"));
    }

    @Test
    public void aConfigWithoutBaseUrlAnswersCode2() throws Exception {
        start();
        // Without baseUrl the bridge answers code 2.
        exec(BRIDGE + "openPrivacy [{\"gameId\":\"1001\",\"fpid\":\"77\",\"language\":\"en\"}]");
        assertEquals(2, lastCode());
    }

    @Test
    public void updatePrivacyStoresTheCnConfig() throws Exception {
        start();
        // Without a language the config ends up with lang cn, and the fetched config JSON is
        // stored under privacy_config.
        exec(BRIDGE + "updatePrivacy [{\"gameId\":\"1001\",\"baseUrl\":\"${server}/privacy\",\"fpid\":\"77\"}]");
        JSONObject stored = new JSONObject(SPUtil.getStr(KGTools.getActivity(), "privacy_config"));
        assertEquals(1, stored.getInt("version"));
        assertTrue(stored.getString("content").contains("《用户协议》"));
        assertEquals("cn", KGPrivacy.getInstance().mConfig.getLang());
    }

    @Test
    public void openPrivacyWebShowsThePageOfAKeyFromTheConfig() throws Exception {
        start();
        openGlobalPrivacy("en");
        // Agreeing loads the config that openPrivacyWeb reads its key's page from.
        exec("tap Agree");
        exec(BRIDGE + "openPrivacyWeb [\"FUND_SETTLEMENT_METHOD\"]");
        String url = loadedUrl();
        assertTrue(url.startsWith(UnityHost.server.baseUrl() + "/privacy/page/FUND_SETTLEMENT_METHOD?"));
        // Fetching the URL shows the server serves the page for that key.
        assertTrue(get(url).contains("<h1>FUND SETTLEMENT METHOD</h1>"));
    }

    @Test
    public void restoreAccountAnswersTheServersCodeOr9999() throws Exception {
        start();
        // A reachable server's own code is passed on, 2001 before any deletion. An unreachable
        // port 1 makes the bridge answer 9999.
        exec(BRIDGE + "restoreAccount [\"${server}/privacy\", " + ACCOUNT + "]");
        assertEquals(2001, lastJson("nativeRestoreAccountCallback").getInt("code"));
        exec(BRIDGE + "restoreAccount [\"http://127.0.0.1:1/privacy\", " + ACCOUNT + "]");
        assertEquals(9999, lastJson("nativeRestoreAccountCallback").getInt("code"));
    }

    @Test
    public void accountDeletePageAnswers0OnlyAfterItsCallback() throws Exception {
        start();
        exec(BRIDGE + "openAccountDelete [\"${server}/privacy\", " + ACCOUNT + "]");
        // The home page echoes fpid and lang from ACCOUNT.
        String home = get(loadedUrl());
        assertTrue(home.contains("sos, account 77 (en)"));
        // The player taps the page's delete link; the page then leads to the callback.
        Matcher delete = Pattern.compile("href=\"([^\"]*)\">Delete my account").matcher(home);
        assertTrue(delete.find());
        // The first href on the delete page leads to the callback URL.
        Matcher callback = Pattern.compile("href=\"([^\"]*)\"").matcher(get(UnityHost.server.baseUrl() + delete.group(1)));
        assertTrue(callback.find());
        // The page command loads the callback URL into the view, as the page's own navigation
        // would.
        exec("page " + UnityHost.server.baseUrl() + callback.group(1));
        exec("back");
        assertNull(top(KGCommonPrivacyView.class));
        // Code 0 comes only because the callback page was visited, and restoreAccount then answers
        // 0.
        assertEquals(0, lastJson("nativeDeleteAccountCallback").getInt("code"));
        exec(BRIDGE + "restoreAccount [\"${server}/privacy\", " + ACCOUNT + "]");
        assertEquals(0, lastJson("nativeRestoreAccountCallback").getInt("code"));

        exec(BRIDGE + "openAccountDelete [\"${server}/privacy\", " + ACCOUNT + "]");
        // Child 1 of KGCommonPrivacyView is clicked without visiting the callback, so the view
        // closes with -1; settle runs the posted work first.
        top(KGCommonPrivacyView.class).getChildAt(1).performClick();
        UnityHost.settle();
        assertEquals(-1, lastJson("nativeDeleteAccountCallback").getInt("code"));
    }

    @Test
    public void requestPermissionReportsTheState() throws Exception {
        start();
        exec(BRIDGE + "requestPermission [\"2\"]");
        // Time moves 600 ms on before the system dialog is answered.
        exec("wait 600");
        exec("permissions allow");
        assertEquals(Arrays.asList("1"), messages("nativePermissionCallback"));
        exec(BRIDGE + "requestPermission [\"3\"]");
        exec("wait 600");
        exec("permissions deny");
        exec("tap Cancel");
        // Allow reports 1. Deny followed by Cancel in the app's own dialog reports 2.
        assertEquals(Arrays.asList("1", "2"), messages("nativePermissionCallback"));
    }

    /** The popup shows only for a server version above the saved one that the player has not allowed. */
    @Test
    public void versionComparison() throws Exception {
        start();
        // Saved 1 equals the server's version 1, so the open answers 1.
        SPUtil.putLong(KGTools.getActivity(), "last_global_privacy_version", 1);
        openGlobalPrivacy("en");
        assertEquals(1, lastCode());

        gameserver.PrivacyModule.raiseVersion("1001");
        openGlobalPrivacy("en");
        // After raising the version to 2, the popup shows with state 1, and Agree saves 2.
        assertEquals(1, lastJson("nativeBICallback").getInt("state"));
        exec("tap Agree");
        assertEquals(2, savedVersion());

        // Consent given elsewhere (the server says allowed) is saved without a popup.
        gameserver.PrivacyModule.raiseVersion("1001");
        // The server version rises to 3 and consent is recorded server-side; settle lets that
        // request finish.
        KGPrivacy.getInstance().agreePrivacy();
        UnityHost.settle();
        openGlobalPrivacy("en");
        assertEquals(1, lastCode());
        assertNull(top(KGLocalPrivacyPopView.class));
        // The open finds consent on the server, answers 1 without a popup and still saves 3.
        assertEquals(3, savedVersion());
    }

    /** ts and sign follow every parameter, the sign covering them all, sorted, whatever the order of adding. */
    @Test
    public void signBody() {
        // A local subclass reaches the protected params list.
        class Body extends KGRequestSignBody {
            List<String> sent() {
                return params;
            }
        }
        Body body = new Body();
        body.add("language", "en").add("game_id", "7");
        List<String> sent = body.sent();
        // Pairs keep the order they were added in, then ts is appended.
        assertEquals(Arrays.asList("language", "en", "game_id", "7", "ts"), sent.subList(0, 5));
        String ts = sent.get(5);
        // The sign is the MD5 of the names sorted and joined as key=value with &, ts included,
        // e.g. game_id=7&language=en&ts=<ts>.
        assertEquals(Arrays.asList("sign", KGTools.md5("game_id=7&language=en&ts=" + ts)), sent.subList(6, 8));
    }
}
