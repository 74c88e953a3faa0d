/*
 * Builds a slide captcha web view and shows it centred on a translucent overlay inside a
 * caller-supplied container. getView sets up the captcha options from the SDK's account info.
 * showSmCaptcha wraps the view in the overlay and wires its result callbacks. A passed captcha
 * token is checked with FPAccountAPI.verifySmCaptcha: when it succeeds, the caller's listener is
 * notified and the overlay is removed; otherwise an error message is shown and the captcha is
 * reloaded.
 */
package com.obterex.sdk.account.impl;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.utils.FPToast;
import com.ishumei.sdk.captcha.SmCaptchaWebView;

import java.util.HashMap;

public class SMCaptchaManager {
    private static final String TAG = "SMCaptchaManager";
    private static SMCaptchaManager instance;

    public static SMCaptchaManager getInstance() {
        if (instance == null) instance = new SMCaptchaManager();
        return instance;
    }

    /**
     * An initialization failure is only logged; the view is still returned, so callers always get
     * a view.
     */
    public SmCaptchaWebView getView(Context context, SmCaptchaWebView.ResultListener listener) {
        SmCaptchaWebView mCaptchaView = new SmCaptchaWebView(context);
        SmCaptchaWebView.SmOption option = new SmCaptchaWebView.SmOption();

        option.setOrganization(FPAccountSDK.getInstance().getFpInfo().SmVOrganization); // 组织标识
        option.setAppId(FPAccountSDK.getInstance().getFpInfo().SmVAppid); // 应用标识
        option.setMode("slide");//验证模式,可设置弹出方式,slide:滑动验证, popup: 点击弹出式
        option.setTipMessage(FunResUtil.getString("fp_account_ui__sm_verify_tips"));
        HashMap<String, Object> koption = new HashMap<String, Object>();
        // The captcha language is fixed to English, whatever language the SDK is using.
        koption.put("lang", "en");//配置语言
        option.setExtOption(koption);

        int code = mCaptchaView.initWithOption(option, listener);
        if (SmCaptchaWebView.SMCAPTCHA_SUCCESS != code) {
            Log.e(TAG, "init failed:" + code);
        }
        return mCaptchaView;
    }

    /**
     * Holds the view from the most recent showSmCaptcha call; the reload in the verification
     * callback uses this field, so a newer call redirects it to the newer view.
     */
    private SmCaptchaWebView captchaView;

    public void showSmCaptcha(Context context, ViewGroup viewGroup, FunSizeAdapter sizeAdapter, OnSmCaptchaListener listener) {
        final RelativeLayout containLayout = new RelativeLayout(context);
        // Black with alpha 0x90 (about 56% opaque), stretched over the whole container.
        containLayout.setBackgroundColor(Color.parseColor("#90000000"));
        containLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int width = sizeAdapter.realSize(500.0f);
        // Keeps a 2.9:2 width-to-height ratio; for example, a width of 500 px gives 500 / 2.9 × 2
        // ≈ 344.8, truncated to 344.
        int height = (int) ((float) width / 2.9f * 2);
        RelativeLayout.LayoutParams webviewLayoutParams = new RelativeLayout.LayoutParams(width, height);
        webviewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        try {
            viewGroup.removeView(containLayout);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        captchaView = getInstance().getView(context, new SmCaptchaWebView.ResultListener() {
            @Override
            public void onReady() {
                FunLog.d(TAG, "showSmCaptcha | onReady");
            }

            @Override
            public void onError(int i) {
                FunLog.d(TAG, "showSmCaptcha | onError: " + i);
                viewGroup.removeView(containLayout);
            }

            @Override
            public void onSuccess(CharSequence charSequence, boolean b) {
                FunLog.d(TAG, "showSmCaptcha | onSuccess charSequence:" + charSequence + "   isPass:" + b);
                // A result that did not pass leaves the overlay up without calling the server.
                if (b) {
                    FPAccountAPI.verifySmCaptcha(charSequence.toString(), result -> {
                        // Only code 0 counts as success; any other code shows the server message
                        // and reloads the captcha, so the user can try again inside the same
                        // overlay.
                        if (result.code == 0) {
                            if (listener != null) listener.onSuccess();
                            viewGroup.removeView(containLayout);
                        } else {
                            FPToast.show(result.msg, false);
                            if (captchaView != null) captchaView.reloadCaptcha();//刷新验证框图片信息
                        }
                    });
                }
            }
        });
        containLayout.addView(captchaView, webviewLayoutParams);
        viewGroup.addView(containLayout);
    }

    /**
     * Called only after the server accepts the captcha token; there is no failure callback.
     */
    public interface OnSmCaptchaListener {
        void onSuccess();
    }
}
