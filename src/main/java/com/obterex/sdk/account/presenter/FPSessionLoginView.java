/*
 * Shows a full-screen login page for an account whose id is already known, with background and
 * slogan art on one half and a SessionLoginView on the other. The view's listener requests a code
 * or submits one through FPAccountAPI using fpUID. A successful login is recorded in
 * AccountManager, then either opens the user center or marks account verification as passed,
 * depending on the type given, and the page closes. After a code is sent, a 60-second
 * CountDownTimer drives the countdown text. The timer and API callbacks read the sessionLoginView
 * field, so after switchToLogin replaces the view they update the new one.
 */
package com.obterex.sdk.account.presenter;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.account.FPAccountAreaEnum;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPLoginInfo;
import com.obterex.sdk.account.bean.FPResult;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.CallbackManager;
import com.obterex.sdk.account.impl.SMCaptchaManager;
import com.obterex.sdk.account.utils.AnimationUtils;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.account.view.login.SessionLoginView;
import com.obterex.sdk.account.view.widget.SloganView;
import com.obterex.sdk.img_loader.ImgLoader;

public class FPSessionLoginView extends FunViewGroup<FPLoginView> {
    /**
     * Values for fromType. They decide what follows a successful login and whether closing fires
     * the verify-account callback; any other value does neither.
     */
    public static final int TYPE_SESSION_LOGIN = 1;
    public static final int TYPE_ACCOUNT_VERIFY = 2;

    private static final String PAGE_ID = "fp-session-login";
    private final FPLoginInfo loginInfo;
    /**
     * Overwritten in the constructor and passed to every SessionLoginView this page builds.
     */
    private int fromType = -1;
    private FrameLayout contentLayout;
    private SessionLoginView sessionLoginView;
    private CountDownTimer countDownTimer;
    /**
     * Sent with both the code request and the code login; roleID is only forwarded to the user
     * center after a session login succeeds.
     */
    private final long fpUID;
    private final long roleID;

    public FPSessionLoginView(Context context, int type, long fpUID, long roleID, FPLoginInfo loginInfo) {
        super(context);
        super.setAxureSize(1332, 750);
        // Shares the "fp-user-center" group with the user-center and verify-code pages, which the
        // toolbar close handler closes as a whole.
        setGroupAndViewId("fp-user-center", PAGE_ID);
        setCancelable(true);
        this.fromType = type;
        this.fpUID = fpUID;
        this.loginInfo = loginInfo;
        this.roleID = roleID;
        // Runs last because it reads fromType and loginInfo, which are assigned just above.
        initView();
    }

    /**
     * Views are built and attached on the UI thread, on FunSdk's current activity, and then slide
     * in from the right.
     */
    public static void showLoginView(int type, long fpUID, long roleID, FPLoginInfo loginInfo) {
        ThreadUtil.runOnUI(() -> {
            FPSessionLoginView view = new FPSessionLoginView(FunSdk.getActivity(), type, fpUID, roleID, loginInfo);
            FunViewManager.showView(view);
            view.startAnimation(AnimationUtils.inFromRightAnimation());
        });
    }

    private void initView() {
        // Child order matters: createSloganView adds the background image (and logo) first, and
        // groupLayout is added last so it draws over them.
        setBackgroundColor(Color.parseColor("#000000"));
        createSloganView();

        LinearLayout groupLayout = new LinearLayout(getContext());
        groupLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        groupLayout.setOrientation(LinearLayout.HORIZONTAL);

        View sloganView = new SloganView().create(getContext(), getSizeAdapter());
        // Both halves are MATCH_PARENT with weight 1 in a horizontal layout, so they split the
        // width equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        groupLayout.addView(sloganView, layoutParams);

        contentLayout = new FrameLayout(getContext());
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentParams.weight = 1;
        groupLayout.addView(contentLayout, contentParams);

        sessionLoginView = new SessionLoginView(getContext(), fromType, loginInfo);
        // The listener must be attached to each new SessionLoginView; switchToLogin does the same
        // for its replacement.
        sessionLoginView.setOnPwdLoginListener(onViewListener);
        contentLayout.addView(sessionLoginView);

        addView(groupLayout);
    }

