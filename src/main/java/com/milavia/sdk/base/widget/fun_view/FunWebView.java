/*
 * Sets up a WebView for in-app H5 pages and tears it down again. The constructor makes the view
 * clickable and applies one fixed set of WebSettings, so every instance behaves the same way.
 * destroyWebView is the matching end of its life: it detaches and destroys the view in a task
 * handed to ThreadUtil.runOnUI, and returns null so a caller can clear its own field in the same
 * statement.
 */
package com.milavia.sdk.base.widget.fun_view;

import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

/**
 * The WebView of the SDK's H5 pages: JavaScript and DOM storage on.
 */
public class FunWebView extends WebView {

    public FunWebView(Context context) {
        super(context);
        setClickable(true);
        initWebViewSettings();
    }

    private void initWebViewSettings() {
        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(false);
        // Text zoom is pinned at 100 percent and zoom support is off, so neither the system
        // font-size setting nor pinch gestures change the page layout.
        webSetting.setTextZoom(100);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setDefaultTextEncodingName("utf-8");
        webSetting.setDomStorageEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // setMixedContentMode exists only from API 21 (LOLLIPOP), so the guard keeps older devices
        // off the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * Takes webView out of parent and destroys it on the UI thread. Returns null, for
     * mWebView = destroyWebView(...).
     */
    public static FunWebView destroyWebView(final ViewGroup parent, final FunWebView webView) {
        // Null in, null out: no task is posted.
        if (webView == null) return null;
        // The teardown is handed to ThreadUtil.runOnUI instead of being done inline, so callers
        // must not rely on the view being destroyed when this method returns.
        ThreadUtil.runOnUI(() -> {
            try {
                if (parent != null) {
                    parent.removeView(webView);
                }
                // Loading and timers stop first; destroy() comes last, the view is unusable after it.
                webView.stopLoading();
                webView.onPause();
                webView.clearHistory();
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {
                FunLog.w("[FunWebView|destroyWebView] destroy webview failed", e);
            }
        });
        return null;
    }
}
