/*
 * Shares to Twitter in two ways. Plain shares go as an ACTION_SEND intent to the Twitter app.
 * Shares carrying a card uri go through OAuth 1.0a instead: requestToken gets a request token
 * signed with the consumer key and secret, and requestAuthorize signs the authorize URL and shows
 * it in KGTwitterView. sendCardUri posts a status with the card_uri, signed with the stored token
 * secret. The config fields, token fields and twitterOauthCallback are shared state.
 * initWithConfig must run before any signing, and sendCardUri reads the tokens that requestToken
 * stores.
 */
package com.lorlabex.sharesdk.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.lorlabex.sharesdk.BaseSocial;
import com.lorlabex.sharesdk.KGShareSDK;
import com.lorlabex.sharesdk.OnShareSDKCallback;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class KGTwitterHelper extends BaseSocial {

    private static final String TWITTER_TYPE = "twitter";

    /**
     * Receives the outcome of requestToken when a caller needs it directly; when none is set,
     * results go to the SDK-wide callback instead.
     */
    public interface TwitterOauthCallback {
        void OnSuccess(JSONObject result);

        void onFail(String msg);
    }


    /**
     * Fixed OAuth values that are signed and sent with every request.
     */
    final String oauth_signature_method = "HMAC-SHA1";
    final String oauth_version = "1.0";
    /**
     * Set by initWithConfig; the consumer secret is the first half of every signing key.
     */
    String oauth_consumer_key, oauth_consumer_secret;
    String callback_url;
    private String oauth_request_token_url = "https://api.twitter.com/oauth/request_token";


    /**
     * Filled from the request-token response and used to sign the authorize URL and sendCardUri;
     * they are package-visible, so other classes in this package can read or set them.
     */
    String oauth_token, oauth_token_secret;

    private String authorize_url = "https://api.twitter.com/oauth/authorize";

    String access_token_url = "https://api.twitter.com/oauth/access_token";

    public static final String SEND_TWITTER = "https://api.twitter.com/1.1/statuses/update.json";


    /**
     * Set by each requestToken call and read by authFailedCallback and authSuccessCallback; a
     * newer call replaces an older one, and auth sets it to null.
     */
    TwitterOauthCallback twitterOauthCallback;


    @Override
    public void initWithConfig(JSONObject config) {
        // optString never returns null, so a missing key becomes an empty string rather than a
        // later NullPointerException.
        oauth_consumer_key = config.optString("oauth_consumer_key");
        oauth_consumer_secret = config.optString("oauth_consumer_secret");
        callback_url = config.optString("callback_url");
    }

    @Override
    public void auth(Map<String, String> params) {
        // Passing null makes the result go to the SDK-wide KGShareSDK callback rather than to a
        // share flow.
        requestToken(null);
    }

    @Override
    public String getSocialType() {
        return TWITTER_TYPE;
    }

    private void requestToken(final TwitterOauthCallback twitterOauthCallback) {
        this.twitterOauthCallback = twitterOauthCallback;
        // A fresh nonce is made for each request as the md5 of a random UUID plus the current
        // millis; the timestamp is in whole seconds, so 1234567 ms gives "1234".
        String temp_oauth_nonce = KGTools.md5(UUID.randomUUID().toString() + System.currentTimeMillis());
        String temp_oauth_timestamp = Long.toString(System.currentTimeMillis() / 1000);

        //计算签名
        StringBuilder signatureSource = new StringBuilder(256);
        // Parameters are listed in name order because OAuth signs them sorted, and each name and
        // value is encoded before joining; there is no oauth_token yet, so none is included.
        signatureSource
                .append(KGHttp.encode("oauth_consumer_key"))
                .append('=')
                .append(KGHttp.encode(oauth_consumer_key))
                .append('&')
                .append(KGHttp.encode("oauth_nonce"))
                .append('=')
                .append(KGHttp.encode(temp_oauth_nonce))
                .append('&')
                .append(KGHttp.encode("oauth_signature_method"))
                .append('=')
                .append(KGHttp.encode(oauth_signature_method))
                .append('&')
                .append(KGHttp.encode("oauth_timestamp"))
                .append('=')
                .append(KGHttp.encode(temp_oauth_timestamp))
                .append('&')
                .append(KGHttp.encode("oauth_version"))
                .append('=')
                .append(KGHttp.encode(oauth_version));

        // The base string is METHOD&url&params with each part encoded again, so the params' own
        // '=' and '&' end up escaped.
        StringBuilder signatureBaseString = new StringBuilder(256);
        signatureBaseString
                .append(KGHttp.encode("GET"))
                .append('&')
                .append(KGHttp.encode(oauth_request_token_url))
                .append('&')
                .append(KGHttp.encode(signatureSource.toString()));

        // The signing key is consumerSecret + "&" + tokenSecret; no token secret exists at this
        // step, so the key ends in "&".
        String signatureTemp = hmacSHA1(signatureBaseString.toString(), oauth_consumer_secret + "&");
        // Sends the same values that were signed, plus the signature, so changing any of them
        // without signing again breaks the match.
        KGRequestBody requestBody = new KGRequestBody()
                .add("oauth_consumer_key", oauth_consumer_key)
                .add("oauth_nonce", temp_oauth_nonce)
                .add("oauth_signature", KGHttp.encode(signatureTemp))
                .add("oauth_signature_method", oauth_signature_method)
                .add("oauth_timestamp", temp_oauth_timestamp)
                .add("oauth_version", oauth_version);
        // The response handler below either continues to requestAuthorize or reports failure with
        // code 1001.
        new KGRequest()
                .url(oauth_request_token_url)
                .get()
                .body(requestBody)
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i("[sdk-log-shareSdk]", "[KGTwitterHelper|onResponse]==> ", response);
                        String res = response.string();
                        // The body is form-encoded, such as
                        // "oauth_token=a&oauth_token_secret=b&oauth_callback_confirmed=true". All
                        // three keys must appear, oauth_callback_confirmed must be "true" and both
                        // tokens must be non-empty. Otherwise the raw body is reported as a
                        // failure.
                        if (res.contains("oauth_callback_confirmed=") && res.contains("oauth_token=")
                                && res.contains("oauth_token_secret=")) {
                            String[] params = res.split("&");
                            String callback_confirmed = findParamValue(params, "oauth_callback_confirmed=");
                            if ("true".equals(callback_confirmed)) {
                                oauth_token = findParamValue(params, "oauth_token=");
                                oauth_token_secret = findParamValue(params, "oauth_token_secret=");
                                if (!TextUtils.isEmpty(oauth_token) && !TextUtils.isEmpty(oauth_token_secret)) {
                                    requestAuthorize();
                                    return;
                                }
                            }
                        }
                        authFailedCallback(1001, "auth failed" + res);
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("[sdk-log-shareSdk]", "[KGTwitterHelper|onError]==> request token failed: " + response);
                        authFailedCallback(1001, response.message());
                    }
                })
                .backOnThread()
                .start();
    }

    /**
     * Delivers a failure on the UI thread: to twitterOauthCallback when set, else to the SDK
     * callback as JSON with code and a "Twitter: "-prefixed message; with neither set, nothing is
     * delivered.
     */
    void authFailedCallback(int code, String msg) {
        OnShareSDKCallback callback = KGShareSDK.getInstance().getCallback();
        if (twitterOauthCallback != null) {
            ThreadUtil.runOnUI(() -> twitterOauthCallback.onFail(msg));
        } else if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            JsonUtil.put(jsonObject, "code", code);
            JsonUtil.put(jsonObject, "message", "Twitter: " + msg);
            ThreadUtil.runOnUI(() -> callback.onShareSDKCallback(jsonObject));
        }
    }

    /**
     * Same routing as authFailedCallback, but with code 0, message "ok" and the data object
     * attached.
     */
    void authSuccessCallback(JSONObject data) {
        OnShareSDKCallback callback = KGShareSDK.getInstance().getCallback();
        if (twitterOauthCallback != null) {
            ThreadUtil.runOnUI(() -> twitterOauthCallback.OnSuccess(data));
        } else if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            JsonUtil.put(jsonObject, "code", 0);
            JsonUtil.put(jsonObject, "message", "ok");
            JsonUtil.put(jsonObject, "data", data);
            ThreadUtil.runOnUI(() -> callback.onShareSDKCallback(jsonObject));
        }
    }

    /**
     * Returns the text after the first element that starts with prefix, or null if none does. The
     * '=' in the prefix keeps "oauth_token=" from matching "oauth_token_secret=x". Values come
     * back as sent, not decoded.
     */
    private String findParamValue(String[] params, String prefix) {
        try {
            for (String param : params) {
                if (param.startsWith(prefix)) {
                    return param.substring(prefix.length());
                }
            }
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[KGTwitterHelper|findParamValue]==> prefix: " + prefix, e);
        }
        return null;
    }

    /**
     * Signs a GET to the authorize URL with the request token, then opens that URL in
     * KGTwitterView, passing this helper to the view.
     */
    private void requestAuthorize() {
        String temp_oauth_nonce = KGTools.md5(UUID.randomUUID().toString() + System.currentTimeMillis());
        String temp_oauth_timestamp = Long.toString(System.currentTimeMillis() / 1000);

        //计算签名
        StringBuilder signatureSource = new StringBuilder(256);
        // Same name-ordered list as in requestToken, with oauth_token placed between
        // oauth_timestamp and oauth_version to keep the sort.
        signatureSource
                .append(KGHttp.encode("oauth_consumer_key"))
                .append('=')
                .append(KGHttp.encode(oauth_consumer_key))
                .append('&')
                .append(KGHttp.encode("oauth_nonce"))
                .append('=')
                .append(KGHttp.encode(temp_oauth_nonce))
                .append('&')
                .append(KGHttp.encode("oauth_signature_method"))
                .append('=')
                .append(KGHttp.encode(oauth_signature_method))
                .append('&')
                .append(KGHttp.encode("oauth_timestamp"))
                .append('=')
                .append(KGHttp.encode(temp_oauth_timestamp))
                .append('&')
                .append(KGHttp.encode("oauth_token"))
                .append('=')
                .append(KGHttp.encode(oauth_token))
                .append('&')
                .append(KGHttp.encode("oauth_version"))
                .append('=')
                .append(KGHttp.encode(oauth_version));

        StringBuilder signatureBaseString = new StringBuilder(300);
        signatureBaseString
                .append(KGHttp.encode("GET"))
                .append('&')
                .append(KGHttp.encode(authorize_url))
                .append('&')
                .append(KGHttp.encode(signatureSource.toString()));

        // The key now adds the token secret taken from the request-token response.
        StringBuilder signatureKey = new StringBuilder(128);
        signatureKey
                .append(oauth_consumer_secret)
                .append('&')
                .append(oauth_token_secret);
        String signatureTemp = hmacSHA1(signatureBaseString.toString(), signatureKey.toString());

        // The query carries the signed values plus the signature; the signature is percent-encoded
        // because Base64 output can hold '+', '/' and '='.
        StringBuilder url = new StringBuilder(360);
        url.append(authorize_url)
                .append('?')
                .append("oauth_consumer_key")
                .append('=')
                .append(oauth_consumer_key)
                .append('&')
                .append("oauth_nonce")
                .append('=')
                .append(temp_oauth_nonce)
                .append('&')
                .append("oauth_signature_method")
                .append('=')
                .append(oauth_signature_method)
                .append('&')
                .append("oauth_timestamp")
                .append('=')
                .append(temp_oauth_timestamp)
                .append('&')
                .append("oauth_token")
                .append('=')
                .append(oauth_token)
                .append('&')
                .append("oauth_version")
                .append('=')
                .append(oauth_version)
                .append('&')
                .append("oauth_signature")
                .append('=')
                .append(KGHttp.encode(signatureTemp));

        // runOnUiThread keeps view creation on the UI thread whatever thread the HTTP callback
        // that calls this method runs on.
        KGTools.getActivity().runOnUiThread(() -> {
            KGTwitterView twitterView = new KGTwitterView(KGTools.getActivity(), url.toString(), KGTwitterHelper.this);
            KGTools.showKGView(twitterView);
        });
    }


    /**
     * Computes HMAC-SHA1 of the base string under the key and returns it as Base64 with NO_WRAP,
     * so no line break ends up in a query or header.
     */
    String hmacSHA1(String signatureBaseString, String signatureKey) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(signatureKey.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            return Base64.encodeToString(mac.doFinal(signatureBaseString.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            KGLog.w("[sdk-log-shareSdk]", "[KGTwitterHelper|hmacSHA1]==> get hmacSHA1 failed", e);
        }
        return signatureBaseString;
    }

    @Override
    public void share(Map<String, Object> params, ShareCallback shareCallback) {
        Activity activity = KGTools.getActivity();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        String img_path = params.get("share_image") == null ? null : String.valueOf(params.get("share_image"));
        String card_uri = params.get("card_uri") == null ? null : String.valueOf(params.get("card_uri"));
        String content = params.get("share_content") == null ? null : String.valueOf(params.get("share_content"));
        // a card uri is posted through the API instead of the Twitter app
        if (!TextUtils.isEmpty(card_uri)) {
            sendMessageToTwitter(content, img_path, card_uri, shareCallback);
            return;
        }

        // Text is chosen unless share_priority is "image" and a path is given; content and url are
        // joined with one space, so "Hi" and "u" give "Hi u".
        if (!"image".equals(params.get("share_priority")) || TextUtils.isEmpty(img_path)) {
            String url = params.get("share_url") == null ? null : String.valueOf(params.get("share_url"));
            StringBuilder shareMsg = new StringBuilder();
            if (!TextUtils.isEmpty(content)) {
                shareMsg.append(content).append(' ');
            }

            if (!TextUtils.isEmpty(url)) {
                shareMsg.append(url);
            }
            intent.putExtra(Intent.EXTRA_TEXT, shareMsg.toString());

            String title = params.get("share_title") == null ? null : String.valueOf(params.get("share_title"));
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
        } else {
            File srcFile = new File(img_path);
            Uri uri = FileUtil.getUriForFile(activity, srcFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // The wildcard type is set after both branches so that one type covers either text or a
        // stream.
        intent.setType("*/*");
        // Restricting to the Twitter app makes resolveActivity return null when it is not
        // installed, which leads to result 0 and the toast.
        intent.setPackage("com.twitter.android");

        try {
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                shareCallback.onResult(getSocialType(), 1);
                if (isMIUI()) {
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(Intent.createChooser(intent, "share to"));
                }
            } else {
                shareCallback.onResult(getSocialType(), 0);
                Toast.makeText(activity, "twitter not installed", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            KGLog.w("[sdk-log-shareSdk]", "[KGSystemShareHelper|share]==> start activity failed", e);
            shareCallback.onResult(getSocialType(), 0);
        }
    }

    /**
     * Passing a callback to requestToken brings the token result back here instead of to the SDK
     * callback. On success KGTwitterShareView is shown, and its success or cancel becomes result 1
     * or 0.
     */
    private void sendMessageToTwitter(String message, String img_path, String card_uri, ShareCallback shareCallback) {
        requestToken(new TwitterOauthCallback() {
            @Override
            public void OnSuccess(JSONObject result) {
                KGTools.showKGView(new KGTwitterShareView(KGTwitterHelper.this, message, img_path, card_uri, new KGTwitterShareView.TwitterSharePreCallback() {
                    @Override
                    public void onSuccess() {
                        shareCallback.onResult(TWITTER_TYPE, 1);
                    }

                    @Override
                    public void onCancel() {
                        shareCallback.onResult(TWITTER_TYPE, 0);
                    }
                }));
            }

            @Override
            public void onFail(String msg) {
                // A failed token request ends the share with 0 and shows no view.
                shareCallback.onResult(TWITTER_TYPE, 0);
            }
        });
    }

    /**
     * Posts a status with a card_uri to SEND_TWITTER, signed with the consumer secret and the
     * current oauth_token_secret; the caller's Callback receives the response.
     */
    public void sendCardUri(String message, String card_uri, Callback callback) {
        String temp_oauth_nonce = KGTools.md5(UUID.randomUUID().toString() + System.currentTimeMillis());
        String temp_oauth_timestamp = Long.toString(System.currentTimeMillis() / 1000);

        //计算签名
        StringBuilder signatureSource = new StringBuilder(256);
        // OAuth signs form body parameters too, so card_uri and status are joined here with the
        // oauth_ values, all in name order.
        signatureSource
                .append(KGHttp.encode("card_uri"))
                .append('=')
                .append(oauthEncode(card_uri))
                .append('&')
                .append(KGHttp.encode("oauth_consumer_key"))
                .append('=')
                .append(KGHttp.encode(oauth_consumer_key))
                .append('&')
                .append(KGHttp.encode("oauth_nonce"))
                .append('=')
                .append(KGHttp.encode(temp_oauth_nonce))
                .append('&')
                .append(KGHttp.encode("oauth_signature_method"))
                .append('=')
                .append(KGHttp.encode(oauth_signature_method))
                .append('&')
                .append(KGHttp.encode("oauth_timestamp"))
                .append('=')
                .append(KGHttp.encode(temp_oauth_timestamp))
                .append('&')
                .append(KGHttp.encode("oauth_token"))
                .append('=')
                .append(KGHttp.encode(oauth_token))
                .append('&')
                .append(KGHttp.encode("oauth_version"))
                .append('=')
                .append(KGHttp.encode(oauth_version))
                .append('&')
                .append(KGHttp.encode("status"))
                .append('=')
                .append(oauthEncode(message));

        StringBuilder signatureBaseString = new StringBuilder(256);
        // Unlike the earlier steps, the method is POST and the parameter string is encoded with
        // oauthEncode.
        signatureBaseString
                .append(KGHttp.encode("POST"))
                .append('&')
                .append(KGHttp.encode(SEND_TWITTER))
                .append('&')
                .append(oauthEncode(signatureSource.toString()));

        KGLog.d("[sdk-log-shareSdk]", "sendCardUri\t" + signatureBaseString);


        String signatureTemp = hmacSHA1(signatureBaseString.toString(), oauth_consumer_secret + "&" + oauth_token_secret);
        // Only card_uri and status go in the body; the oauth_ values travel in the Authorization
        // header that getOauth builds.
        KGRequestBody requestBody = new KGRequestBody()
                .add("card_uri", card_uri)
                .add("status", message);

        new KGRequest()
                .url(SEND_TWITTER)
                .addHeader("Authorization", getOauth(temp_oauth_nonce, signatureTemp, temp_oauth_timestamp))
                .post()
                .body(requestBody)
                .callback(callback)
                .start();
    }

    /**
     * OAuth 1.0a signs values, and then the parameter string, percent-encoded as RFC 3986 says: a
     * space is %20 (a form's '+' would sign another text than the one sent), '*' is encoded and
     * '~' is not.
     */
    private static String oauthEncode(String value) {
        return KGHttp.encode(value).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * Builds the header as OAuth name="value" pairs joined by ", ", such as OAuth
     * oauth_consumer_key="k", oauth_nonce="n"; the signature is percent-encoded because Base64 can
     * contain '+', '/' and '='.
     */
    private String getOauth(String oauth_nonce, String oauth_signature, String oauth_timestamp) {
        StringBuilder oauthSb = new StringBuilder();
        oauthSb
                .append("OAuth ")
                .append("oauth_consumer_key")
                .append('=')
                .append('"')
                .append(KGHttp.encode(oauth_consumer_key))
                .append('"');
        oauthSb
                .append(',')
                .append(' ')
                .append("oauth_nonce")
                .append('=')
                .append('"')
                .append(KGHttp.encode(oauth_nonce))
                .append('"');
        oauthSb
                .append(',')
                .append(' ')
                .append("oauth_signature")
                .append('=')
                .append('"')
                .append(KGHttp.encode(oauth_signature))
                .append('"');
        oauthSb
                .append(',')
                .append(' ')
                .append("oauth_signature_method")
                .append('=')
                .append('"')
                .append(oauth_signature_method)
                .append('"');
        oauthSb
                .append(',')
                .append(' ')
                .append("oauth_timestamp")
                .append('=')
                .append('"')
                .append(KGHttp.encode(oauth_timestamp))
                .append('"');
        oauthSb
                .append(',')
                .append(' ')
                .append("oauth_token")
                .append('=')
                .append('"')
                .append(KGHttp.encode(oauth_token))
                .append('"');
        oauthSb
                .append(',')
                .append(' ')
                .append("oauth_version")
                .append('=')
                .append('"')
                .append(oauth_version)
                .append('"');

        return oauthSb.toString();
    }

    /**
     * Same MIUI check as in KGBaseShare, repeated here because this class extends BaseSocial
     * rather than KGBaseShare.
     */
    boolean isMIUI() {
        try {
            Class.forName("miui.os.MiuiInit");
            return true;
        } catch (Exception e) {
            KGLog.i("[sdk-log-shareSdk]", "[KGSystemShareHelper|isMIUI]==> not miui");
        }
        return false;
    }
}
