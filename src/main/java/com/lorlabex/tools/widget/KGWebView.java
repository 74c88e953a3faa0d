/*
 * A WebView configured at construction for JavaScript, DOM storage, file access, zoom and viewport
 * behaviour. It can call a named JavaScript function with one string argument. callJSApi builds
 * the call text, logs it together with the current URL, and runs it through evaluateJavascript on
 * API 19 and above, or through loadUrl on older versions. An exception from setOverScrollMode is
 * logged instead of propagating.
 */
package com.lorlabex.tools.widget;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.StrUtil;

public class KGWebView extends WebView {

    public static final String JS_BRIDGE_PEX = "http://bridge.example/message";

    public KGWebView(Context context) {
        super(context);
        this.setClickable(true);
        this.initWebViewSettings();
    }

    private void initWebViewSettings() {
        WebSettings webSetting = this.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setTextZoom(100);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setDisplayZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setDefaultTextEncodingName("utf-8");
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // setAllowUniversalAccessFromFileURLs exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= 16) {
            webSetting.setAllowUniversalAccessFromFileURLs(false);
        }
        // Mixed content modes exist only from Lollipop, API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    public void callJSApi(String apiName, String content) {
        // This is a capacity hint: the three lengths plus 64 for the fixed log prefix and syntax.
        // For example, a URL of 20, a name of 5 and content of 10 give 99. Escaping can exceed it,
        // in which case the builder simply grows.
        int bufferLength = StrUtil.length(this.getUrl()) + StrUtil.length(apiName) + StrUtil.length(content) + 64;
        StringBuilder sb = new StringBuilder(bufferLength)
                .append("[KGWebView|callJSApi]").append("==> url: ").append(this.getUrl())
                .append("\n").append("[Call_JS]").append(" --> ")
                ;
        // Marks where the script starts, so one builder produces both the full log line and, as
        // its tail, the script alone.
        final int    startIdx = sb.length();
        sb.append("javascript:").append(apiName).append('(');
        // Null or empty content produces a call with no argument, for example
        // javascript:apiName().
        if (!TextUtils.isEmpty(content)) {
            sb.append('\'');
            // escape the argument so it stays inside the single-quoted JS string
            for (int i = 0; i < content.length(); i++) {
                char c = content.charAt(i);
                // Each character is mapped on its own, so added backslashes are never escaped
                // again. Double quotes and all other characters pass through unchanged. For
                // example, it's becomes it\'s.
                switch (c) {
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '\'':
                        sb.append("\\'");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }
            sb.append('\'');
        }
        sb.append(')');
        final String jsStr = sb.substring(startIdx);
        KGLog.i("[sdk-log]", sb.toString());
        // The javascript: prefix is what loadUrl needs. Under evaluateJavascript it parses as a
        // statement label, so the same string works on both paths. The null callback discards the
        // result.
        if (Build.VERSION.SDK_INT >= 19) {
            this.evaluateJavascript(jsStr, null);
        } else {
            this.loadUrl(jsStr);
        }
    }

    @Override
    public void setOverScrollMode(int mode) {
        try {
            super.setOverScrollMode(mode);
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[KGWebView|setOverScrollMode]", e);
        }
    }

}
