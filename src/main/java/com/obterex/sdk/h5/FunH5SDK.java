/*
 * Holds one shared Context and uses it to build FunWebView instances, to load pages with safe-area
 * query parameters added, and to install a WebViewClient. That client forwards page events to the
 * caller's FunWebViewClient, serves app assets for URLs containing INJECTION_TOKEN, and handles
 * URLs whose path contains /fp_systemBrowser or /fp_commonProtocol before the caller sees them.
 * Call init (or rely on FunSdk.getActivity in create) before opening browsers or serving assets,
 * because both read mContext. Call setWebViewClient before loadUrl so the first navigation is
 * already routed through these handlers.
 */
package com.obterex.sdk.h5;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.widget.fun_view.FunWebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FunH5SDK {

    private static FunH5SDK instance;
    private Context mContext;
    private static final String TAG = "FunH5SDK";
    private static final String VERSION = "1.0.2";
    /**
     * Marker that splits an intercepted URL: everything after its first occurrence is treated as
     * an asset path.
     */
    private static final String INJECTION_TOKEN = "android_asset_font/";

    /**
     * The instance is created on the first call and the same object is returned afterwards, so
     * mContext is shared by every caller.
     */
    public static FunH5SDK getInstance() {
        if (instance == null) {
            instance = new FunH5SDK();
        }
        return instance;
    }

    public void init(Context context) {
        FunLog.d(TAG,"---init [FunH5SDK]  version :" + VERSION);
        mContext = context;
    }

    public FunWebView create() {
        // Falls back to the current FunSdk activity when init was never called; that context is
        // then kept for later asset reads and browser launches.
        if (mContext == null) {
            mContext = FunSdk.getActivity();
        }
        return new FunWebView(mContext);
    }

    public void loadUrl(FunWebView webView, String urlStr) {
        // Parameters are appended even when webView is null; the page is only loaded when a view
        // exists.
        String url = addCommonParams(urlStr);
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void setWebViewClient(FunWebView webView, FunWebViewClient webViewClient) {
        // A null client is only logged, so whatever client the view already had stays installed.
        if (webViewClient == null) {
            FunLog.e(TAG, "[FunH5SDK | loadUrl] error : webViewClient == null");
            return;
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webViewClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webViewClient.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                webViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Catches AbstractMethodError so that a client class with no body for this method
                // only prints the trace instead of breaking the callback.
                try {
                    webViewClient.onReceivedHttpError(view, request, errorResponse);
                } catch (AbstractMethodError e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                try {
                    webViewClient.onReceivedSslError(view, handler, error);
                } catch (AbstractMethodError e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The client's answer goes straight back to WebView, which uses it to decide
                // whether the app survives the lost renderer.
                return webViewClient.onRenderProcessGone(view, detail);
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                FunLog.d(TAG,"[setWebViewClient|shouldOverrideUrlLoading] url:" + url);
                // Order matters: the SDK protocol URLs are tried first, then the client, and only
                // then the default handling. A null Uri makes overrideUrlLoading parse the string
                // itself.
                if (overrideUrlLoading(webViewClient, null, url)) {
                    return true;
                }
                if (webViewClient.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!TextUtils.isEmpty(url) && url.contains(INJECTION_TOKEN)) {
                    try {
                        String assetUrl = url.substring(url.indexOf(INJECTION_TOKEN) + INJECTION_TOKEN.length());
                        InputStream assetsIS = view.getContext().getAssets().open(assetUrl);
                        return new WebResourceResponse("application/octet-stream", "UTF8", assetsIS);
                    } catch (Exception e) {
                        FunLog.w("[FPWebViewClient|shouldInterceptRequest]", e);
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Same asset lookup as the String overload, but it opens assets through mContext,
                // and only IOException is caught here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String url = request.getUrl().toString();
                    if (url.contains(INJECTION_TOKEN)) {
                        try {
                            String assetUrl = url.substring(url.indexOf(INJECTION_TOKEN)
                                    + INJECTION_TOKEN.length());
                            return new WebResourceResponse("application/octet-stream", "UTF8", mContext.getAssets().open(assetUrl));
                        } catch (IOException e) {
                            FunLog.e("KGNoticeView|shouldInterceptRequest Exception ==> ", "", e);
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                FunLog.d(TAG,"[setWebViewClient|shouldOverrideUrlLoading new] url:");
                Uri uri = null;
                // WebResourceRequest.getUrl is read only on API 21 and above; below that uri stays
                // null and the SDK protocol check is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    uri = request.getUrl();
                }
                if (uri != null && overrideUrlLoading(webViewClient, uri, uri.toString())) {
                    return true;
                }
                if (webViewClient.shouldOverrideUrlLoading(view, request)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

        });
    }

    private boolean overrideUrlLoading(FunWebViewClient webViewClient, Uri uri, String url) {
        FunLog.i(TAG, "[overrideUrlLoading]==> url: ", url);
        if (uri == null) {
            uri = Uri.parse(url);
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        if (path.contains("/fp_systemBrowser")) {
            String webUrl = uri.getQueryParameter("fp_url");
            openBrowser(webUrl);
            return true;
        } else if (path.contains("/fp_commonProtocol")) {
            // Names come from a Set and getQueryParameter returns the first value, so a repeated
            // parameter contributes only its first value.
            Set<String> keys = uri.getQueryParameterNames();
            String funcName = "";
            Map<String, String> params = new HashMap<>();
            for (String key : keys) {
                if (key.equals("fp_func")) {
                    funcName = uri.getQueryParameter(key);
                } else {
                    params.put(key, uri.getQueryParameter(key));
                }
            }
            webViewClient.onJavaScriptCall(funcName, params);
            return true;
        }
        return false;
    }

    private void openBrowser(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed because mContext may be an application context rather than an
            // Activity. Any failure, such as an unparsable URL or no app able to view it, is
            // printed and swallowed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private String addCommonParams(String url) {
        if (url.startsWith("http")) {
            if (url.contains("?")) {
                url = url + "&";
            } else {
                url = url + "?";
            }
            int mNavigationBarHeight = 0;
            url = url +
                    "topSafe=" +
                    (ScreenUtils.getMaxNotchWidth() + (int) (14 * ScreenUtils.calculateScale(new int[]{1280, 720}))) +
                    "&bottomSafe=" + mNavigationBarHeight;
        }
        return url;
    }

    /**
     * Callbacks the SDK forwards from its WebViewClient; only the SSL and HTTP error hooks have
     * empty defaults, so every other method must be implemented.
     */
    public interface FunWebViewClient {

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        default void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        }

        boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail);

        boolean shouldOverrideUrlLoading(WebView view, String url);

        boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request);

        default void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        }

        void onJavaScriptCall(String funcName, Map<String, String> params);
    }
}
