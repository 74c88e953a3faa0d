/*
 * Receives WeChat SDK results in an activity. Both the launching intent and any later intent are
 * passed to the shared helper's wxAPI, which calls back onReq or onResp on this object. Each
 * response is reported to the helper, after which the activity closes.
 */
package com.lorlabex.rob.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorlabex.sdk.Social.KGWechatHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String LOG_TAG = WXEntryActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "WXEntryActivity onCreate");
        KGWechatHelper.getInstance().wxAPI.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(LOG_TAG, "WXEntryActivity onNewIntent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // started the activity.
        setIntent(intent);
        KGWechatHelper.getInstance().wxAPI.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.i(LOG_TAG, "WXEntryActivity onReq BaseReq" + req.toString());
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(LOG_TAG, "WXEntryActivity onResp BaseReq: " + resp.toString());
        // Every response, payment ones included, first goes to the auth callback; a payment
        // response also reaches the purchase callback.
        KGWechatHelper.getInstance().onWechatAuthFinish(resp);
        // 5: pay response type
        if(resp.getType() == 5){
            KGWechatHelper.getInstance().onWechatPurchaseFinish(resp);
        }
        // Finishing after any response, success or not, returns control to the screen that started
        // the WeChat request.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, "WXEntryActivity onActivityResult");
    }
}
