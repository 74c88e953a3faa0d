/*
 * Runs every job of the CMS bridge the way Unity calls it. start() launches the app and sends
 * setGameObject, then initWithConfig; msg() wraps each sendMessageToSdk call. The checks read the
 * nativeCMSCallback messages, the visible windows, and each web view's last URL or JavaScript.
 * Pages only progress when loadPages() fetches them from the server and tells their clients, so
 * links, page JavaScript and load callbacks are checked after it. Open windows, CmsModule's
 * preload and reservoirSecret switches, and FileProvider's cached roots all outlive a test, so
 * reset() puts them back after each one.
 */
package com.lorlabex.cms;

import static com.lorlabex.sos.UnityHost.exec;
import static com.lorlabex.sos.UnityHost.find;
import static com.lorlabex.sos.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lorlabex.cms.views.KGBrowserView;
import com.lorlabex.cms.views.KGCmsView;
import com.lorlabex.cms.views.KGPopWebView;
import com.lorlabex.cms.views.KGWebBrowserView;
import com.lorlabex.sos.UnityHost;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.KGMaskView;

import gameserver.CmsModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each job of the CMS bridge, called as Unity calls it, against the stand-in CMS server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class CmsJobsTest {

    /**
     * The trailing space separates the class from the method in each bridge command, e.g. BRIDGE +
     * "cleanAllCMSWindow []".
     */
    static final String BRIDGE = "com.lorlabex.cms.unity.UnityBridge ";
    /**
     * The player's values. Page tests expect them back in the query: gameid=1001, king=12 (from
     * serverId), lang=en and uid=5001 (from gameUid).
     */
    static final String USER = "{\"gameId\":\"1001\",\"serverId\":\"12\",\"gameUid\":\"5001\",\"lang\":\"en\","
            + "\"fpid\":\"9001\",\"pkgChannel\":\"google\",\"gameToken\":\"tok\",\"cityLevel\":\"2\"}";
    /**
     * Every base URL points at the server's /cms. ${server} comes back as
     * UnityHost.server.baseUrl(), as webWindowReportsItsLoadOnceAndCloses expects. The
     * reservoirSecret here must match the one start() gives CmsModule.
     */
    static final String BASES = "\"cmsBaseUrl\":\"${server}/cms\",\"activityBaseUrl\":\"${server}/cms\","
            + "\"anniversaryBaseUrl\":\"${server}/cms\",\"activityEntryBaseUrl\":\"${server}/cms\","
            + "\"reservoirBaseUrl\":\"${server}/cms\",\"reservoirSecret\":\"s3cret\"";

    /**
     * Windows are kept per process: a test's windows are closed after it. The stand-in's switches
     * go back to their defaults. FileProvider keeps the roots it first resolved for the process,
     * while each test has its own data dir: they are forgotten, as a new process would.
     */
    @After
    public void reset() throws Exception {
        KGWindowManager.cleanAllNativeWindow();
        exec("wait 300");
        // Preloading on is the default; the tests that turn it off rely on this line to restore
        // it.
        CmsModule.preload(true);
        CmsModule.reservoirSecret("");
        forgetFileProviderRoots();
    }

    private static void forgetFileProviderRoots() throws Exception {
        // The cache is FileProvider's private static sCache map, reached by reflection. Clearing
        // it makes the next lookup resolve roots against this test's dirs.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Starts the app and the CMS as the game does; extra config entries go in front of the bases. */
    private static void start(String extra) throws Exception {
        // Cleared before the app starts as well, so even the first test resolves roots against its
        // own data dir.
        forgetFileProviderRoots();
        UnityHost.start(new Intent());
        // Matches the config's reservoirSecret so the reservoir page is accepted.
        // reservoirPageRefusesAnotherSecretAndItsRetryReloadsIt changes it to see the refusal.
        CmsModule.reservoirSecret("s3cret");
        // setGameObject comes before initWithConfig, the order Unity uses.
        exec(BRIDGE + "setGameObject [\"KGCMS\"]");
        // extra carries its own trailing comma. With "supportPayChannel":["wechat","alipay"], the
        // config becomes {"supportPayChannel":[...],"cmsBaseUrl":...,"userInfo":{...}}; with
        // nothing it holds only the bases and userInfo.
        exec(BRIDGE + "initWithConfig [{" + extra + BASES + ",\"userInfo\":" + USER + "}]");
    }

    private static void msg(String method, String parameters) throws Exception {
        // parameters is spliced in as raw JSON, not as a string: msg("setCityLevel",
        // {"cityLevel":"4"}) sends {"method":"setCityLevel","parameters":{"cityLevel":"4"}}.
        exec(BRIDGE + "sendMessageToSdk [{\"method\":\"" + method + "\",\"parameters\":" + parameters + "}]");
    }

    /** The data of each nativeCMSCallback of the given type, oldest first; each envelope is checked. */
    private static List<JSONObject> sent(String type) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        // messages() holds the callbacks that start() caused too, so counts below include them,
        // e.g. two initActivity after one push.
        for (String text : messages("nativeCMSCallback")) {
            JSONObject json = new JSONObject(text);
            // getJSONObject fails the test on an envelope without a data object. A data object
            // without a type never matches, so messages like the refused-config one are skipped.
            if (type.equals(json.getJSONObject("data").optString("type"))) {
                list.add(json.getJSONObject("data"));
            }
        }
        return list;
    }

    private static JSONObject last(String type) throws Exception {
        List<JSONObject> list = sent(type);
        // Fails with the type's name when none was sent, rather than with an index error.
        assertFalse("no " + type + " sent", list.isEmpty());
        return list.get(list.size() - 1);
    }

    private static List<String> bi() throws Exception {
        List<String> events = new ArrayList<>();
        for (JSONObject data : sent("bi")) {
            // getString fails the test on a bi message that has no event name.
            events.add(data.getString("event"));
        }
        return events;
    }

    private static WebView topWeb() {
        WebView web = null;
        // The last web view that visible() lists is taken; the result is null when none is shown.
        for (View v : UnityHost.visible()) {
            if (v instanceof WebView) {
                web = (WebView) v;
            }
        }
        return web;
    }

    private static String lastJs() {
        return shadowOf(topWeb()).getLastEvaluatedJavascript();
    }

    private static String toast() {
        // The latest toast's view is taken to be a TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * Plays the web engine: each visible web view's page is fetched from the server, and its client
     * is told the page finished, or failed. Robolectric's web view measures 0 x 0: the page fills its
     * parent's box instead.
     */
    private static void loadPages() throws Exception {
        for (View v : UnityHost.visible()) {
            // Only http pages are fetched; asset pages such as the offline page are left as they
            // are.
            String url = v instanceof WebView ? shadowOf((WebView) v).getLastLoadedUrl() : null;
            if (url != null && url.startsWith("http")) {
                WebView web = (WebView) v;
                // Any status other than 200 counts as a failed load, as with a refused reservoir
                // page.
                if (get(url)[0].equals("200")) {
                    // onPageStarted comes before onPageFinished, the order a real engine uses.
                    web.getWebViewClient().onPageStarted(web, url, null);
                    web.getWebViewClient().onPageFinished(web, url);
                } else {
                    // -2 is WebViewClient.ERROR_HOST_LOOKUP.
                    web.getWebViewClient().onReceivedError(web, -2, "failed", url);
                }
            }
        }
        exec("wait 100");
        for (View v : UnityHost.visible()) {
            if (v instanceof WebView) {
                View box = (View) v.getParent();
                // Its frame goes to its provider, which here keeps none: the edges are set as layout would
                v.setRight(box.getWidth() - box.getPaddingLeft() - box.getPaddingRight());
                // Left and top stay 0, so these edges are the size: a 400-wide box with 10 padding
                // on each side gives 380.
                v.setBottom(box.getHeight() - box.getPaddingTop() - box.getPaddingBottom());
            }
        }
    }

    /** The target of the top page's link whose text is given. */
    private static String link(String text) throws Exception {
        // The HTML comes from fetching the top page's URL again.
        String html = get(shadowOf(topWeb()).getLastLoadedUrl())[1];
        // Matches only anchors written exactly as <a href="...">text</a>. The text is quoted so
        // its regex characters count literally, and the first match wins.
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(html);
        assertTrue("no link " + text + " in " + html, m.find());
        // &amp; in the href becomes & again, so the query splits the way a browser would read it.
        return m.group(1).replace("&amp;", "&");
    }

    /** Opens the top page's link whose text is given, as the player's tap on it does. */
    private static void tapLink(String text) throws Exception {
        exec("page " + link(text));
    }

    /**
     * Picks the first app of the share sheet and returns what it sent that app. The sheet then
     * slides out: its frames are skipped, as Robolectric draws none, so that it leaves the screen.
     */
    private static Intent pickShareApp() throws Exception {
        GridView apps = null;
        for (View v : UnityHost.visible()) {
            // The last GridView that visible() lists is taken as the sheet.
            apps = v instanceof GridView ? (GridView) v : apps;
        }
        assertNotNull("no share sheet", apps);
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        exec("wait 300");
        ((ViewGroup) UnityHost.launcher.findViewById(android.R.id.content)).clearDisappearingChildren();
        return sent;
    }

    /** Taps the window's close button: its clickable child farthest right. */
    private static void tapClose(Object window) throws Exception {
        ViewGroup group = (ViewGroup) window;
        View close = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only shown children with click listeners count. Ties on the right edge go to the
            // later child, because of >=.
            if (child.isShown() && child.hasOnClickListeners() && (close == null || child.getRight() >= close.getRight())) {
                close = child;
            }
        }
        close.performClick();
        // The wait lets the close finish before callers check that the window is gone.
        exec("wait 300");
    }

    /** {status, body} of a GET. */
    static String[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int code = c.getResponseCode();
        // Statuses of 400 and up are read from the error stream, which may be null and then gives
        // an empty body.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[]{String.valueOf(code), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    @Test
    public void initReportsTheStatusListsAndABadConfigIsRefused() throws Exception {
        start("");
        // Compared as text, so key order and org.json's escaped slashes are part of the check. The
        // server lists two popups and sets every red dot to 1.
        assertEquals("{\"newsRedPointStatus\":1,\"shareRedPointStatus\":1,\"giftPackageStatus\":1,"
                + "\"popWindowList\":[\"\\/popup\\/welcome\",\"\\/popup\\/sale\"],\"type\":\"init\"}", last("init").toString());
        // Each list is checked through its newest message. The entry list's first item is the
        // loss_activity entry that setCityLevel toggles in another test.
        assertEquals(7, last("initActivity").getJSONArray("activityList").length());
        assertEquals("loss_activity", last("initEntryActivity").getJSONArray("activityList").getJSONObject(0).getString("type"));
        assertEquals("prg", last("initCMSGift").getJSONArray("giftList").getJSONObject(0).getString("type"));

        // A config with userInfo but no base URLs is refused.
        exec(BRIDGE + "initWithConfig [{\"userInfo\":" + USER + "}]");
        // The refusal's data has no type, so it is read from messages() directly rather than
        // through sent().
        List<String> all = messages("nativeCMSCallback");
        assertEquals("{\"code\":1,\"message\":\"invalid config data\",\"data\":{}}", all.get(all.size() - 1));
    }

    @Test
    public void gameStateReachesTheWindowsAndTheEntryListFollowsTheCityLevel() throws Exception {
        start("");
        // The IAP list and the gold count are sent before the window opens, so the window must
        // show values it was given earlier.
        msg("setDefaultIapList", "{\"iapConfig\":[{\"iap_id\":\"iap.gold.100\",\"price\":\"0.99\"}]}");
        msg("setGoldCount", "{\"goldCount\":\"1200\",\"diamond\":\"30\"}");
        msg("showGiftWindow", "{\"from\":\"shop\"}");
        // The page's JavaScript is checked only after loadPages reports the page finished.
        loadPages();
        assertNotNull(find("1200"));
        assertTrue(lastJs(), lastJs().contains("iap.gold.100"));
        // A later count reaches the window that is already open.
        msg("setGoldCount", "{\"goldCount\":\"1500\",\"diamond\":\"30\"}");
        assertNotNull(find("1500"));

        // At cityLevel 2 from USER the first entry is off. setCityLevel 4 sends a new
        // initEntryActivity with it on.
        assertFalse(last("initEntryActivity").getJSONArray("activityList").getJSONObject(0).getBoolean("status"));
        msg("setCityLevel", "{\"cityLevel\":\"4\"}");
        assertTrue(last("initEntryActivity").getJSONArray("activityList").getJSONObject(0).getBoolean("status"));

        // notInstalledWechat is answered with a toast.
        msg("notInstalledWechat", "{}");
        assertEquals("WeChat is not installed", toast());
    }

    @Test
    public void noticeBoardShowsBothTabsAndHandlesItsPageActions() throws Exception {
        start("");
        msg("showCMS", "{\"extend\":\"e1\"}");
        loadPages();
        assertNotNull(find("News"));
        // Tapping the Featured tab loads the recommend page with the player's values and the
        // extend given to showCMS, and reports recommend_click_event.
        exec("tap Featured");
        String url = shadowOf(topWeb()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(UnityHost.server.baseUrl() + "/cms/recommend?gameid=1001&king=12&lang=en&uid=5001"));
        assertEquals("e1", Uri.parse(url).getQueryParameter("extend"));
        assertTrue(bi().contains("recommend_click_event"));
        loadPages();

        // Child 3 of the tab's row is its red dot; INVISIBLE keeps its space in the row.
        View featuredDot = ((ViewGroup) find("Featured").getParent()).getChildAt(3);
        assertEquals(View.INVISIBLE, featuredDot.getVisibility());
        assertTrue("the game's (ss) layout puts the dot at the tab's right end",
                ((ViewGroup.MarginLayoutParams) featuredDot.getLayoutParams()).leftMargin > 0);
        // news=0 but share=1: the tab shows the dot for the share gift still waiting
        tapLink("Mark read");
        assertEquals(View.VISIBLE, featuredDot.getVisibility());

        // With no app to share with, the page's Share shows a dialog. installWechat then registers
        // one, and the second Share opens the sheet.
        tapLink("Share");
        assertNotNull(find("No app to share with"));
        exec("tap OK");
        installWechat();
        tapLink("Share");
        exec("shot target/cms-share.png");
        pickShareApp();
        assertTrue(bi().contains("share_done_event"));

        WebView web = topWeb();
        // The link goes through the client's shouldOverrideUrlLoading and leaves the app as an
        // ACTION_VIEW intent.
        web.getWebViewClient().shouldOverrideUrlLoading(web, link("Open in browser"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().endsWith("/cms/details/1"));

        // The Event link opens the activity window from the board.
        tapLink("Event");
        assertNotNull(KGWindowManager.getNativeWindow(KGCMS.CMS_ACTIVITY));
        exec("back");
        tapClose(KGWindowManager.getNativeWindow(KGCmsView.class));
        assertNull(KGWindowManager.getNativeWindow(KGCmsView.class));
        assertTrue(bi().contains("close_event"));
        // The board's close asks for the status again: the share gift was given, news were read
        assertEquals(0, last("init").getInt("shareRedPointStatus"));
        assertEquals(0, last("init").getInt("newsRedPointStatus"));
    }

    @Test
    public void queuedPopupsShowOneAfterAnotherAndAreMarkedRead() throws Exception {
        start("");
        // The first id of init's popWindowList is shown first, and its bi event carries that id.
        msg("showCMSPopWindow", "{}");
        assertTrue(shadowOf(topWeb()).getLastLoadedUrl().startsWith(UnityHost.server.baseUrl() + "/cms/popup/welcome?gameid=1001"));
        assertEquals("/popup/welcome", last("bi").getString("popup_id"));
        loadPages();
        // Closing one popup opens the next one in the queue.
        tapClose(KGWindowManager.getNativeWindow(KGPopWebView.class));
        assertTrue(shadowOf(topWeb()).getLastLoadedUrl().startsWith(UnityHost.server.baseUrl() + "/cms/popup/sale?"));
        loadPages();
        // The Go link sends openGameUI with the page's target and closes the popup.
        tapLink("Go");
        assertEquals("{\"target_type\":\"mall\"}", last("openGameUI").getString("param"));
        assertNull(KGWindowManager.getNativeWindow(KGPopWebView.class));
        // The queue is empty now, so no window opens.
        msg("showCMSPopWindow", "{}");
        assertNull(KGWindowManager.getNativeWindow(KGPopWebView.class));
        assertEquals(2, Collections.frequency(bi(), "popup"));

        // Both were marked read on the server: the next start lists none
        exec(BRIDGE + "initWithConfig [{" + BASES + ",\"userInfo\":" + USER + "}]");
        assertEquals(0, last("init").getJSONArray("popWindowList").length());
    }

    @Test
    public void giftShopPurchaseGoesThroughTheChannelPickerAndTheGamesAnswer() throws Exception {
        // Two pay channels make a purchase ask which one to use.
        start("\"supportPayChannel\":[\"wechat\",\"alipay\"],");
        msg("setDefaultIapList", "{\"iapConfig\":[{\"iap_id\":\"iap.gold.100\"}]}");
        msg("showGiftWindow", "{}");
        loadPages();
        assertNotNull(find("Gift Packs"));
        tapLink("Slogan");
        assertNotNull(find("Weekend Packs"));

        tapLink("Buy gold_100");
        ((View) find("支付宝").getParent()).performClick();
        exec("wait 300");
        assertEquals("{\"type\":\"pay\",\"windowId\":\"w1\",\"cmsProductId\":\"cp1\",\"iapId\":\"iap.gold.100\","
                + "\"pay_id\":\"gold_100\",\"groupName\":\"gold\",\"payChannel\":\"alipay\"}", last("pay").toString());
        // The mask window stays up until the game answers with cmsPaySuccess or cmsPayFailed.
        assertNotNull(KGWindowManager.getNativeWindow(KGMaskView.class));

        // The success answer removes the mask and refreshes the page's IAP list through
        // JavaScript. With extra_gift true, it also shows the bonus text.
        msg("cmsPaySuccess", "{\"extra_gift\":true,\"package_id\":\"p1\",\"window_id\":\"w1\"}");
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        assertTrue(lastJs(), lastJs().startsWith("javascript:refresh('{\"iapConfig\""));
        assertNotNull(find("Purchase successful. Your bonus gift has been delivered too."));
        exec("tap Confirm");
        assertTrue(bi().contains("iap_window_sure"));

        exec("wait 1100");
        tapLink("Buy gold_100");
        ((View) find("微信").getParent()).performClick();
        exec("wait 300");
        assertEquals("wechat", last("pay").getString("payChannel"));
        // A failure removes the mask as well.
        msg("cmsPayFailed", "{}");
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));
    }

    @Test
    public void personalizedGiftWindowOpensWithTheLordsValues() throws Exception {
        start("");
        // The lord's values reach the page's JavaScript once it has loaded.
        msg("showPersonalizeGiftWindow", "{\"lord_name\":\"Arthur\",\"lord_power\":\"900\",\"cdn_source\":\"cdn\",\"gold\":\"50\"}");
        assertNotNull(KGWindowManager.getNativeWindow(KGCMS.CMS_PERSONAL_GIFT));
        loadPages();
        assertTrue(lastJs(), lastJs().contains("\"lord_name\":\"Arthur\""));
        assertTrue(bi().contains("personalized_gift_open"));
    }

    @Test
    public void eventWindowsOpenTheirPagesAndReportClosing() throws Exception {
        // Preloading is off for this test; reset() turns it back on.
        CmsModule.preload(false);
        start("");
        msg("setCityLevel", "{\"cityLevel\":\"5\"}");
        String base = UnityHost.server.baseUrl() + "/cms";
        // Each row holds the message sent, the window key it opens under, and the path after /cms
        // that its URL must start with.
        String[][] windows = {{"activity", "cms_activity", "/event/activity"},
                {"anniversary", "cms_anniversary", "/event/anniversary"}, {"lottery", "cms_lottery", "/event/lottery"},
                {"gold_activity", "gold_activity", "/event/gold_activity"}, {"openReservoirActivity", "cms_reservoir", "/reservoir/"},
                {"showLossActivityWindow", "loss_activity", "/event/loss_activity"}, {"openProbabilityFormulaUI", "droprate", "/droprate"}};
        for (String[] w : windows) {
            // Values with a space, an ampersand and a non-ASCII letter test the query encoding.
            // The 200 check below shows the server accepts each URL.
            msg(w[0], "{\"bi_track_key\":\"k-" + w[1] + "\",\"targetKey\":\"chest\",\"userName\":\"Zoë Ann\","
                    + "\"allianceId\":\"77\",\"allianceName\":\"Red & Gold\",\"button\":\"join\",\"isApply\":1}");
            Object window = KGWindowManager.getNativeWindow(w[1]);
            assertNotNull(w[1], window);
            String url = shadowOf(topWeb()).getLastLoadedUrl();
            assertTrue(url, url.startsWith(base + w[2] + "?"));
            // The reservoir and activity URLs carry no bi_track_key, so only the others are
            // checked for it.
            if (!w[1].matches("cms_reservoir|cms_activity")) {
                assertEquals(url, "k-" + w[1], Uri.parse(url).getQueryParameter("bi_track_key"));
            }
            assertEquals(url, "200", get(url)[0]);
            loadPages();
            tapClose(window);
            assertNull(KGWindowManager.getNativeWindow(w[1]));
        }
        List<String> bi = bi();
        for (String event : new String[]{"game_activity_open", "game_activity_close", "gold_activity_click_open",
                "gold_activity_click_close", "openProbability", "closeProbability"}) {
            assertTrue(event + " in " + bi, bi.contains(event));
        }
        // Only the reservoir window sends closeReservoirView, once for its single close.
        assertEquals(1, sent("closeReservoirView").size());
    }

    /** A message without parameters opens its window with empty values; the drop-rate page needs them. */
    @Test
    public void eventWindowsOpenFromAMessageWithoutParameters() throws Exception {
        CmsModule.preload(false);
        start("");
        msg("setCityLevel", "{\"cityLevel\":\"5\"}");
        String[][] windows = {{"anniversary", "cms_anniversary"}, {"lottery", "cms_lottery"},
                {"gold_activity", "gold_activity"}, {"showLossActivityWindow", "loss_activity"}};
        for (String[] w : windows) {
            // The message has no parameters key at all.
            exec(BRIDGE + "sendMessageToSdk [{\"method\":\"" + w[0] + "\"}]");
            assertNotNull(w[1], KGWindowManager.getNativeWindow(w[1]));
        }
        exec(BRIDGE + "sendMessageToSdk [{\"method\":\"openProbabilityFormulaUI\"}]");
        assertNull(KGWindowManager.getNativeWindow("droprate"));
    }

    @Test
    public void activity2PaysThroughThePageAndSavesAndSharesItsPicture() throws Exception {
        start("\"supportPayChannel\":[\"wechat\",\"alipay\"],");
        msg("activity2", "{\"bi_track_key\":\"k2\",\"gold\":\"10\"}");
        loadPages();
        KGBrowserView window = KGWindowManager.getNativeWindow(KGCMS.CMS_ACTIVITY_2);
        // The page's Pay link puts up the mask before a channel is picked.
        tapLink("Pay");
        assertNotNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        ((View) find("微信").getParent()).performClick();
        // params is JSON text inside the message, so it is parsed a second time.
        JSONObject pay = new JSONObject(last("cms_game_pay").getString("params"));
        assertEquals("wechat", pay.getString("payChannel"));
        assertEquals("gems_50", pay.getString("productId"));
        // The game's answer removes the mask and passes the product to the page's refreshPkg.
        msg("activity2PurchaseFinish", "{\"productId\":\"gems_50\"}");
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        assertEquals("javascript:refreshPkg('{\"productId\":\"gems_50\"}')", lastJs());

        // hideCMSUI hides the window without closing it: the same view shows again after
        // showCMSUI.
        msg("hideCMSUI", "{}");
        assertFalse(window.isShown());
        msg("showCMSUI", "{}");
        assertTrue(window.isShown());
        loadPages();

        tapLink("Save");
        // Saving asks for the storage permission, and granting it lets the save end with a toast.
        exec("wait 600");
        exec("permissions allow");
        assertEquals("Picture saved to album", toast());

        installWechat();
        // Storage is granted now: the share saves the picture and uploads it at once
        tapLink("Share");
        Intent share = pickShareApp();
        // The share goes to the registered app's screen, with the picture as a stream extra.
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void webWindowReportsItsLoadOnceAndCloses() throws Exception {
        start("");
        // The ${server} in the URL is replaced by the server's base URL before the page loads.
        msg("showWebWindow", "{\"url\":\"${server}/cms/details/3?gameid=1001&uid=5001\",\"x\":\"0.1\",\"y\":\"0.2\","
                + "\"width\":\"0.5\",\"height\":\"0.5\"}");
        assertEquals(UnityHost.server.baseUrl() + "/cms/details/3?gameid=1001&uid=5001", shadowOf(topWeb()).getLastLoadedUrl());
        loadPages();
        // Loading twice still reports finishLoad only once.
        loadPages();
        assertEquals(1, sent("webWindowCallback").size());
        assertEquals("finishLoad", last("webWindowCallback").getString("event"));
        msg("closeWebWindow", "{}");
        assertNull(KGWindowManager.getNativeWindow(KGWebBrowserView.class));
    }

    @Test
    public void alertShowsTheGamesTextAndClosesOnItsButton() throws Exception {
        start("");
        msg("showAlert", "{\"title\":\"Maintenance\",\"message\":\"Back at 10:00\",\"button1Text\":\"Got it\",\"button1Color\":\"blue\"}");
        assertNotNull(find("Maintenance"));
        assertNotNull(find("Back at 10:00"));
        exec("shot target/cms-alert.png");
        exec("tap Got it");
        assertNull(find("Maintenance"));
    }

    @Test
    public void serverPushRefreshesTheActivityOrEntryList() throws Exception {
        start("");
        // Type 3 sends the activity list again (2 counting start's), type 4 sends the entry list,
        // and a push with another cmd is ignored.
        msg("pushMessage", "{\"cmd\":\"cms_backend_push\",\"payload\":{\"type\":3}}");
        assertEquals(2, sent("initActivity").size());
        assertEquals(1, sent("initEntryActivity").size());
        msg("pushMessage", "{\"cmd\":\"cms_backend_push\",\"payload\":{\"type\":4}}");
        assertEquals(2, sent("initEntryActivity").size());
        msg("pushMessage", "{\"cmd\":\"other\",\"payload\":{\"type\":3}}");
        assertEquals(2, sent("initActivity").size());
    }

    @Test
    public void cleanAllCmsWindowClosesEveryOpenWindow() throws Exception {
        start("");
        msg("showCMS", "{}");
        msg("activity", "{}");
        assertNotNull(KGWindowManager.getNativeWindow(KGCmsView.class));
        // One bridge call closes both the board and the activity window.
        exec(BRIDGE + "cleanAllCMSWindow []");
        assertNull(KGWindowManager.getNativeWindow(KGCmsView.class));
        assertNull(KGWindowManager.getNativeWindow(KGCMS.CMS_ACTIVITY));
    }

    @Test
    public void pageUrlsCarryThePlayerAndTheRequestsValues() throws Exception {
        start("");
        msg("showCMS", "{\"articleId\":\"42\",\"extend\":\"a b&c\"}");
        String url = shadowOf(topWeb()).getLastLoadedUrl();
        // The query order is fixed: player values, platform, channel, token, sdk, time_stamp,
        // is_show_back_button, then extend. extend is form-encoded, so "a b&c" becomes a+b%26c.
        assertTrue(url, url.matches(".*/cms/details/42\\?gameid=1001&king=12&lang=en&uid=5001&fpid=9001&city_level=2"
                + "&platform=android&pkg_channel=google&game_token=tok&sdk=5\\.02&time_stamp=\\d+"
                + "&is_show_back_button=0&extend=a\\+b%26c"));
        ((View) find("Featured").getParent()).performClick();
        assertTrue(shadowOf(topWeb()).getLastLoadedUrl().matches(".*/cms/recommend\\?gameid=1001&.*&is_show_back_button=1&extend=a.*"));

        KGCMSConfig config = KGCMS.getInstance().getConfig();
        // buildUrl joins with & because the path already has a query, then adds the player values
        // with city_level after game_token, plus isUseDiamond=0. Of the pairs, a=1 stays, b with
        // null is dropped, and time_stamp comes last.
        assertTrue(config.buildUrl("http://h", "/p?x=1", "a", "1", "b", null).matches("http://h/p\\?x=1&gameid=1001&king=12"
                + "&lang=en&uid=5001&fpid=9001&platform=android&pkg_channel=google&game_token=tok&city_level=2"
                + "&sdk=5\\.02&isUseDiamond=0&a=1&time_stamp=\\d+"));
        // A trailing key without a value is dropped.
        assertFalse(config.buildUrl("http://h", "/p", "odd").contains("odd"));
    }

    @Test
    public void reservoirPageRefusesAnotherSecretAndItsRetryReloadsIt() throws Exception {
        start("");
        // The server's secret no longer matches the game's, so the page load fails.
        CmsModule.reservoirSecret("not-the-games");
        msg("openReservoirActivity", "{\"userName\":\"Zoë\",\"allianceId\":\"7\",\"allianceName\":\"A&B\",\"button\":\"b\",\"isApply\":0}");
        String url = shadowOf(topWeb()).getLastLoadedUrl();
        loadPages();
        // The failed load is replaced by the app's offline asset page.
        assertTrue(shadowOf(topWeb()).getLastLoadedUrl().startsWith("file:///android_asset/cms-offline/offline.html?clientWidth="));
        CmsModule.reservoirSecret("s3cret");
        // The offline page's retry link reloads the page first requested. With the secret matching
        // again, it answers 200.
        exec("page http://lorlabex.cms.com/refresh");
        assertTrue(shadowOf(topWeb()).getLastLoadedUrl().startsWith(url));
        assertEquals("200", get(url)[0]);
    }

    @Test
    public void withoutPreloadingPopupIdsAreQueuedAndEachViewIsBuiltWhenItsTurnComes() throws Exception {
        CmsModule.preload(false);
        start("");
        // The second call comes while the first popup is open, and it starts no other.
        msg("showCMSPopWindow", "{}");
        msg("showCMSPopWindow", "{}");
        assertEquals(1, Collections.frequency(bi(), "popup"));
        assertTrue(shadowOf(topWeb()).getLastLoadedUrl().contains("/cms/popup/welcome?"));
        tapClose(KGWindowManager.getNativeWindow(KGPopWebView.class));
        assertTrue(shadowOf(topWeb()).getLastLoadedUrl().contains("/cms/popup/sale?"));
        tapClose(KGWindowManager.getNativeWindow(KGPopWebView.class));
        // Both queued ids have been shown, so the third call opens nothing.
        msg("showCMSPopWindow", "{}");
        assertNull(KGWindowManager.getNativeWindow(KGPopWebView.class));
        assertEquals(2, Collections.frequency(bi(), "popup"));
    }

    /** WeChat's share screen, as the system lists it. */
    private static void installWechat() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = "com.tencent.mm.ui.tools.ShareImgUI";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*, text/plain"), info);
    }
}
