/*
 * Code-entry page for a login by loginType and loginContent: it builds an InputCodeView and starts
 * a 60-second countdown as soon as it is created. A resend is allowed only after the countdown
 * ends. A submitted code is checked through FPAccountAPI.login. On success the login is recorded
 * in AccountManager with the given role, and pageType then decides the next step: a login-account
 * callback, role binding, or a switch-account callback. Login outcomes are reported through
 * FunBiUtils, except when the server returns the code that just closes the page. When the server
 * asks for a captcha, the login or resend is repeated after it is passed.
 */
package com.obterex.sdk.account.presenter;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunBiUtils;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.account.FPRole;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPResult;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.CallbackManager;
import com.obterex.sdk.account.impl.SMCaptchaManager;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.account.view.login.InputCodeView;

public class FPVerifyCodeView extends FunViewGroup<FPVerifyCodeView> {

    private static final String PAGE_ID = "fp-verify-code";
    private InputCodeView inputCodeView;
    private CountDownTimer countDownTimer;
    /**
     * Set only by the timer's onFinish and cleared on every restart; onTimeViewClick ignores taps
     * while it is false.
     */
    private boolean isCountDownFinish = false;
    /**
     * Only 1, 2 and 4 have a specific step after login; any other value records the login and
     * reports success.
     */
    private final int pageType;

    public FPVerifyCodeView(Context context, int pageType, FPRole role,
                            final int loginType, final String loginContent, final String areaCode,
                            final int codeType) {
        super(context);
        super.setAxureSize(1332, 750);
        setGroupAndViewId("fp-user-center", PAGE_ID);
        setCancelable(true);
        this.pageType = pageType;
        initView(role, loginType, loginContent, areaCode, codeType);
        // Started here, so a resend stays blocked for the first 60 s the page is shown.
        startCountDownTimer();
    }

    public static void showView(int pageType, FPRole role, int loginType, String loginContent,
                                String areaCode, int codeType) {
        // Unlike the other pages here, this one is shown without a slide-in animation.
        ThreadUtil.runOnUI(() -> FunViewManager.showView(new FPVerifyCodeView(FunSdk.getActivity(),
                pageType, role, loginType, loginContent, areaCode, codeType)));
    }

