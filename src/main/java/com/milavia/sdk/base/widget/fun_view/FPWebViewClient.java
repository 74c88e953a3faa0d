/*
 * Base WebViewClient that logs page lifecycle and errors and serves bundled font assets from the
 * APK. Subclasses can claim URL navigations through overrideUrlLoading before the default handling
 * runs.
 */
package com.milavia.sdk.base.widget.fun_view;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milavia.sdk.base.log.FunLog;

import java.io.InputStream;

public abstract class FPWebViewClient extends WebViewClient {

    /**
     * Marker substring. Everything after its first occurrence in a URL is read as an asset path.
     */
    private static final String INJECTION_TOKEN = "android_asset_font/";

    protected abstract boolean overrideUrlLoading(WebView view, String url);

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        FunLog.d("[FPWebViewClient|started] url: {0}", url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        FunLog.d("[FPWebViewClient|finished] url: {0}", url);

        // Turns automatic image loading back on once the page has finished, in case it was
        // switched off before loading.
        if (!webView.getSettings().getLoadsImagesAutomatically()) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        FunLog.w("[FPWebViewClient|error] code:{0}, desc:{1}, failingUrl:{2}",
                errorCode, description, failingUrl);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        FunLog.w("[FPWebViewClient|onRenderProcessGone]");
        // Returning true tells the WebView that the loss of the render process was handled, so the
        // app process is not terminated. The WebView itself can't be used afterwards.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if(!TextUtils.isEmpty(url) &&url.contains(INJECTION_TOKEN)){
            try {
                String assetPath = url.substring(url.indexOf(INJECTION_TOKEN)+INJECTION_TOKEN.length());
                InputStream assetsIS = view.getContext().getAssets().open(assetPath);
                return new WebResourceResponse("application/octet-stream", "UTF8", assetsIS);
            } catch (Exception e) {
                // A missing asset or bad path is logged, and the request then falls through to
                // normal loading.
                FunLog.w("[FPWebViewClient|shouldInterceptRequest]", e);
            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        FunLog.i("[FPWebViewClient|shouldOverrideUrlLoading] url: {0}", url);
        // When the subclass returns true, the WebView does not load the URL itself.
        if (overrideUrlLoading(webView, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }
}
