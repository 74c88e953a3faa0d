/*
 * Runs a Twitter OAuth 1.0 sign-in in a web view that loads openUrl and checks each navigation
 * against helper.callback_url. A callback carrying oauth_token and oauth_verifier swaps the web
 * view for a loading mask and sends a signed GET to helper.access_token_url. Its form-encoded
 * reply is parsed, the tokens are stored on the helper, and the result is reported as JSON through
 * authSuccessCallback. Denial, the close button, back, a renderer crash or a failed request report
 * a failure instead, and resultReported lets only the first outcome through. While the keyboard
 * shows, the web view's bottom margin follows its height.
 */
package com.lorlabex.sharesdk.twitter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class KGTwitterView extends KGViewGroup implements KeyBoardListener.OnKeyBoardChangeListener  {

    /**
     * Replaced on detach by whatever KGTools.destroyWebView returns, which is why the keyboard
     * callbacks check it for null.
     */
    private KGWebView webView;
    /**
     * Shared with the caller. It supplies the consumer key, secrets and URLs used for signing. Its
     * oauth_token and oauth_token_secret are read for the request and overwritten with the access
     * token on success.
     */
    private KGTwitterHelper helper;
    private final KeyBoardListener keyBoardListener;
    // One sign-in gets one result, even when back is pressed while the token request still runs.
    private final AtomicBoolean resultReported = new AtomicBoolean(false);

    @SuppressWarnings("ConstantConditions")
    public KGTwitterView(Activity activity, String openUrl, KGTwitterHelper helper) {

        super(activity);

        this.mActivity = activity;
        this.helper = helper;

        setBackgroundColor(UIUtil.getColor(activity, "kg_tools__transparent_180"));

        webView = new KGWebView(activity);
        RelativeLayout.LayoutParams params_web = new RelativeLayout.LayoutParams(-1, -1);
        addView(webView, params_web);

        KGLoading2 kg_loading = new KGLoading2(activity);
        RelativeLayout.LayoutParams params_loading = new RelativeLayout.LayoutParams(-2, -2);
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

        iv_close.setImageResource(R.drawable.kg_sharesdk_twitter__close_pop);

        // Closes first, then reports code 1002; resultReported drops this if another result was
        // already sent.
        iv_close.setOnClickListener(v -> {
            closeCurrentWindow();
            authFailedCallback(1002, "user cancel");
        });

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Hides the spinner once progress reaches 99 or 100, without waiting for
                // onPageFinished, which also hides it.
                if (newProgress >= 99) {
                    if (kg_loading.getVisibility() == View.VISIBLE) {
                        kg_loading.setVisibility(View.GONE);
                    }
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.i("[sdk-log-shareSdk]", "[KGTwitterView|onPageFinished]==> url: ", url);
                if (kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.GONE);
                }

                // If automatic image loading is off, it is turned on once a page finishes, so
                // later pages load with their images.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                KGLog.i("[sdk-log-shareSdk]", "[KGTwitterView|shouldOverrideUrlLoading]==> url: ", url);
                // Callback URLs are consumed by overrideUrlLoading; any other URL falls back to
                // the default web view handling.
                if (overrideUrlLoading(view, url)) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @TargetApi(26)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w("[sdk-log-shareSdk]", "[KGTwitterView|onRenderProcessGone]");
                // Returning true reports the renderer crash as handled, so the app process is not
                // killed. The web view cannot be used after this, so the window closes and the
                // sign-in fails.
                closeCurrentWindow();
                authFailedCallback(1001, "auth failed");
                return true;
            }
        });

        webView.loadUrl(openUrl);

        keyBoardListener = new KeyBoardListener(activity);
        keyBoardListener.registerKeyBoardChangeListener(this);
    }

    /**
     * Kept so the mask and loading views can be built after the original child views are removed.
     */
    private Activity mActivity;

    @SuppressWarnings("ConstantConditions")
    private boolean overrideUrlLoading(WebView view, String url) {
        if (url.startsWith(helper.callback_url)) {
            // oauth_token must come right after '?' for this branch to run.
            if (url.contains("?oauth_token")) {
                Uri uri = Uri.parse(url);
                String oauth_token = uri.getQueryParameter("oauth_token");
                String oauth_verifier = uri.getQueryParameter("oauth_verifier");
                if (TextUtils.isEmpty(oauth_token) || TextUtils.isEmpty(oauth_verifier)) {
                    this.closeCurrentWindow();
                    authFailedCallback(1001, "auth failed");
                    return false;
                }

                // The web view leaves the layout and a full-size mask with a centred spinner takes
                // its place while the token request runs. The webView field still refers to it for
                // onDetached.
                this.removeAllViews();

                KGMaskView maskView = new KGMaskView(mActivity);
                addView(maskView, new RelativeLayout.LayoutParams(-1, -1));
                KGLoading2 loading = new KGLoading2(mActivity);
                RelativeLayout.LayoutParams params_loading = new RelativeLayout.LayoutParams(-2, -2);
                params_loading.addRule(RelativeLayout.CENTER_IN_PARENT);
                addView(loading, params_loading);

                // The nonce is the MD5 of a random UUID plus the current milliseconds, so each
                // request gets a fresh one. The timestamp is in whole seconds, e.g. 1234567890123
                // ms becomes "1234567890".
                String oauthNonce = KGTools.md5(UUID.randomUUID().toString() + System.currentTimeMillis());
                String oauthTimestamp = Long.toString(System.currentTimeMillis() / 1000);
                // OAuth 1.0 signing needs the parameters percent-encoded and sorted by name, which
                // is why they are appended in alphabetical order. A new parameter must go at its
                // sorted place here and also into the request body.
                String params = new StringBuilder(300)
                        .append(KGHttp.encode("oauth_consumer_key")).append('=').append(KGHttp.encode(helper.oauth_consumer_key)).append('&')
                        .append(KGHttp.encode("oauth_nonce")).append('=').append(KGHttp.encode(oauthNonce)).append('&')
                        .append(KGHttp.encode("oauth_signature_method")).append('=').append(KGHttp.encode(helper.oauth_signature_method)).append('&')
                        .append(KGHttp.encode("oauth_timestamp")).append('=').append(KGHttp.encode(oauthTimestamp)).append('&')
                        .append(KGHttp.encode("oauth_token")).append('=').append(KGHttp.encode(helper.oauth_token)).append('&')
                        .append(KGHttp.encode("oauth_verifier")).append('=').append(KGHttp.encode(oauth_verifier)).append('&')
                        .append(KGHttp.encode("oauth_version")).append('=').append(KGHttp.encode(helper.oauth_version))
                        .toString();
                // The base string is the method, the request URL and the parameter string, each
                // encoded and joined by '&'. The parameter string is therefore encoded a second
                // time as a whole.
                String baseStr = new StringBuilder(400)
                        .append(KGHttp.encode("GET")).append('&')
                        .append(KGHttp.encode(helper.access_token_url)).append('&')
                        .append(KGHttp.encode(params))
                        .toString();
                // The key is the consumer secret and the helper's current token secret joined by
                // '&', both used without encoding.
                String signatureKey = new StringBuilder(128)
                        .append(helper.oauth_consumer_secret)
                        .append('&')
                        .append(helper.oauth_token_secret)
                        .toString();
                String signature = helper.hmacSHA1(baseStr, signatureKey);
                // The body carries the same values as the signed string; if any of them differs,
                // the server's signature check cannot match. Only the signature is encoded here.
                KGRequestBody body = new KGRequestBody()
                        .add("oauth_consumer_key", helper.oauth_consumer_key)
                        .add("oauth_nonce", oauthNonce)
                        .add("oauth_signature", KGHttp.encode(signature))
                        .add("oauth_signature_method", helper.oauth_signature_method)
                        .add("oauth_timestamp", oauthTimestamp)
                        .add("oauth_token", helper.oauth_token)
                        .add("oauth_verifier", oauth_verifier)
                        .add("oauth_version", helper.oauth_version);
                // Sent as GET to match the "GET" in the base string.
                new KGRequest()
                        .url(helper.access_token_url)
                        .body(body)
                        .get()
                        .callback(new Callback() {
                            @Override
                            public void onError(KGResponse error) {
                                KGLog.w("[sdk-log-shareSdk]", "[KGTwitterView|onError]==> " + error);
                                // The window closes before reporting, and the server's error
                                // message becomes the failure message with code 1001.
                                closeCurrentWindow();
                                authFailedCallback(1001, error.message());
                            }

                            @Override
                            public void onResponse(KGResponse response) {
                                KGLog.i("[sdk-log-shareSdk]", "[KGTwitterView|onResponse]==> ", response);
                                // Closed before parsing, so the window goes away whatever the
                                // reply holds.
                                closeCurrentWindow();
                                String dataStr = response.string();
                                String key = null;
                                HashMap<String, String> map = new HashMap<>();
                                StringBuilder sb = new StringBuilder(64);
                                // Splits a form-encoded reply on '=' and '&': e.g.
                                // "oauth_token=t&oauth_token_secret=s&user_id=1&screen_name=n"
                                // gives four entries. The last pair has no trailing '&', so it is
                                // stored after the loop. No percent-decoding is done. A value
                                // containing '=' replaces the pending key, and an empty reply
                                // stores "" under a null key, which HashMap allows.
                                for (int i = 0; i < dataStr.length(); i++) {
                                    char c = dataStr.charAt(i);
                                    if (c == '=') {
                                        key = sb.toString();
                                        sb.setLength(0);
                                    } else if (c == '&') {
                                        map.put(key, sb.toString());
                                        sb.setLength(0);
                                    } else {
                                        sb.append(c);
                                    }
                                }
                                map.put(key, sb.toString());
                                JSONObject data = new JSONObject();
                                JsonUtil.put(data, "type", "auth");
                                JsonUtil.put(data, "platform", helper.getSocialType());
                                JSONObject social_info = new JSONObject();
                                JsonUtil.put(social_info, "user_id", map.get("user_id"));
                                JsonUtil.put(social_info, "screen_name", map.get("screen_name"));
                                JsonUtil.put(data, "social_info", social_info);
                                JSONObject social_verify_info = new JSONObject();
                                JsonUtil.put(social_verify_info, "oauth_token", map.get("oauth_token"));
                                // The access token and secret replace the helper's earlier token
                                // pair, so later reads of these fields see the access token.
                                helper.oauth_token = map.get("oauth_token");
                                JsonUtil.put(social_verify_info, "oauth_token_secret", map.get("oauth_token_secret"));
                                helper.oauth_token_secret = map.get("oauth_token_secret");
                                JsonUtil.put(data, "social_verify_info", social_verify_info);
                                // authSuccessCallback wraps data as code 0 with message "ok".
                                // The user and token fields hold the parsed values and may be
                                // null.
                                if (!resultReported.getAndSet(true)) helper.authSuccessCallback(data);
                            }
                        })
                        .start();
            } else if (url.contains("?denied")) {
                this.closeCurrentWindow();
                authFailedCallback(1002, "user cancel");
            }
            return true;
        } else {
            return false;
        }
    }

    /** Reports a failure unless this sign-in already has its result. */
    private void authFailedCallback(int code, String msg) {
        if (!resultReported.getAndSet(true)) helper.authFailedCallback(code, msg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Base handling runs first, then code 1002 is reported unless a result was already sent.
        authFailedCallback(1002, "user cancel");
    }

    @Override
    protected void onDetached() {
        // Releases the web view and the keyboard listener registered in the constructor. The
        // returned value replaces the field, so the keyboard callbacks check it for null.
        webView = KGTools.destroyWebView(this, webView);
        keyBoardListener.unRegisterKeyBoardChangeListener();
    }

    @Override
    public void keyBoardShow(int height) {
        if (webView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            // Lifts the web view's bottom edge above the keyboard: a 600 px keyboard gives a 600
            // px bottom margin, so the page area shrinks instead of being covered.
            params.bottomMargin = height;
            webView.setLayoutParams(params);
        }
    }

    @Override
    public void keyBoardHide(int height) {
        if (webView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            // Restores the full height when the keyboard hides.
            params.bottomMargin = 0;
            webView.setLayoutParams(params);
        }
    }
}
