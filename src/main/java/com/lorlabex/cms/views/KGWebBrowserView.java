/*
 * Shows a URL in a transparent, hardware-layered web view of the given size, moved to (x, y) by
 * translation, and reports to the KGCMS callback once when loading ends. The chrome client at 100%
 * progress and the page-finished hook both call callbackLoadFinished, and its loadFinished flag
 * lets only the first call through.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSError;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import org.json.JSONObject;

public class KGWebBrowserView extends KGViewGroup {

    private KGWebView webView;
    private boolean   loadFinished;

    public KGWebBrowserView(Activity activity, final String url, float x, float y, int width, int height) {
        super(activity);
        webView = new KGWebView(activity);
        addView(webView, new RelativeLayout.LayoutParams(width, height));
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    callbackLoadFinished();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                callbackLoadFinished();
                // Turns automatic image loading back on at page finish if it was off.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
            }
        });

        webView.loadUrl(url);
        setTranslationX(x);
        setTranslationY(y);
    }

    /**
     * One-shot: later calls return at once, even for later pages. The flag is set even when no
     * callback is registered; otherwise a webWindowCallback JSON with event finishLoad is sent.
     */
    private void callbackLoadFinished() {
        if (loadFinished) {
            return;
        }

        loadFinished = true;

        if (KGCMS.getInstance().getKGCMSCallback() != null) {
            JSONObject json = JsonUtil.putType("webWindowCallback");
            JsonUtil.put(json, "event", "finishLoad");
            KGCMS.getInstance().getKGCMSCallback().onCMSCallback(KGCMSError.None.toJSONObj(json));
        }
    }

    @Override
    protected void onDetached() {
        // Keeps whatever destroyWebView returns, so the field holds that result after detaching.
        webView = KGTools.destroyWebView(this, webView);
    }
}
