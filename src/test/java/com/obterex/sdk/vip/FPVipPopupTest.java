/*
 * Opens the VIP popup through its Unity bridge and follows it through loading, a page call and
 * closing. open builds the page URL from baseUrl, with ${server} replaced by UnityHost.server's
 * base URL, plus query params from the JSON fields and from the keys inside jsonData. A
 * fp_commonProtocol call with fp_func=bi is forwarded as a bi message, and close unloads the page.
 * An open with an empty baseUrl only answers close.
 */
package com.obterex.sdk.vip;

import static org.junit.Assert.assertEquals;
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

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FPVipPopupTest {

    private static final String BRIDGE = "com.obterex.bridge.FPVipPopupBridge ";

    @Test
    public void vipPageOpensWithItsQueryReportsBiAndCloses() throws Exception {
        FunHost.start();
        UnityHost.exec(BRIDGE + "setGameObject [\"Vip\"]");
        // In the query, appId becomes app_id, accountId becomes account_id and serverId becomes
        // sid. sub_channel, which is not given, still appears empty, and jsonData's level becomes
        // its own param.
        UnityHost.exec(BRIDGE + "open [{\"baseUrl\":\"${server}/vip/page\",\"appId\":\"g1\",\"lang\":\"en\",\"accountId\":\"a7\","
                + "\"serverId\":\"s9\",\"uid\":\"r1\",\"channel\":\"gp\",\"session_key\":\"sk\",\"jsonData\":\"{\\\"level\\\":12}\"}]");
        String url = FunHost.loaded();
        // The first params must come in this fixed order. session_key and level are only checked
        // for presence, and level must be followed by screen_width.
        assertTrue(url, url.startsWith(UnityHost.server.baseUrl() + "/vip/page?app_id=g1&account_id=a7&uid=r1&sid=s9&channel=gp&sub_channel=&lang=en&")
                && url.contains("&session_key=sk&") && url.contains("&level=12&screen_width="));
        // The server renders the page for the ids sent, which confirms they reached it.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>VIP of a7 (role r1, server s9)</h1>"));
        }
        UnityHost.exec("shot target/vip.png");
        UnityHost.exec("show");
        // The event param lands in data.event and level in data.detail, as the string "12".
        UnityHost.exec("page " + UnityHost.server.baseUrl() + "/fp_commonProtocol?fp_func=bi&event=vip_open&level=12");
        JSONObject bi = UnityHost.lastJson("FPSDKVIPEntryPopupCallback");
        assertEquals("bi", bi.getString("type"));
        assertEquals("vip_open", bi.getJSONObject("data").getString("event"));
        assertEquals("12", bi.getJSONObject("data").getJSONObject("detail").getString("level"));

        // close answers with type close and unloads the page, so loaded gives null.
        UnityHost.exec(BRIDGE + "close []");
        assertEquals("close", UnityHost.lastJson("FPSDKVIPEntryPopupCallback").getString("type"));
        assertNull(FunHost.loaded());

        int before = UnityHost.messages("FPSDKVIPEntryPopupCallback").size();
        // An empty baseUrl loads nothing and sends exactly one message, of type close.
        UnityHost.exec(BRIDGE + "open [{\"baseUrl\":\"\"}]");
        assertEquals(before + 1, UnityHost.messages("FPSDKVIPEntryPopupCallback").size());
        assertEquals("close", UnityHost.lastJson("FPSDKVIPEntryPopupCallback").getString("type"));
        assertNull(FunHost.loaded());
    }
}
