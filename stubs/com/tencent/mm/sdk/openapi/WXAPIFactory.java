// Stand-in for the legacy WeChat SDK's WXAPIFactory (libammsdk, not on Maven Central). A test or
// script sets up here what WeChat answers to a login; only then does WeChat count as installed.
// A login request then starts the app's <package>.wxapi.WXEntryActivity with the answer in the
// intent, as WeChat does, and handleIntent turns it back into a SendAuth.Resp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public final class WXAPIFactory {

    private static final String EXTRA_TYPE = "wx_type";
    private static final String EXTRA_ERR_CODE = "wx_err_code";
    private static final String EXTRA_CODE = "wx_code";
    private static final String EXTRA_STATE = "wx_state";

    private static boolean installed;
    private static String authCode;
    private static int errCode;

    private WXAPIFactory() {
    }

    /**
     * The next login succeeds with this auth code.
     */
    public static void setAuthCode(String code) {
        installed = true;
        authCode = code;
        errCode = BaseResp.ErrCode.ERR_OK;
    }

    /**
     * The next login ends with this error code, e.g. ERR_USER_CANCEL or ERR_AUTH_DENIED.
     */
    public static void setAuthError(int code) {
        installed = true;
        authCode = null;
        errCode = code;
    }

    /**
     * WeChat is not installed again.
     */
    public static void reset() {
        installed = false;
        authCode = null;
        errCode = BaseResp.ErrCode.ERR_OK;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // Returns only whether a login answer is set up and registers nothing; the WeChat
                // SDK's registerApp registers the app id with the installed WeChat.
                return installed;
            }

            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            /**
             * 0: the stand-in supports no payment.
             */
            @Override
            public int getWXAppSupportAPI() {
                return 0;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Any request but a login, a PayReq among them, gets false here and never reaches
                // WeChat, unlike the SDK, which hands it to the WeChat app.
                if (!installed || !(req instanceof SendAuth.Req)) {
                    return false;
                }
                Intent intent = new Intent()
                        .setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_TYPE, SendAuth.TYPE)
                        .putExtra(EXTRA_ERR_CODE, errCode)
                        .putExtra(EXTRA_CODE, authCode)
                        .putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != SendAuth.TYPE) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
