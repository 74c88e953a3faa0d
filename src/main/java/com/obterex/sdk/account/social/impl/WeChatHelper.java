/*
 * Runs WeChat OAuth login for the SDK's social-login interface. init reads appId and appSecret
 * from the config, creates and registers the IWXAPI, and registers it again whenever the WeChat
 * refresh broadcast arrives; it must run before auth, which calls api directly. auth stores the
 * listener and sends a SendAuth request tagged with state "fp_sdk". The WeChat reply comes in
 * through handleIntent, which passes it to onResp. On success, onResp trades the code for a token
 * and then fetches user info on a worker thread, reporting each outcome to the stored listener.
 */
package com.obterex.sdk.account.social.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.obterex.sdk.plugin.social.AuthResultListener;
import com.obterex.sdk.plugin.social.ISocialLogin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatHelper implements ISocialLogin {

    private String appId;
    private String appSecret;
    protected IWXAPI api;

    private AuthResultListener mAuthListener;

    private static WeChatHelper helper;

    /**
     * Creates the one shared instance on first use. It is synchronized so that two first calls at
     * the same time cannot build two helpers, each with its own api and listener.
     */
    public static synchronized WeChatHelper getInstance() {
        if (helper == null) {
            helper = new WeChatHelper();
        }
        return helper;
    }

    @Override
    public int loginType() {
        return 11;
    }

    @Override
    public void init(JSONObject config) {
        // init wechat sdk
        appId = FunJson.optString(config, "appId");
        appSecret = FunJson.optString(config, "appSecret");
        api = WXAPIFactory.createWXAPI(FunSdk.getActivity(), appId, true);
        api.registerApp(appId);

        IntentFilter filter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                api.registerApp(appId);
            }
        };
        // From Android 13 (TIRAMISU) on, registerReceiver needs an exported flag.
        // RECEIVER_EXPORTED lets the broadcast sent by the WeChat app reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            FunSdk.getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            FunSdk.getActivity().registerReceiver(broadcastReceiver, filter);
        }
    }

    @Override
    public void auth(AuthResultListener authResultListener) {
        // onResp and the network thread report to this stored field, not to the argument, so a
        // second auth call redirects all later results to the newer listener.
        this.mAuthListener = authResultListener;

        if (!api.isWXAppInstalled()) {
            Toast.makeText(FunSdk.getActivity(), "请安装微信客户端", Toast.LENGTH_LONG).show();
            authResultListener.onResult(false, "请安装微信客户端", null);
            return;
        }

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // onResp checks this state value. A reply with any other state, or with a null code, is
        // only logged and the listener is never called.
        req.state = "fp_sdk";
        api.sendReq(req);
    }


    public void onActivityResult(int requestCode, int responseCode, Intent data) {

    }


    @Override
    public void logout() {

    }

    public void handleIntent(Intent data, IWXAPIEventHandler handler) {
        // Does nothing when init has not run or no intent was given.
        if (api != null && data != null) {
            api.handleIntent(data, handler);
        }
    }

    public String buildTransaction() {
        return UUID.randomUUID().toString();
    }

    protected WeChatHelper() {

    }

    public void onReq(BaseReq baseReq) {
        switch (baseReq.getType()) {
            default:
                break;
        }
    }

    public void onResp(BaseResp resp) {
        // Only ERR_OK responses are cast to SendAuth.Resp. Cancel yields a retry message, and any
        // other errCode reaches the listener with the code appended, so errCode -4 gives a message
        // ending in ":-4".
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            //登录回调
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            String code = authResp.code;
            String state = authResp.state;
            String url = authResp.url;
            String lang = authResp.lang;
            String country = authResp.country;
            if ("fp_sdk".equals(state) && code != null) {
                requestWechatTokenWithCode(resp);
            } else {
                FunLog.w("WeChatHelper is not fp_sdk", "state == " + state + " code == " + code + " url == " + url + " lang == " + lang + " country == " + country);
            }
            return;
        }

        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {//用户取消
            mAuthListener.onResult(false, "用户取消微信登录，请重试", null);
            return;
        }

        mAuthListener.onResult(false, "微信登录失败:" + resp.errCode, null);
    }


    private void requestWechatTokenWithCode(BaseResp resp) {
        //拼凑获取token的url
        SendAuth.Resp response = (SendAuth.Resp) resp;
        String code = response.code;
        // Joins appId, appSecret and the one-time code into the token request without URL-encoding
        // them.
        final String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                + appId
                + "&secret=" + appSecret
                + "&code=" + code
                + "&grant_type=authorization_code";
        // Network calls run on a new thread because Android rejects them on the main thread. As a
        // result, the listener is called on this worker thread, not the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //通过网络读取微信返回的数据
                    JSONObject json = getHttp(new URL(url));
                    // getHttp has already reported the failure to the listener
                    if (json == null) {
                        return;
                    }
                    // optString returns "" for missing keys, so a reply without a token or openid
                    // still leads to a user-info request with empty values.
                    String access_token = json.optString("access_token");
                    String openId = json.optString("openid");

                    JSONObject data = new JSONObject();
                    String unionid = json.optString("unionid");
                    data.put("unionid", unionid);

                    String userInfoUrl = "https://api.weixin.qq.com/sns/userinfo?openid=" + openId + "&access_token=" + access_token;

                    JSONObject userInfo = getHttp(new URL(userInfoUrl));
                    if (userInfo == null) {
                        return;
                    }
                    // The success payload is the user-info JSON plus access_token and a nested
                    // "data" object that holds only unionid.
                    userInfo.put("access_token", access_token);
                    userInfo.put("data", data);
                    mAuthListener.onResult(true, "", userInfo);
                } catch (MalformedURLException | JSONException e) {
                    mAuthListener.onResult(false, "请求失败,请检查网络", null);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //读取微信服务器返回的json数据
    private JSONObject getHttp(URL url) throws JSONException {
        // Reads the whole body and joins the lines with no separators, then parses the result as
        // one JSON object. Any exception, such as an HTTP error raised by getInputStream or a body
        // that is not JSON, reports failure to the listener and returns null.
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            InputStream is = connection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String result = "";
            String line = null;
            while ((line = br.readLine()) != null) {
                result += line;
            }
            return new JSONObject(result);
        } catch (Exception e) {
            this.mAuthListener.onResult(false, "请求失败,请检查网络", null);
            e.printStackTrace();
        }
        return null;
    }
}
