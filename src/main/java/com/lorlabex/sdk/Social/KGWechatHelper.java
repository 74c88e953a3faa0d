/*
 * Handles WeChat login and WeChat payment. Login runs as a chain: wechatLogin sends an
 * authorization request, and onWechatAuthFinish receives the reply. The auth code is then
 * exchanged for an access token over HTTP, and the user's profile is fetched with that token. The
 * result goes to the stored handler as JSON with an errorCode. The app id, secret, API object,
 * auth fields and handler are shared state across these steps. pay builds a payment request from
 * server-supplied JSON and sends it through the same API object.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGResponse;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class KGWechatHelper implements IActivityCallback {
    private static KGWechatHelper instance = null;
    private final static String LOG_TAG = KGWechatHelper.class.getSimpleName();
    /**
     * Sent with every auth request and compared with the state in the reply. A reply carrying any
     * other state is ignored.
     */
    public static String Wechat_Request_State = "kg_wechat_sdk";

    private String wechatAppID = null;
    private String wechatAppSecret = null;
    /**
     * Stays null until wechatHelperInit succeeds; login and pay both call into it.
     */
    public IWXAPI wxAPI = null;
    /**
     * Overwritten by each login: authCode when a code arrives, and authToken and authOpenId after
     * the token exchange.
     */
    private String authCode = null;
    private String authToken = null;
    private String authOpenId = null;

    private boolean isWechatHelperInit = false;

    private KGSDK.SocialAuthHandler socialAuthHandler = null;

    public static KGWechatHelper getInstance() {
        if (instance == null) {
            instance = new KGWechatHelper();
        }
        return instance;
    }

    /**
     * Reads the app id and secret from the SDK config. The API is created and registered only when
     * both are non-null. Otherwise the flag stays false, and the next call, including the one at
     * the start of wechatLogin, tries again.
     */
    public void wechatHelperInit(Activity activity) {
        if (isWechatHelperInit) return;
        try {
            KGSDK.getInstance().setActivityCallback(this);

            if(KGSDK.getInstance().getConfig() != null) {
                wechatAppID = KGSDK.getInstance().getConfig().getWechatAppId();
                wechatAppSecret = KGSDK.getInstance().getConfig().getWechatAppSecret();
            }

            KGLogger.i(LOG_TAG, "[KGWechatHelper] wechatAppID = " + wechatAppID
                    + " wechatAppSecret set = " + (wechatAppSecret != null));
            if(wechatAppID != null && wechatAppSecret != null) {
                wxAPI = WXAPIFactory.createWXAPI(KGSDK.getInstance().getContext(), wechatAppID);
                wxAPI.registerApp(wechatAppID);

                isWechatHelperInit = true;
            } else {
                Log.e(LOG_TAG, "[KGWechatHelper] wechatHelperInit: WechatSDK not been init !");
            }
        } catch (Throwable e) {
            KGLog.e(LOG_TAG, "[KGWechatHelper|wechatHelperInit] wechat init failed", e);
        }
    }

    /**
     * Initializes on demand, so callers need not call wechatHelperInit first. If init still fails,
     * it returns without calling the handler.
     */
    public void wechatLogin(KGSDK.SocialAuthHandler handler) {
        wechatHelperInit(KGTools.getActivity());
        if (!isWechatHelperInit) {
            Log.e(LOG_TAG, "[KGWechatHelper] wechatLogin: WechatSDK not been init !");
            return;
        }

        // Stored before the installed check so the 45001 error below reaches this handler.
        socialAuthHandler = handler;

        if (!wxAPI.isWXAppInstalled()) {
            Toast.makeText(KGSDK.getInstance().getContext(),
                    "请安装微信客户端", Toast.LENGTH_LONG).show();
            socialAuthCallback(45001, "wechat connect error");
        } else {
            SendAuth.Req req = new SendAuth.Req();
            // Asks for user-info scope, which the userinfo request later depends on, and tags the
            // request with the state checked in onWechatAuthFinish.
            req.scope = "snsapi_userinfo";
            req.state = Wechat_Request_State;
            wxAPI.sendReq(req);
        }
    }

    /**
     * Maps the reply: denied gives 45001, cancelled gives 45003, and OK continues to the token
     * exchange. Any other code, or an OK reply with a mismatched state or null code, reports
     * nothing to the handler. On OK the reply must be a SendAuth.Resp, or the cast throws.
     */
    public void onWechatAuthFinish(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                socialAuthCallback(45001, "wechat connect error");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                socialAuthCallback(45003, "wechat user cancel");
                break;
            case BaseResp.ErrCode.ERR_OK:
                String code = ((SendAuth.Resp)resp).code;
                String state = ((SendAuth.Resp)resp).state;
                String url = ((SendAuth.Resp)resp).url;
                String lang = ((SendAuth.Resp)resp).lang;
                String country = ((SendAuth.Resp)resp).country;
                KGLogger.i("WXEntryActivity", "WXEntryActivity onResp code = "
                        + code + " state = " + state + " url = "
                        + url + " lang = " + lang + " country = " + country);
                if (Wechat_Request_State.equals(state) && code != null) {
                    //授权成功
                    onReceivedWechatAuthCode(code);
                }
                break;
        }
    }

    /**
     * Keeps the code and starts the token exchange; a null code stops here.
     */
    public void onReceivedWechatAuthCode(String code) {
        KGLogger.i(LOG_TAG, "setWechatAuthCode code = " + code);
        authCode = code;
        if (authCode != null) {
            requestWechatTokenWithCode(authCode);
        }
    }

    /**
     * Exchanges the auth code for a token with a GET to the WeChat OAuth endpoint, passing app id,
     * secret, code and grant type as query parameters. The parsed reply goes to getWechatUserInfo,
     * and a request error reports 45002.
     */
    public void requestWechatTokenWithCode(String code) {
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                + wechatAppID + "&secret=" + wechatAppSecret
                + "&code=" + code + "&grant_type=authorization_code";

        KGLogger.i(LOG_TAG, "requestWechatTokenWithCode appid = " + wechatAppID);
        new KGRequest().get().url(url).callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                KGLogger.i(LOG_TAG, "requestWechatTokenWithCode response = " + response);
                getWechatUserInfo(response.toJSONObject());
            }

            @Override
            public void onError(KGResponse error) {
                socialAuthCallback(45002, "wechat get user info error");
            }
        }).start();
    }

    /**
     * getString throws when access_token or openid is missing, for example when the exchange
     * returned an error object. The outer catch turns that into 45002.
     */
    public void getWechatUserInfo(JSONObject jsonObject) {
        try {
            authToken = jsonObject.getString("access_token");
            authOpenId = jsonObject.getString("openid");

            String url = "https://api.weixin.qq.com/sns/userinfo?openid=" +
                    authOpenId + "&access_token=" + authToken;

            KGLogger.i(LOG_TAG, "getWechatUserInfo openid = " + authOpenId);
            new KGRequest().get().url(url).callback(new Callback() {
                @Override
                public void onResponse(KGResponse response) {
                    try {
                        String responseString = response.string();
                        KGLogger.i(LOG_TAG, "getWechatUserInfo response = " + responseString);
                        JSONObject responseJobj = new JSONObject(responseString);
                        // getString throws on a missing openid or nickname, so such a reply ends
                        // in the 45002 catch below.
                        String openId =  responseJobj.getString("openid");
                        String nickname = responseJobj.getString("nickname");

                        JSONObject wechatAuthResultJObj = new JSONObject();
                        wechatAuthResultJObj.put("errorCode", 0);
                        if (openId != null) {
                            wechatAuthResultJObj.put("socialId", openId);
                        }
                        if (nickname != null) {
                            wechatAuthResultJObj.put("socialName", nickname);
                        }
                        if (authToken != null) {
                            wechatAuthResultJObj.put("socialToken", authToken);
                        }

                        // Success JSON carries errorCode 0, socialId as the openid, socialName as
                        // the nickname and socialToken as the access token.
                        socialAuthHandler.socialAuthFinish(wechatAuthResultJObj.toString());
                    } catch (Exception e) {
                        socialAuthCallback(45002, "wechat get user info error");
                    }

                }

                @Override
                public void onError(KGResponse error) {
                    socialAuthCallback(45002, "wechat get user info error");
                }
            }).start();
        } catch (Exception e) {
            socialAuthCallback(45002, "wechat get user info error");
        }
    }

    /**
     * Builds the error JSON with errorCode and errorMessage. It is silently dropped when no
     * handler has been set.
     */
    private void socialAuthCallback(int errorCode, String errorMessage) {
        try {
            JSONObject authResultJObj = new JSONObject();
            authResultJObj.put("errorCode", errorCode);
            authResultJObj.put("errorMessage", errorMessage);

            if (socialAuthHandler != null) {
                socialAuthHandler.socialAuthFinish(authResultJObj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently when payment is unsupported. Otherwise it copies the seven fields named in
     * receiptDetailJson into a PayReq and puts jsonUserData in extData. Any missing field throws,
     * so the error is only logged and no request is sent.
     */
    public void pay(String receiptDetailJson, String jsonUserData) {
        if (!IsPaymentSupported()) {
            return;
        }
        try {

            JSONObject json = new JSONObject(receiptDetailJson);
            PayReq request = new PayReq();

            Date date = new Date();
            String timeStamp = date.getTime()/1000+"";

            Log.d(LOG_TAG, "TimeStamp:" + timeStamp.toString());

            request.appId = json.getString("appid");
            request.partnerId   = json.getString("partnerid");
            request.prepayId = json.getString("prepayid");
            request.nonceStr = json.getString("noncestr");
            request.timeStamp = json.getString("timestamp");
            request.packageValue = json.getString("package");
            request.sign = json.getString("sign");
            request.extData = jsonUserData;

            wxAPI.sendReq(request);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Payment needs WeChat installed and a reported API level of at least the fixed value
     * 570425345. If WeChat is absent, the user also gets a toast.
     */
    public boolean IsPaymentSupported() {
        // 判断是否安装微信支付（判断当前的连接方式是否可以进行支付）
        // 检查当前微信的版本，当支付版本是否兼容
        if (!wxAPI.isWXAppInstalled()) {
            Toast.makeText(KGSDK.getInstance().getContext(),
                    "请安装微信客户端", Toast.LENGTH_LONG).show();
            return false;
        }
        boolean isPaySupported = wxAPI.getWXAppSupportAPI() >= 570425345;
        if (!isPaySupported) {
            Log.d(LOG_TAG, "api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT returned false");
            return false;
        }
        return true;
    }

    public void onWechatPurchaseFinish(BaseResp resp) {
        // The response must be a PayResp, or the cast throws.
        PayResp payResp = (PayResp) resp;

        // Collects the payment result as strings. errCode is turned into text, and a null
        // transaction is stored as "invalid".
        Map<String, String> wechatResult = new HashMap<>();
        wechatResult.put("errCode", "" + payResp.errCode);
        wechatResult.put("errStr", payResp.errStr);
        wechatResult.put("prepayId", payResp.prepayId);
        wechatResult.put("transaction", payResp.transaction != null ? payResp.transaction : "invalid");
    }

    /**
     * All lifecycle callbacks here are empty; login and payment replies arrive through
     * onWechatAuthFinish and onWechatPurchaseFinish instead.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onBackPressed() {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onCreate() {}

    @Override
    public void onStart() {}

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    @Override
    public void onNewIntent(Intent intent) {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onRestart() {}
}