    private void initView(FPRole role, final int loginType, final String loginContent, final String areaCode, final int codeType) {
        LinearLayout groupLayout = new LinearLayout(getContext());
        groupLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        groupLayout.setOrientation(LinearLayout.HORIZONTAL);

        // An empty view fills the first half, so the input takes the second half of the width.
        View sloganView = new View(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        groupLayout.addView(sloganView, layoutParams);

        // Assigned before the timer starts, which lets onFinish use it without a null check.
        inputCodeView = new InputCodeView(getContext(), loginType, loginContent);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams2.weight = 1;
        groupLayout.addView(inputCodeView, layoutParams2);

        inputCodeView.setOnViewListener(new InputCodeView.OnViewListener() {
            @Override
            public void onNext(String code) {
                FPAccountAPI.login(loginType, loginContent, areaCode, code, new FPAccountAPI.ApiCallback<FPUser>() {
                    @Override
                    public void onResult(FPResult<FPUser> result) {
                        if (result.code == 0) {
                            AccountManager.getInstance().loginSuccess(role, result.data);
                            // Case 4 reports success and closes the whole group. Case 2 closes
                            // only this page and opens role binding, reporting the bind with
                            // role.nickName, so role must be non-null there. Case 1 reports a
                            // switch-account success and closes the group.
                            switch (pageType) {
                                case 4: {
                                    CallbackManager.getInstance().setLoginAccountSuccess();
                                    FunViewManager.closeAllView("fp-user-center");
                                }
                                break;
                                case 2: {
                                    FunViewManager.closeView("fp-user-center", PAGE_ID);
                                    FPBindRoleView.showView();
                                    // 101 is reported as "phone" and any other loginType as
                                    // "mail", the same mapping used for the other reports here.
                                    FunBiUtils.showBind(String.valueOf(result.data.fpUid), loginType == 101 ? "phone" : "mail", role.nickName);
                                }
                                break;
                                case 1: {
                                    CallbackManager.getInstance().setSwitchAccountSuccess();
                                    FunViewManager.closeAllView("fp-user-center");
                                }
                                break;
                            }
                            // Reported after the switch for every pageType, including values the
                            // switch does not handle.
                            FunBiUtils.clickLogin(String.valueOf(result.data.fpUid), loginType == 101 ? "phone" : "mail", pageType, "success", "");
                        } else if (result.code == 110011) {
                            // captcha required; retry once it is passed
                            SMCaptchaManager.getInstance().showSmCaptcha(getContext(),
                                    FPVerifyCodeView.this,
                                    getSizeAdapter(), () -> {
                                        onNext(code);
                                    });
                            // A captcha response is reported as a failure, so passing the captcha
                            // and then logging in yields a fail report followed by a success
                            // report.
                            FunBiUtils.clickLogin("", loginType == 101 ? "phone" : "mail", pageType, "fail", result.msg);
                        } else if (result.code == 110017) {
                            FPToast.show(result.msg, false);
                            // Closes only this page and sends no report.
                            FunViewManager.closeView("fp-user-center", PAGE_ID);
                        } else {
                            FPToast.show(result.msg, false);
                            FunBiUtils.clickLogin("", loginType == 101 ? "phone" : "mail", pageType, "fail", result.msg);
                        }
                    }
                });
            }

            @Override
            public void onTimeViewClick() {
                // Taps during the countdown do nothing. The loading view shown here is dismissed
                // in every branch of sendCode's callback.
                if (isCountDownFinish) {
                    FPLoadingView.showView();
                    sendCode(loginType, loginContent, areaCode, codeType);
                }
            }

            @Override
            public void onBack() {
                FunViewManager.closeView("fp-user-center", PAGE_ID);
            }

            @Override
            public void onToolbarClosed() {
                FunViewManager.closeAllView("fp-user-center");
            }
        });
        addView(groupLayout);
    }

    private void sendCode(final int loginType, final String loginContent, final String areaCode, final int codeType) {
        FPAccountAPI.sendCode(loginType, loginContent, areaCode, codeType, new FPAccountAPI.ApiCallback<String>() {
            @Override
            public void onResult(FPResult<String> result) {
                FPLoadingView.dismissView();
                if (result.code == 0) {
                    // A successful resend restarts the countdown, which clears isCountDownFinish
                    // again.
                    startCountDownTimer();
                    FPToast.show(FunResUtil.getString("fp_account_ui__send_code_success"));
                } else if (result.code == 110011) {
                    SMCaptchaManager.getInstance().showSmCaptcha(getContext(), FPVerifyCodeView.this,
                            getSizeAdapter(), () -> {
                                sendCode(loginType, loginContent, areaCode, codeType);
                            });
                } else {
                    FPToast.show(result.msg, false);
                }
            }
        });
    }

    private void startCountDownTimer() {
        // Cleared before the timer is created, so a resend is blocked from the moment a countdown
        // begins.
        isCountDownFinish = false;
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, e.g. 42,300 ms shows "42" followed by the unit string.
                long second = (millisUntilFinished / 1000);
                if (inputCodeView != null) {
                    inputCodeView.refreshCountDownText(second + FunResUtil.getString("fp_account_ui__unit_second"));
                }
            }

            @Override
            public void onFinish() {
                // Setting the flag before changing the text enables resending at the same moment
                // the "send again" label appears.
                isCountDownFinish = true;
                countDownTimer.cancel();
                inputCodeView.refreshCountDownText(FunResUtil.getString("fp_account_ui__send_code_again"));
            }
        };
        countDownTimer.start();
    }
}
