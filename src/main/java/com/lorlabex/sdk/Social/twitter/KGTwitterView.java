/*
 * Shows the authorize page in a full-size web view and finishes the OAuth 1.0 sign-in when the
 * page redirects to the configured callback URL. A redirect carrying oauth_token and
 * oauth_verifier triggers a signed access-token request, using the consumer keys and request-token
 * secret held by the KGTwitterSDK instance. The form-encoded reply becomes a JSON result with the
 * user id, screen name and a Base64 token. Denial, the close button, back press, renderer loss and
 * request errors report failures instead. The resultReported flag lets only the first outcome
 * reach the handler, and a keyboard listener lifts the web view while the keyboard shows.
 */
package com.lorlabex.sdk.Social.twitter;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KeyBoardListener;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class KGTwitterView extends KGViewGroup implements KeyBoardListener.OnKeyBoardChangeListener {

    private Activity mActivity;
    private KGTwitterSDK helper;
    private KGWebView webView;
    private final KeyBoardListener keyBoardListener;
    /**
     * The first report sets this flag, and getAndSet(true) makes success and every failure path
     * mutually exclusive; for example, a back press after success sends nothing.
     */
    private final AtomicBoolean resultReported = new AtomicBoolean(false);

    public KGTwitterView(Activity activity, String openUrl, KGTwitterSDK helper) {
        super(activity);
        mActivity = activity;
        this.helper = helper;

        setBackgroundColor(UIUtil.getColor(activity, "kg_tools__transparent_180"));

        webView = new KGWebView(activity);
        RelativeLayout.LayoutParams params_web = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(webView, params_web);

        final KGLoading2 kg_loading = new KGLoading2(activity);
        RelativeLayout.LayoutParams params_loading = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params_loading.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(kg_loading, params_loading);

        ImageView iv_close = new ImageView(activity);
        iv_close.setBackground(null);
        iv_close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int dp_30 = UIUtil.dp2px(activity, 30);
        int dp_5 = UIUtil.dp2px(activity, 5);
        iv_close.setPadding(dp_5, dp_5, dp_5, dp_5);
        RelativeLayout.LayoutParams params_close = new RelativeLayout.LayoutParams(dp_30, dp_30);
        params_close.setMargins(dp_5, dp_5, dp_5, dp_5);
        params_close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(iv_close, params_close);
        // The close icon is looked up by resource name at runtime, and getIdentifier yields 0 when
        // no such drawable exists.
        iv_close.setImageResource(activity.getResources().getIdentifier("kg_twitter_close_pop", "drawable", activity.getPackageName()));
        // Closing reports ERR_TWITTER_USER_CANCEL unless a result was already sent.
        iv_close.setOnClickListener(v -> {
            closeCurrentWindow();
            authFailedCallback(KGTwitterSDK.ERR_TWITTER_USER_CANCEL, "Twitter: user cancel");
        });

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(0);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Hides the spinner as soon as progress is nearly complete, without waiting for
                // onPageFinished.
                if (newProgress >= 99 && kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.i(KGTwitterSDK._TAG, "[KGTwitterView|onPageFinished]==> url: ", url);
                if (kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.GONE);
                }
                WebSettings webSettings = view.getSettings();
                // Makes sure images load from the first finished page on, whatever setting the web
                // view started with.
                if (!webSettings.getLoadsImagesAutomatically()) {
                    webSettings.setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                KGLog.i(KGTwitterSDK._TAG, "[KGTwitterView|shouldOverrideUrlLoading]==> url: ", url);
                // overrideUrlLoading returns true for handled callback URLs, so the web view does
                // not load them.
                if (overrideUrlLoading(view, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w(KGTwitterSDK._TAG, "[KGTwitterView|onRenderProcessGone]");
                // Returning true tells WebView the renderer loss is handled, so the app process is
                // not killed. The window closes and the sign-in fails.
                closeCurrentWindow();
                authFailedCallback(KGTwitterSDK.ERR_TWITTER_AUTH_FAILED, "Twitter: auth failed");
                return true;
            }

        });

        webView.loadUrl(openUrl);

        // The listener is registered last, and onDetached unregisters it.
        this.keyBoardListener = new KeyBoardListener(activity);
        this.keyBoardListener.registerKeyBoardChangeListener(this);
    }

    private boolean overrideUrlLoading(WebView view, String url) {
        if (url.startsWith(helper.callback_url)) {
            // Only "?oauth_token" directly after the path counts as approval and "?denied" as
            // cancel. Any other callback URL is consumed without a report.
            if (url.contains("?oauth_token")) {
                Uri uri = Uri.parse(url);
                String oauth_token = uri.getQueryParameter("oauth_token");
                String oauth_verifier = uri.getQueryParameter("oauth_verifier");

                if (TextUtils.isEmpty(oauth_token) || TextUtils.isEmpty(oauth_verifier)) {
                    closeCurrentWindow();
                    authFailedCallback(KGTwitterSDK.ERR_TWITTER_AUTH_FAILED, "Twitter: auth failed");
                    return false;
                }

                // The web view is replaced by a mask and a spinner while the access token is
                // fetched.
                removeAllViews();

                KGMaskView maskView = new KGMaskView(mActivity);
                addView(maskView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                final KGLoading2 loading = new KGLoading2(mActivity);
                RelativeLayout.LayoutParams params_loading = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params_loading.addRule(RelativeLayout.CENTER_IN_PARENT);
                addView(loading, params_loading);

                final String oauth_nonce = KGTools.md5(UUID.randomUUID().toString() + System.currentTimeMillis());
                final String oauth_timestamp = Long.toString(System.currentTimeMillis() / 1000);

                // Builds the same sorted-parameter base string as the earlier steps, now with
                // oauth_token and oauth_verifier placed before oauth_version.
                StringBuilder sbParams = new StringBuilder(300);
                sbParams.append(KGHttp.encode("oauth_consumer_key")).append('=').append(KGHttp.encode(helper.oauth_consumer_key))
                        .append('&').append(KGHttp.encode("oauth_nonce")).append('=').append(KGHttp.encode(oauth_nonce))
                        .append('&').append(KGHttp.encode("oauth_signature_method")).append('=').append(KGHttp.encode(helper.oauth_signature_method))
                        .append('&').append(KGHttp.encode("oauth_timestamp")).append('=').append(KGHttp.encode(oauth_timestamp))
                        .append('&').append(KGHttp.encode("oauth_token")).append('=').append(KGHttp.encode(helper.oauth_token))
                        .append('&').append(KGHttp.encode("oauth_verifier")).append('=').append(KGHttp.encode(oauth_verifier))
                        .append('&').append(KGHttp.encode("oauth_version")).append('=').append(KGHttp.encode(helper.oauth_version))
                ;
                final String params = sbParams.toString();

                StringBuilder sbSignature = new StringBuilder(400);
                sbSignature.append(KGHttp.encode("GET")).append('&')
                        .append(KGHttp.encode(helper.access_token_url)).append('&')
                        .append(KGHttp.encode(params));
                String signature = sbSignature.toString();

                StringBuilder sbSecret = new StringBuilder(128);
                // The signing key joins the consumer secret with the request-token secret that
                // auth stored.
                sbSecret.append(helper.oauth_consumer_secret).append('&').append(helper.oauth_token_secret);
                String oauth_signature_secret = sbSecret.toString();

                signature = helper.hmacSHA1(signature, oauth_signature_secret);

                KGRequestBody body = new KGRequestBody()
                        .add("oauth_consumer_key", helper.oauth_consumer_key)
                        .add("oauth_nonce", oauth_nonce)
                        .add("oauth_signature", KGHttp.encode(signature))
                        .add("oauth_signature_method", helper.oauth_signature_method)
                        .add("oauth_timestamp", oauth_timestamp)
                        .add("oauth_token", helper.oauth_token)
                        .add("oauth_verifier", oauth_verifier)
                        .add("oauth_version", helper.oauth_version);
                ;

                new KGRequest().url(helper.access_token_url).body(body).get().callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i(KGTwitterSDK._TAG, "[KGTwitterView|onResponse]==> ", response);

                        // The window closes before the reply is parsed, so the user never returns
                        // to the page.
                        closeCurrentWindow();

                        String dataStr = response.string();

                        String key = null;
                        Map<String, String> dataMap = new HashMap<>();
                        StringBuilder sb = new StringBuilder(64);

                        // Splits the form-encoded reply by hand: '=' ends a key, and '&' stores
                        // the pending value under the last key. For example,
                        // "oauth_token=a&user_id=7" gives {oauth_token=a, user_id=7}. Values are
                        // not URL-decoded, and a reply without '=' is stored whole under a null
                        // key.
                        for (int i = 0; i < dataStr.length(); i++) {
                            char chr = dataStr.charAt(i);

                            if (chr == '=') {
                                key = sb.toString();
                                sb.setLength(0);
                            }
                            else if (chr == '&') {
                                String value = sb.toString();
                                dataMap.put(key, value);
                                sb.setLength(0);
                            }
                            else {
                                sb.append(chr);
                            }
                        }

                        // The last pair has no trailing '&', so it is stored after the loop.
                        String value = sb.toString();
                        dataMap.put(key, value);

                        JSONObject jsonData = new JSONObject();
                        JsonUtil.put(jsonData, "errorCode", 0);
                        JsonUtil.put(jsonData, "errorMessage", "ok");
                        // Fields missing from the reply come back from the map as null.
                        JsonUtil.put(jsonData, "socialId", dataMap.get("user_id"));
                        JsonUtil.put(jsonData, "socialName", dataMap.get("screen_name"));

                        JSONObject jsonToken = new JSONObject();
                        JsonUtil.put(jsonToken, "oauth_token", dataMap.get("oauth_token"));
                        JsonUtil.put(jsonToken, "oauth_token_secret", dataMap.get("oauth_token_secret"));
                        // socialToken is Base64, without line breaks, of a JSON object holding the
                        // access token and secret as default charset bytes.
                        String token = Base64.encodeToString(jsonToken.toString().getBytes(), Base64.NO_WRAP);
                        JsonUtil.put(jsonData, "socialToken", token);

                        // Success goes through the same flag as the failures, so it is dropped if
                        // a failure was reported first.
                        if (!resultReported.getAndSet(true) && helper.mSocialAuthHandler != null) {
                            helper.mSocialAuthHandler.socialAuthFinish(jsonData.toString());
                        }
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w(KGTwitterSDK._TAG, "[KGTwitterView|onError]==> " + response);

                        closeCurrentWindow();
                        authFailedCallback(KGTwitterSDK.ERR_TWITTER_AUTH_FAILED, "Twitter: " + response.message());
                    }
                }).start();

            }
            else if (url.contains("?denied")) {
                closeCurrentWindow();
                authFailedCallback(KGTwitterSDK.ERR_TWITTER_USER_CANCEL, "Twitter: user cancel");
            }
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // The superclass handles the back press first, and then a cancel is reported unless a
        // result was already sent.
        super.onBackPressed();

        authFailedCallback(KGTwitterSDK.ERR_TWITTER_USER_CANCEL, "Twitter: user cancel");
    }

    /**
     * Calls the handler directly on the current thread, unlike the SDK's version, which posts to
     * the UI thread. The flag is set even when no handler exists.
     */
    private void authFailedCallback(int errorCode, String errorMessage) {
        if (!resultReported.getAndSet(true) && helper.mSocialAuthHandler != null) {
            JSONObject jsonData = new JSONObject();

            JsonUtil.put(jsonData, "errorCode", errorCode);
            JsonUtil.put(jsonData, "errorMessage", errorMessage);

            helper.mSocialAuthHandler.socialAuthFinish(jsonData.toString());
        }
    }

    @Override
    protected void onDetached() {
        // The value returned by destroyWebView is stored, and both keyboard methods check webView
        // for null before using it.
        this.webView = KGTools.destroyWebView(this, webView);

        this.keyBoardListener.unRegisterKeyBoardChangeListener();
    }

    @Override
    public void keyBoardShow(int height) {
        if (webView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            // A bottom margin equal to the keyboard height keeps the page above the keyboard.
            params.bottomMargin = height;
            webView.setLayoutParams(params);
        }
    }

    @Override
    public void keyBoardHide(int height) {
        if (webView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            params.bottomMargin = 0;
            webView.setLayoutParams(params);
        }
    }
}
