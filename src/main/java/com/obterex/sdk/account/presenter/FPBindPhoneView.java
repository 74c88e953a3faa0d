/*
 * Hosts a BindPhoneView inside a dimmed, cancelable overlay and turns its events into FPAccountAPI
 * phone-binding calls, carrying csc alongside each number. Code requests and "next" taps arrive
 * with a type: type 1 sends a code to the number and binds it, type 2 sends a session code for the
 * logged-in user and checks the current binding, and any other type sends to the number and
 * switches the binding. A successful code send starts a 60-second countdown that rewrites the
 * hosted view's timer text once per second. A successful check closes this overlay and opens a new
 * one with page type 3.
 */
package com.obterex.sdk.account.presenter;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.SMCaptchaManager;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.account.view.user_center.BindPhoneView;

public class FPBindPhoneView extends FunViewGroup<FPBindPhoneView> {
    private static final String PAGE_ID = "fp-bind-phone-dialog";
    private BindPhoneView bindPhoneView;
    /**
     * Keeps the latest countdown; startCountDownTimer assigns a new one after every successful
     * code send.
     */
    private CountDownTimer countDownTimer;

    public FPBindPhoneView(Context context, int pageType) {
        super(context);
        super.setAxureSize(1332, 750);
        // The fp-user-center group id is shared with FPLoadingView and FPBindRoleView, and
        // FPBindRoleView's closeAllView calls use that id.
        setGroupAndViewId("fp-user-center", PAGE_ID);
        setCancelable(true);
        initView(pageType);
    }

    /**
     * Construction and display are handed to ThreadUtil.runOnUI, and the overlay is attached
     * through FunViewManager, built on the activity that FunSdk reports.
     */
    public static void showView(final int pageType) {
        ThreadUtil.runOnUI(() -> {
            FPBindPhoneView view = new FPBindPhoneView(FunSdk.getActivity(), pageType);
            FunViewManager.showView(view);
        });
    }

    private void initView(final int pageType) {
        setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // Full screen (-1 is MATCH_PARENT) and dimmed with black at alpha 0x90, about 56 %
        // opacity.
        setBackgroundColor(Color.parseColor("#90000000"));

        final RelativeLayout groupLayout = new RelativeLayout(getContext());
        groupLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        addView(groupLayout);

        RelativeLayout.LayoutParams lpBindPhone = new RelativeLayout.LayoutParams(-2, -2);
        lpBindPhone.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The current user's bind info under 101 is given to the hosted view, and every API call
        // in this file passes the same 101.
        FPUser.BindInfo bindPhone = AccountManager.getInstance().getFpUser().getBindInfo(101);
        bindPhoneView = new BindPhoneView(getContext(), pageType, bindPhone);
        groupLayout.addView(bindPhoneView, lpBindPhone);
        bindPhoneView.setOnViewListener(new BindPhoneView.OnViewListener() {
            @Override
            public void onGetCode(int type, String csc, final String phone) {
                // Only the number is checked for emptiness, and csc is forwarded as given; an
                // empty number stops here with a toast before any request is sent.
                if (phone.isEmpty()) {
                    FPToast.show(FunResUtil.getString("fp_account_ui__input_empty_tips"), false);
                    return;
                }
                if (type == 1) {
                    // Type 2 (the session branch) sends only 101, code type 3 and the sessionKey,
                    // so phone and csc are not part of that request, although the captcha retry
                    // lambda still carries them.
                    sendCode(false, phone, csc, 2);
                } else if (type == 2) {
                    sendCode(true, phone, csc, 3);
                } else {
                    sendCode(false, phone, csc, 2);
                }
            }

            @Override
            public void onNext(int type, String csc, final String phone, final String code) {
                // An empty number or code stops the hosted button animation here, since no request
                // is made and no callback would stop it.
                if (phone.isEmpty() || code.isEmpty()) {
                    FPToast.show(FunResUtil.getString("fp_account_ui__input_empty_tips"), false);
                    if (bindPhoneView != null) {
                        bindPhoneView.stopButtonAnimation();
                    }
                } else {
                    // csc travels with the number into bind and switch, but the type 2 check sends
                    // only the code.
                    if (type == 1) {
                        bindAccount(code, phone, csc);
                    } else if (type == 2) {
                        switchBindChecked(code);
                    } else {
                        switchBindAccount(code, phone, csc);
                    }
                }
            }

            @Override
            public void onToolbarClosed() {
                closeCurrentView();
            }
        });
    }

