/*
 * Runs the first legs of a three-legged OAuth 1.0 sign-in with Twitter and then hands the user to
 * a web view. initWithConfig loads the consumer key, consumer secret and callback URL from the
 * passed JSON or from a bundled asset, and it must run before auth because every signature uses
 * those values. auth signs and sends a request-token call. On a confirmed reply it stores
 * oauth_token and oauth_token_secret on the single shared instance and calls requestAuthorize,
 * which signs the authorize URL and shows KGTwitterView. That view reads the stored keys, tokens
 * and handler through the protected fields to finish the access-token step.
 */
package com.lorlabex.sdk.Social.twitter;

import android.text.TextUtils;
import android.util.Base64;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class KGTwitterSDK {

    /**
     * These codes go in the errorCode field of the JSON passed to the handler, and KGTwitterView
     * uses them too.
     */
    public static final int ERR_TWITTER_AUTH_FAILED = 49001;
    public static final int ERR_TWITTER_USER_CANCEL = 49002;
    /**
     * The field is volatile so that the double-checked locking in getInstance hands other threads
     * a fully built instance.
     */
    private static volatile KGTwitterSDK _instance;
    static final String _TAG = KGTwitterSDK.class.getSimpleName();
    /**
     * These stay null until initWithConfig runs, and optString turns a missing key into an empty
     * string.
     */
    protected String oauth_consumer_key;
    protected String oauth_consumer_secret;
    protected String callback_url;
    protected final String oauth_signature_method = "HMAC-SHA1";
    protected final String oauth_version = "1.0";
    private static final String oauth_request_token_url = "https://api.twitter.com/oauth/request_token";
    private static final String authorize_url = "https://api.twitter.com/oauth/authorize";
    protected final String access_token_url = "https://api.twitter.com/oauth/access_token";

    /**
     * The auth response handler stores this request-token pair. requestAuthorize and the view's
     * access-token step sign with it, so each new auth call overwrites it.
     */
    protected String oauth_token;
    protected String oauth_token_secret;

    /**
     * This is the handler of the latest auth call; the SDK failure path and both the view's
     * success and failure paths report to it.
     */
    protected KGSDK.SocialAuthHandler mSocialAuthHandler;

    public static KGTwitterSDK getInstance() {
        if (_instance == null) {
            synchronized (KGTwitterSDK.class) {
                if (_instance == null) {
                    _instance = new KGTwitterSDK();
                }
            }
        }
        return _instance;
    }

    private KGTwitterSDK() {

    }

    /**
     * When the argument is null, the method reads KGTwitterConfig.json from the activity's assets.
     * Any read or parse error is logged and leaves the three fields unchanged.
     */
    public void initWithConfig(JSONObject jsonConfig) {
        if (jsonConfig == null) {
            try {
                StringBuilder stringBuilder = new StringBuilder();

                InputStream in = KGTools.getActivity().getAssets().open("KGTwitterConfig.json");
                BufferedReader bf = new BufferedReader(new InputStreamReader(in));
                String line;
                // Lines are joined without separators, which JSON parsing does not need.
                while ((line = bf.readLine()) != null) {
                    stringBuilder.append(line);
                }
                jsonConfig = new JSONObject(stringBuilder.toString());
            } catch (Throwable tr) {
                final String message = "[KGTwitterSDK] initWithConfig failed";
                KGLog.w(_TAG, message, tr);
                return;
            }
        }
        oauth_consumer_key = jsonConfig.optString("oauth_consumer_key");
        oauth_consumer_secret = jsonConfig.optString("oauth_consumer_secret");
        callback_url = jsonConfig.optString("callback_url");
    }

    public void auth(KGSDK.SocialAuthHandler socialAuthHandler) {
        this.mSocialAuthHandler = socialAuthHandler;

        // Each request gets a fresh nonce and a timestamp in seconds; for example, 12345678 ms
        // gives the timestamp "12345".
        final String oauth_nonce = KGTools.md5(UUID.randomUUID().toString() + System.currentTimeMillis());
        final String oauth_timestamp = Long.toString(System.currentTimeMillis() / 1000);

        // The signature base string needs percent-encoded parameters in sorted key order. These
        // keys are already alphabetical, so any new parameter must go in its sorted place.
        StringBuilder sbParams = new StringBuilder(256);
        sbParams.append(KGHttp.encode("oauth_consumer_key")).append('=').append(KGHttp.encode(oauth_consumer_key))
                .append('&').append(KGHttp.encode("oauth_nonce")).append('=').append(KGHttp.encode(oauth_nonce))
                .append('&').append(KGHttp.encode("oauth_signature_method")).append('=').append(KGHttp.encode(oauth_signature_method))
                .append('&').append(KGHttp.encode("oauth_timestamp")).append('=').append(KGHttp.encode(oauth_timestamp))
                .append('&').append(KGHttp.encode("oauth_version")).append('=').append(KGHttp.encode(oauth_version))
        ;
        final String params = sbParams.toString();

        StringBuilder sbSignature = new StringBuilder(256);
        // The base string is METHOD&encoded-URL&encoded-params, so the parameter string ends up
        // encoded twice.
        sbSignature.append(KGHttp.encode("GET")).append('&').append(KGHttp.encode(oauth_request_token_url)).append('&').append(KGHttp.encode(params));
        String signature = sbSignature.toString();

        // No token secret exists yet, so the signing key is the consumer secret plus a bare
        // ampersand; for example, "abc" becomes "abc&".
        signature = hmacSHA1(signature, oauth_consumer_secret + "&");

        KGRequestBody body = new KGRequestBody()
                .add("oauth_consumer_key", oauth_consumer_key)
                .add("oauth_nonce", oauth_nonce)
                .add("oauth_signature", KGHttp.encode(signature))
                .add("oauth_signature_method", oauth_signature_method)
                .add("oauth_timestamp", oauth_timestamp)
                .add("oauth_version", oauth_version);
        ;

        new KGRequest().url(oauth_request_token_url).get().body(body).callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                KGLog.i(_TAG, "[KGTwitterHelper|onResponse]==> ", response);
                final String str = response.string();
                // The reply must contain all three fields, the callback must be confirmed as
                // "true", and the token and secret must be non-empty. Any other reply falls
                // through to a failure whose message includes the raw reply text.
                if (str.contains("oauth_callback_confirmed=") && str.contains("oauth_token=") && str.contains("oauth_token_secret=")) {
                    String[] kvs = str.split("&");
                    String oauth_callback_confirmed = findParamValue(kvs, "oauth_callback_confirmed=");
                    if ("true".equals(oauth_callback_confirmed)) {
                        oauth_token = findParamValue(kvs, "oauth_token=");
                        oauth_token_secret = findParamValue(kvs, "oauth_token_secret=");
                        if (!TextUtils.isEmpty(oauth_token) && !TextUtils.isEmpty(oauth_token_secret)) {
                            requestAuthorize();
                            return;
                        }
                    }
                }
                authFailedCallback("auth failed" + str);
            }

            @Override
            public void onError(KGResponse response) {
                KGLog.w(_TAG, "[KGTwitterHelper|onError]==> request token failed: " + response);
                authFailedCallback(response.message());
            }
        }).backOnThread().start();
    }

    /**
     * Builds the error JSON with ERR_TWITTER_AUTH_FAILED and delivers it on the UI thread. It does
     * nothing when auth was given no handler.
     */
    private void authFailedCallback(final String errorMessage) {
        if (mSocialAuthHandler != null) {
            final JSONObject jsonData = new JSONObject();

            JsonUtil.put(jsonData, "errorCode", KGTwitterSDK.ERR_TWITTER_AUTH_FAILED);
            JsonUtil.put(jsonData, "errorMessage", "Twitter: " + errorMessage);

            ThreadUtil.runOnUI(new Runnable() {
                @Override
                public void run() {
                    mSocialAuthHandler.socialAuthFinish(jsonData.toString());
                }
            });
        }
    }

    /**
     * Returns the text after the first pair that starts with the prefix, or null if none does. The
     * prefix includes '=', so "oauth_token=" never matches "oauth_token_secret=...". Values come
     * back as received, without URL decoding.
     */
    private String findParamValue(String[] kvs, String prefix) {
        try {
            for (String kv : kvs) {
                if (kv.startsWith(prefix)) {
                    return kv.substring(prefix.length());
                }
            }

        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[KGTwitterSDK|findParamValue]==> prefix: " + prefix, e);
        }

        return null;
    }

    /**
     * Signs with the request token that auth just stored. The signing key now joins the consumer
     * secret and the token secret.
     */
    private void requestAuthorize() {
        final String oauth_nonce = KGTools.md5(UUID.randomUUID().toString() + System.currentTimeMillis());
        final String oauth_timestamp = Long.toString(System.currentTimeMillis() / 1000);

        StringBuilder sbParams = new StringBuilder(256);
        sbParams.append(KGHttp.encode("oauth_consumer_key")).append('=').append(KGHttp.encode(oauth_consumer_key))
                .append('&').append(KGHttp.encode("oauth_nonce")).append('=').append(KGHttp.encode(oauth_nonce))
                .append('&').append(KGHttp.encode("oauth_signature_method")).append('=').append(KGHttp.encode(oauth_signature_method))
                .append('&').append(KGHttp.encode("oauth_timestamp")).append('=').append(KGHttp.encode(oauth_timestamp))
                .append('&').append(KGHttp.encode("oauth_token")).append('=').append(KGHttp.encode(oauth_token))
                .append('&').append(KGHttp.encode("oauth_version")).append('=').append(KGHttp.encode(oauth_version))
        ;
        final String params = sbParams.toString();

        StringBuilder sbSignature = new StringBuilder(300);
        sbSignature.append(KGHttp.encode("GET")).append('&').append(KGHttp.encode(authorize_url)).append('&').append(KGHttp.encode(params));
        String signature = sbSignature.toString();

        StringBuilder sbSecret = new StringBuilder(128);
        sbSecret.append(oauth_consumer_secret).append('&').append(oauth_token_secret);
        String oauth_signature_secret = sbSecret.toString();

        signature = hmacSHA1(signature, oauth_signature_secret);

        // Query values are appended unencoded; only the signature is encoded, because Base64
        // output can contain '+', '/' and '='.
        StringBuilder sbAuthUrl = new StringBuilder(360);
        sbAuthUrl.append(authorize_url).append('?')
                .append("oauth_consumer_key").append('=').append(oauth_consumer_key)
                .append('&').append("oauth_nonce").append('=').append(oauth_nonce)
                .append('&').append("oauth_signature_method").append('=').append(oauth_signature_method)
                .append('&').append("oauth_timestamp").append('=').append(oauth_timestamp)
                .append('&').append("oauth_token").append('=').append(oauth_token)
                .append('&').append("oauth_version").append('=').append(oauth_version)
                .append('&').append("oauth_signature").append('=').append(KGHttp.encode(signature))
        ;

        final String authUrl = sbAuthUrl.toString();
        // View creation is posted to the UI thread because this method is reached from the
        // request-token response callback.
        KGTools.getActivity().runOnUiThread(() -> {
            KGTwitterView view = new KGTwitterView(KGTools.getActivity(), authUrl, KGTwitterSDK.this);
            KGTools.showKGView(view);
        });
    }

    /**
     * Computes HMAC-SHA1 over the platform default charset bytes and returns it as Base64 without
     * line breaks. On any exception it logs and returns the input value unchanged.
     */
    protected String hmacSHA1(String value, String keyString) {
        try {
            SecretKeySpec key = new SecretKeySpec(keyString.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(key);
            byte[] bytes = mac.doFinal(value.getBytes());
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        catch (Exception e) {
            KGLog.w(_TAG, "[KGTwitterSDK|hmacSHA1]==> get hmacSHA1 failed", e);
        }

        return value;
    }

}
