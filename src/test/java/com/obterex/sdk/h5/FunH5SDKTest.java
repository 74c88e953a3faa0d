/*
 * Checks the two special URL paths a FunWebView page can load. For fp_commonProtocol, fp_func
 * names a call that goes to the client's onJavaScriptCall with the remaining query params. For
 * fp_systemBrowser, the decoded fp_url opens as an ACTION_VIEW intent. The test ends by checking
 * that destroyWebView detaches the view from its parent.
 */
package com.obterex.sdk.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.lorlabex.sos.UnityHost;
import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.widget.fun_view.FunWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class FunH5SDKTest {

    @Test
    public void pageCallsReachTheClientAndTheSystemBrowser() throws Exception {
        UnityHost.start(new Intent());
        FunSdk.setActivity(UnityHost.launcher);
        FunWebView web = FunH5SDK.getInstance().create();
        assertTrue(web.getSettings().getJavaScriptEnabled());
        List<String> calls = new ArrayList<>();
        // Only onJavaScriptCall is recorded. The other overrides only return fixed values; this
        // client's shouldOverrideUrlLoading returns false, yet the check below gets true from
        // web.getWebViewClient(), so the SDK's own client answers that call.
        FunH5SDK.getInstance().setWebViewClient(web, new FunH5SDK.FunWebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) { }
            public void onPageFinished(WebView view, String url) { }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) { return true; }
            public boolean shouldOverrideUrlLoading(WebView view, String url) { return false; }
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return false; }
            public void onJavaScriptCall(String funcName, Map<String, String> params) {
                calls.add(funcName + " " + params);
            }
        });
        ((ViewGroup) UnityHost.launcher.findViewById(android.R.id.content)).addView(web, 400, 300);

        // fp_func is taken out of the params, so only a=1 reaches the map, with "x" as the call's
        // name.
        UnityHost.exec("page https://h5.example/fp_commonProtocol?fp_func=x&a=1");
        assertEquals("[x {a=1}]", calls.toString());

        // true means the web view does not load the URL itself; the intent carries it instead.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web,
                "https://h5.example/fp_systemBrowser?fp_url=https%3A%2F%2Fshop.example%2Fvip"));
        Intent browser = shadowOf(UnityHost.launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // fp_url is percent-decoded once, back to the plain shop URL.
        assertEquals(Uri.parse("https://shop.example/vip"), browser.getData());
        // destroyWebView returns null, and afterwards the view has no parent.
        assertNull(FunWebView.destroyWebView((ViewGroup) web.getParent(), web));
        assertNull(web.getParent());
    }
}