    /**
     * 获取验证码
     *
     * @param isSessionCode 是否是安全验证码
     * @param content       接收验证码内容
     * @param csc           国家码
     * @param codeType      验证码类型
     */
    private void sendCode(boolean isSessionCode, final String content, final String csc,
                          final int codeType) {
        // The loading overlay is shown before either request, and every result branch dismisses it
        // first.
        FPLoadingView.showView();
        if (isSessionCode) {
            FPAccountAPI.sendCodeSession(101, codeType,
                    AccountManager.getInstance().getFpUser().sessionKey, result -> {
                        FPLoadingView.dismissView();
                        // 0 means the code was sent; 110011 routes through SMCaptchaManager's
                        // captcha and then calls sendCode again with the same arguments, so a
                        // solved captcha retries the request behind a new loading overlay.
                        if (result.code == 0) {
                            startCountDownTimer();
                            FPToast.show(FunResUtil.getString("fp_account_ui__send_code_success"));
                        } else if (result.code == 110011) {
                            SMCaptchaManager.getInstance().showSmCaptcha(getContext(), FPBindPhoneView.this,
                                    getSizeAdapter(), () -> sendCode(true, content, csc, codeType));
                        } else {
                            FPToast.show(result.msg, false);
                        }
                    });
        } else {
            FPAccountAPI.sendCode(101, content, csc, codeType,
                    result -> {
                        FPLoadingView.dismissView();
                        if (result.code == 0) {
                            startCountDownTimer();
                            FPToast.show(FunResUtil.getString("fp_account_ui__send_code_success"));
                        } else if (result.code == 110011) {
                            SMCaptchaManager.getInstance().showSmCaptcha(getContext(), FPBindPhoneView.this,
                                    getSizeAdapter(), () -> sendCode(false, content, csc, codeType));
                        } else {
                            FPToast.show(result.msg, false);
                        }
                    });
        }
    }

    /**
     * 绑定手机号
     *
     * @param code  验证码
     * @param phone 当前要绑定的号码
     */
    private void bindAccount(final String code, final String phone, final String csc) {
        // On success the returned FPUser goes to AccountManager.bindActionSuccess with false, the
        // dialog closes and then the success toast shows. On failure the server message is shown
        // and the button animation is reset. No loading overlay is used here.
        FPAccountAPI.bind(AccountManager.getInstance().getFpUser().sessionKey,
                101, phone, csc, code, result -> {
                    if (result.code == 0) {
                        AccountManager.getInstance().bindActionSuccess((FPUser) result.data, false);
                        closeCurrentView();

                        FPToast.show(FunResUtil.getString("fp_account_ui__bind_success"));
                    } else {
                        FPToast.show(result.msg, false);
                        if (bindPhoneView != null) {
                            bindPhoneView.stopButtonAnimation();
                        }
                    }
                });
    }

    /**
     * 校验原绑定手机号
     *
     * @param code 验证码
     */
    private void switchBindChecked(final String code) {
        // Only the code and sessionKey are sent; on success this dialog is replaced by a new
        // FPBindPhoneView opened with page type 3.
        FPAccountAPI.switchBindChecked(AccountManager.getInstance().getFpUser().sessionKey,
                101, code, result -> {
                    if (result.code == 0) {
                        closeCurrentView();
                        FPBindPhoneView.showView(3);
                    } else {
                        FPToast.show(result.msg, false);
                        if (bindPhoneView != null) {
                            bindPhoneView.stopButtonAnimation();
                        }
                    }
                });
    }

    /**
     * 切换绑定手机号
     *
     * @param code  验证码
     * @param phone 当前要绑定的号码
     */
    private void switchBindAccount(final String code, final String phone, final String csc) {
        // Mirrors bindAccount through switchBind, except that bindActionSuccess receives true.
        FPAccountAPI.switchBind(AccountManager.getInstance().getFpUser().sessionKey,
                101, phone, csc, code, result -> {
                    if (result.code == 0) {
                        AccountManager.getInstance().bindActionSuccess((FPUser) result.data, true);
                        closeCurrentView();

                        FPToast.show(FunResUtil.getString("fp_account_ui__bind_success"));
                    } else {
                        FPToast.show(result.msg, false);
                        if (bindPhoneView != null) {
                            bindPhoneView.stopButtonAnimation();
                        }
                    }
                });
    }

    /**
     * 开始倒计时
     */
    private void startCountDownTimer() {
        // 60 000 ms in total, in 1 000 ms steps; onTick divides the remaining milliseconds by 1000
        // with integer division, so 1 800 ms left shows "1" plus the localized second unit.
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                long second = millisUntilFinished / 1000;
                if (bindPhoneView != null) {
                    bindPhoneView.refreshCountDownText(second + FunResUtil.getString(
                            "fp_account_ui__unit_second"));
                }
            }

            public void onFinish() {
                // On finish the timer cancels itself and the hosted view leaves its countdown
                // state.
                countDownTimer.cancel();
                if (bindPhoneView != null) {
                    bindPhoneView.stopCountDown();
                }
            }
        }.start();
        // The hosted view enters its countdown state as soon as the timer has been started.
        if (bindPhoneView != null) {
            bindPhoneView.startCountDown();
        }
    }
}