    private void createSloganView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // In left-to-right languages the art is anchored at the start, otherwise at the end. In
        // the CN area this is overridden with FIT_XY, which stretches it over the whole page.
        if (FunLanguageUtils.isLTR()) {
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_END);
        }
        if (FPAccountSDK.getInstance().getFpInfo().gameArea == FPAccountAreaEnum.CN) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        addView(imageView);
        // The CN area gets only its own background. Other areas get the default background plus a
        // 262 x 66 logo at the bottom-start corner, inset 40 and 25, with each size scaled by
        // getSizeAdapter.
        if (FPAccountSDK.getInstance().getFpInfo().gameArea == FPAccountAreaEnum.CN) {
            ImgLoader.load("android_asset://fp_res/fp__background_cn.png")
                    .asDrawable()
                    .autoMirrored()
                    .into(imageView);
        } else {
            ImageView logoImage = new ImageView(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    getSizeAdapter().realSize(262),
                    getSizeAdapter().realSize(66)
            );
            ImgLoader.load("android_asset://fp_res/fp__background.png")
                    .asDrawable()
                    .autoMirrored()
                    .into(imageView);
            layoutParams.setMarginStart(getSizeAdapter().realSize(40));
            layoutParams.bottomMargin = getSizeAdapter().realSize(25);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ImgLoader.load("android_asset://fp_res/fp__logo.png")
                    .asDrawable()
                    .into(logoImage);
            addView(logoImage, layoutParams);
        }
    }

    private void switchToLogin(int type) {
        // Stores the chosen type in the shared loginInfo, so the new SessionLoginView is built
        // with it.
        loginInfo.defaultBindType = type;

        sessionLoginView = new SessionLoginView(getContext(), fromType, loginInfo);
        // Fades the current view from 1 to 0.3, removes it, then adds the replacement and slides
        // it in from the right; the listener is reattached because it is a new instance.
        contentLayout.getChildAt(0).startAnimation(AnimationUtils.setAlphaAnimation(1f, 0.3f));
        contentLayout.removeAllViews();
        sessionLoginView.bringToFront();
        contentLayout.addView(sessionLoginView);
        sessionLoginView.setOnPwdLoginListener(onViewListener);

        sessionLoginView.startAnimation(AnimationUtils.inFromRightAnimation());
    }

    private void startCountDownTimer() {
        // Runs 60 s and ticks every second. onTick shows whole seconds left, so 42,300 ms left
        // shows "42" followed by the unit string.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long second = (millisUntilFinished / 1000);
                if (sessionLoginView != null) {
                    sessionLoginView.refreshCountDownText(second
                            + FunResUtil.getString("fp_account_ui__unit_second"));
                }
            }

            @Override
            public void onFinish() {
                countDownTimer.cancel();
                if (sessionLoginView != null) {
                    // Lets the view leave its countdown state once the 60 s are over.
                    sessionLoginView.stopCountDown();
                }
            }
        };
        countDownTimer.start();
        if (sessionLoginView != null) {
            sessionLoginView.startCountDown();
        }
    }

    /**
     * Field initializers run after super() and before the constructor body, so this listener is
     * already set when initView attaches it.
     */
    public SessionLoginView.OnPwdLoginListener onViewListener = new SessionLoginView.OnPwdLoginListener() {
        @Override
        public void onNext(final int loginType, final String code) {
            // Submits the entered code for fpUID; the result handler branches on the server code.
            FPAccountAPI.fpUIDLogin(loginType, fpUID, code, new FPAccountAPI.ApiCallback<FPUser>() {
                @Override
                public void onResult(FPResult<FPUser> result) {
                    if (result.code == 0) {
                        // No role is passed for this kind of login.
                        AccountManager.getInstance().loginSuccess(null, result.data);
                        if (fromType == TYPE_SESSION_LOGIN) {
                            FPUserCenterView.showView(roleID);
                        } else if (fromType == TYPE_ACCOUNT_VERIFY) {
                            CallbackManager.getInstance().setVerifyAccountSuccess();
                        }
                        // For a verify page, closeCurrentView also fires callVerifyAccount, after
                        // setVerifyAccountSuccess has been called above.
                        closeCurrentView();
                    } else if (result.code == 110011) {
                        // captcha required; retry once it is passed
                        SMCaptchaManager.getInstance().showSmCaptcha(getContext(),
                                FPSessionLoginView.this, getSizeAdapter(), () -> {
                                    // Repeats the same request with the same type and code once
                                    // the captcha is passed. A further captcha response shows the
                                    // captcha again.
                                    onNext(loginType, code);
                                });
                    } else if (result.code == 110017) {
                        // This code and every other failure are handled the same way: show the
                        // server message and stop the button animation so the user can try again.
                        FPToast.show(result.msg, false);
                        if (sessionLoginView != null) {
                            sessionLoginView.stopButtonAnimation();
                        }
                    } else {
                        FPToast.show(result.msg, false);
                        if (sessionLoginView != null) {
                            sessionLoginView.stopButtonAnimation();
                        }
                    }
                }
            });
        }

        @Override
        public void toLogin(int defaultBindType) {
            switchToLogin(defaultBindType);
        }

        @Override
        public void onGetCode(int loginType, String content) {
            // The loading view is dismissed in every response branch. The content argument is not
            // sent; it is only passed along on a captcha retry.
            FPLoadingView.showView();
            FPAccountAPI.sendCodeUid(loginType, fpUID, 1, new FPAccountAPI.ApiCallback<String>() {
                @Override
                public void onResult(FPResult<String> result) {
                    FPLoadingView.dismissView();
                    if (result.code == 0) {
                        // The countdown starts only when the code was actually sent.
                        startCountDownTimer();
                        FPToast.show(FunResUtil.getString("fp_account_ui__send_code_success"));
                    } else if (result.code == 110011) {
                        SMCaptchaManager.getInstance().showSmCaptcha(getContext(),
                                FPSessionLoginView.this, getSizeAdapter(), () -> {
                                    onGetCode(loginType, content);
                                });
                    } else {
                        FPToast.show(result.msg, false);
                    }
                }
            });
        }

        @Override
        public void onToolbarClosed() {
            // Closes every page in the group, this one included.
            FunViewManager.closeAllView("fp-user-center");
        }
    };

    @Override
    public void closeCurrentView() {
        // Starts the slide-out, then posts the detach so it runs on a later pass of the UI loop.
        // The view is removed only if its parent is a ViewGroup.
        startAnimation(AnimationUtils.outToRightAnimation());

        this.post(() -> {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(viewImpl());
            }
        });
        // Runs on every close of a verify page, not only after a successful login.
        if (fromType == TYPE_ACCOUNT_VERIFY) {
            CallbackManager.getInstance().callVerifyAccount();
        }
    }
}
