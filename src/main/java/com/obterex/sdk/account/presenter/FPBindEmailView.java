/*
 * Shows a dimmed, cancelable dialog that hosts a BindEmailView and turns its events into
 * FPAccountAPI email-binding calls. The hosted view reports a code request and a "next" tap, each
 * with a type that picks the branch: a plain code send and bind, a session code and a check of the
 * current binding, or a plain code send and a switch to the typed address. A successful code send
 * starts a 60-second countdown that updates the hosted view each second. A successful check closes
 * this dialog and opens a fresh one with page type 3, so the switch takes two dialogs in a row.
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
import com.obterex.sdk.account.view.user_center.BindEmailView;

public class FPBindEmailView extends FunViewGroup<FPBindEmailView> {
    private static final String PAGE_ID = "fp-bind-email-dialog";
    private BindEmailView bindEmailView;
    /**
     * Holds the most recent countdown; startCountDownTimer assigns a new timer after every
     * successful code send.
     */
    private CountDownTimer countDownTimer;

    public FPBindEmailView(Context context, int pageType) {
        super(context);
        super.setAxureSize(1332, 750);
        // The fp-user-center group id is shared with FPLoadingView and FPBindRoleView, and the
        // FunViewManager calls in those files that use that id target this dialog too.
        setGroupAndViewId("fp-user-center", PAGE_ID);
        setCancelable(true);
        initView(pageType);
    }

    /**
     * Construction and display are handed to ThreadUtil.runOnUI, and the dialog is built on the
     * activity that FunSdk reports.
     */
    public static void showView(final int pageType) {
        ThreadUtil.runOnUI(() -> {
            FPBindEmailView view = new FPBindEmailView(FunSdk.getActivity(), pageType);
            FunViewManager.showView(view);
        });
    }

    private void initView(final int pageType) {
        setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // -1 is MATCH_PARENT, so the dialog fills its container; #90000000 is black at alpha 0x90
        // (144 of 255, about 56 %), which dims whatever lies beneath.
        setBackgroundColor(Color.parseColor("#90000000"));

        final RelativeLayout groupLayout = new RelativeLayout(getContext());
        groupLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        addView(groupLayout);

        // -2 is WRAP_CONTENT, so with CENTER_IN_PARENT the BindEmailView keeps its own size and
        // sits in the middle of the full-screen overlay.
        RelativeLayout.LayoutParams lpBindEmail = new RelativeLayout.LayoutParams(-2, -2);
        lpBindEmail.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The current user's bind info under 102 goes to the hosted view, and every FPAccountAPI
        // call in this file passes the same 102.
        FPUser.BindInfo bindEmail = AccountManager.getInstance().getFpUser().getBindInfo(102);
        bindEmailView = new BindEmailView(getContext(), pageType, bindEmail);
        groupLayout.addView(bindEmailView, lpBindEmail);
        bindEmailView.setOnViewListener(new BindEmailView.OnViewListener() {
            @Override
            public void onGetCode(int type, final String email) {
                // An empty address is rejected here with a toast, before any request is sent or
                // the loading overlay is shown.
                if (email.isEmpty()) {
                    FPToast.show(FunResUtil.getString("fp_account_ui__input_empty_tips"), false);
                    return;
                }
                // Type 2 asks for a session code tied to the logged-in user's sessionKey with code
                // type 3; type 1 and any other value send code type 2 to the typed address.
                if (type == 1) {
                    sendCode(false, email, 2);
                } else if (type == 2) {
                    sendCode(true, email, 3);
                } else {
                    sendCode(false, email, 2);
                }
            }

            @Override
            public void onNext(int type, final String email, final String code) {
                // On empty input the hosted button animation is stopped here, because no request
                // is made and so no callback would stop it.
                if (email.isEmpty() || code.isEmpty()) {
                    FPToast.show(FunResUtil.getString("fp_account_ui__input_empty_tips"), false);
                    if (bindEmailView != null) {
                        bindEmailView.stopButtonAnimation();
                    }
                } else {
                    // Type 1 binds, type 2 checks the existing binding with only the code, and any
                    // other type switches to the typed address.
                    if (type == 1) {
                        bindAccount(code, email);
                    } else if (type == 2) {
                        switchBindChecked(code);
                    } else {
                        switchBindAccount(code, email);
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
     * @param codeType      验证码类型
     */
    private void sendCode(boolean isSessionCode, final String content, final int codeType) {
        // The loading overlay is shown before either request, and every result branch dismisses it
        // before handling success, captcha or error.
        FPLoadingView.showView();
        if (isSessionCode) {
            FPAccountAPI.sendCodeSession(102, codeType,
                    AccountManager.getInstance().getFpUser().sessionKey, result -> {
                        FPLoadingView.dismissView();
                        // 0 means the code was sent; 110011 opens SMCaptchaManager's captcha,
                        // whose callback repeats this same sendCode call with identical arguments,
                        // so the loading overlay appears again.
                        if (result.code == 0) {
                            startCountDownTimer();
                            FPToast.show(FunResUtil.getString("fp_account_ui__send_code_success"));
                        } else if (result.code == 110011) {
                            SMCaptchaManager.getInstance().showSmCaptcha(getContext(), FPBindEmailView.this, getSizeAdapter(), () -> sendCode(true, content, codeType));
                        } else {
                            FPToast.show(result.msg, false);
                        }
                    });
        } else {
            // The empty string fills the slot that FPBindPhoneView uses for csc; codeType comes
            // from onGetCode.
            FPAccountAPI.sendCode(
                    102,
                    content,
                    "",
                    codeType,
                    result -> {
                        FPLoadingView.dismissView();
                        if (result.code == 0) {
                            startCountDownTimer();
                            FPToast.show(FunResUtil.getString("fp_account_ui__send_code_success"));
                        } else if (result.code == 110011) {
                            SMCaptchaManager.getInstance().showSmCaptcha(getContext(), FPBindEmailView.this, getSizeAdapter(), () -> sendCode(false, content, codeType));
                        } else {
                            FPToast.show(result.msg, false);
                        }
                    });
        }
    }

    /**
     * 绑定邮箱
     *
     * @param code  验证码
     * @param email 当前要绑定的邮箱
     */
    private void bindAccount(final String code, final String email) {
        // No loading overlay is used for binding. On success the returned FPUser goes to
        // AccountManager.bindActionSuccess with false, the dialog closes and then the toast shows;
        // on failure the server message is shown and the button animation is reset.
        FPAccountAPI.bind(AccountManager.getInstance().getFpUser().sessionKey,
                102, email, "", code, result -> {
                    if (result.code == 0) {
                        AccountManager.getInstance().bindActionSuccess((FPUser) result.data, false);
                        closeCurrentView();

                        FPToast.show(FunResUtil.getString("fp_account_ui__bind_success"));
                    } else {
                        FPToast.show(result.msg, false);
                        if (bindEmailView != null) {
                            bindEmailView.stopButtonAnimation();
                        }
                    }
                });
    }

    /**
     * 切换绑定邮箱
     *
     * @param code  验证码
     * @param email 当前要绑定的邮箱
     */
    private void switchBindAccount(final String code, final String email) {
        // Works like bindAccount but calls switchBind, and bindActionSuccess receives true where
        // bindAccount passes false.
        FPAccountAPI.switchBind(AccountManager.getInstance().getFpUser().sessionKey,
                102, email, "", code, result -> {
                    if (result.code == 0) {
                        AccountManager.getInstance().bindActionSuccess((FPUser) result.data, true);
                        closeCurrentView();

                        FPToast.show(FunResUtil.getString("fp_account_ui__bind_success"));
                    } else {
                        FPToast.show(result.msg, false);
                        if (bindEmailView != null) {
                            bindEmailView.stopButtonAnimation();
                        }
                    }
                });
    }

    /**
     * 校验原绑定邮箱
     *
     * @param code 验证码
     */
    private void switchBindChecked(final String code) {
        // Only the code and sessionKey are sent, with no address; on success this dialog is
        // replaced by a new FPBindEmailView opened with page type 3.
        FPAccountAPI.switchBindChecked(AccountManager.getInstance().getFpUser().sessionKey,
                102, code, result -> {
                    if (result.code == 0) {
                        closeCurrentView();
                        FPBindEmailView.showView(3);
                    } else {
                        FPToast.show(result.msg, false);
                        if (bindEmailView != null) {
                            bindEmailView.stopButtonAnimation();
                        }
                    }
                });
    }

    /**
     * 开始倒计时
     */
    private void startCountDownTimer() {
        // Runs 60 000 ms in 1 000 ms steps; onTick uses integer division, so 59 400 ms left shows
        // as 59 followed by the localized second unit.
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                long second = millisUntilFinished / 1000;
                if (bindEmailView != null) {
                    bindEmailView.refreshCountDownText(second + FunResUtil.getString(
                            "fp_account_ui__unit_second"));
                }
            }

            public void onFinish() {
                // On finish the timer cancels itself and the hosted view leaves its countdown
                // state.
                countDownTimer.cancel();
                if (bindEmailView != null) {
                    bindEmailView.stopCountDown();
                }
            }
        }.start();
        // The hosted view enters its countdown state right after the timer is started.
        if (bindEmailView != null) {
            bindEmailView.startCountDown();
        }
    }
}
