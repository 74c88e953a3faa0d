/*
 * Shows a full-screen login page, built on the UI thread by showLoginView. The page has a left
 * half (a slogan view or an empty view) and a right content frame holding one of four login
 * panels, picked by a numeric login type. Each panel reports back through one of the final
 * listener fields. Those listeners call FPAccountAPI, and on result code 0 they record the login
 * in AccountManager, then either close every "fp-user-center" view or open the bind-role view,
 * depending on pageType. Panels ask to change panel through switchToLogin, and closing the page
 * fires the CallbackManager callback that matches pageType.
 */
package com.obterex.sdk.account.presenter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunBiUtils;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.account.FPAccountAreaEnum;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.FPRole;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.bean.LoginHistory;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.CallbackManager;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.impl.SMCaptchaManager;
import com.obterex.sdk.account.utils.AnimationUtils;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.account.view.login.EmailLoginView;
import com.obterex.sdk.account.view.login.PhoneLoginView;
import com.obterex.sdk.account.view.login.PwdLoginView;
import com.obterex.sdk.account.view.login.QuickLoginView;
import com.obterex.sdk.account.view.widget.SloganView;
import com.obterex.sdk.img_loader.ImgLoader;

import java.util.List;

/**
 * Base-class page in the "fp-user-center" group. pageType, loginType and role are fixed at
 * construction, while the panel fields are replaced each time switchToLogin runs.
 */
public class FPLoginView extends FunViewGroup<FPLoginView> {
    /**
     * View id registered with setGroupAndViewId, and grouped under "fp-user-center", so
     * closeAllView on that group also removes this page.
     */
    private static final String PAGE_ID = "fp-login";

    /**
     * Drives both success routing in the listeners and which CallbackManager method
     * closeCurrentView calls.
     */
    private final int pageType;
    private final int loginType;
    /**
     * Passed unchanged to AccountManager.loginSuccess and FPVerifyCodeView. Its nickName is read
     * for the bind-role analytics event.
     */
    private final FPRole role;

    /**
     * Number of quick-login history entries still shown. deleteAccount counts it down, and at zero
     * it leaves the quick-login panel.
     */
    private int historySize = 0;
    private FrameLayout contentLayout;
    private EmailLoginView emailLoginView;
    private PhoneLoginView phoneLoginView;
    private PwdLoginView pwdLoginView;
    private QuickLoginView quickLoginView;

    /**
     * Loaded on first use of the quick-login panel. switchToLogin reuses it instead of reloading
     * while it is non-null.
     */
    private List<LoginHistory> loginHistories;

    public FPLoginView(Context context, int pageType, FPRole role, int loginType, boolean showSlogan) {
        super(context);
        super.setAxureSize(1332, 750);
        setGroupAndViewId("fp-user-center", PAGE_ID);
        // Mirrors the whole page for right-to-left languages, so start and end rules below flip
        // sides with it.
        if (FunLanguageUtils.isLTR()) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        } else {
            setLayoutDirection(LAYOUT_DIRECTION_RTL);
        }
        setCancelable(true);
        this.pageType = pageType;
        this.loginType = loginType;
        this.role = role;
        // Runs last because initView reads pageType and loginType, and those must already be
        // assigned. The listener fields are instance initializers, so Java has set them before
        // this body runs.
        initView(showSlogan);
    }

    /**
     * show login view
     *
     * @param pageType    1: switch account, 2: bind role, 4: login account
     * @param role        user role
     * @param loginType   101:PhoneCaptcha、102:EmailCaptcha、114:AccountPwd、10086:QuickLogin
     * @param showSlogan  show left slogan view
     */
    public static void showLoginView(final int pageType, FPRole role, int loginType, boolean showSlogan) {
        // View construction is posted to the UI thread, so callers may invoke this from any
        // thread.
        ThreadUtil.runOnUI(() -> {
            // The SDK's current activity serves as the context, so an activity must be available
            // when the posted task runs.
            FPLoginView loginView = new FPLoginView(FunSdk.getActivity(), pageType, role, loginType, showSlogan);
            FunViewManager.showView(loginView);
            loginView.startAnimation(AnimationUtils.inFromRightAnimation());
        });
    }

    /**
     * Builds the background layer first, then a horizontal row with the slogan half and the
     * content half. An exception while doing so closes the page instead of showing a partial one.
     */
    private void initView(boolean showSlogan) {
        setBackgroundColor(Color.parseColor("#000000"));
        // Added before groupLayout, so the background and logo draw underneath the login row.
        createSloganView();

        LinearLayout groupLayout = new LinearLayout(getContext());
        groupLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        groupLayout.setOrientation(LinearLayout.HORIZONTAL);

        View sloganView;
        // When the slogan is off, an empty View still fills the left half, so the panel keeps to
        // the right half.
        if (showSlogan) {
            sloganView = new SloganView().create(getContext(), getSizeAdapter());
        } else {
            sloganView = new View(getContext());
        }
        LinearLayout.LayoutParams sloganParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Both children use MATCH_PARENT with weight 1, so the row splits evenly. For example, a
        // 1332 px wide row leaves 1332 - 2×1332 = -1332 px. Each child gets -666 px of that,
        // ending at 666 px each.
        sloganParams.weight = 1f;
        groupLayout.addView(sloganView, sloganParams);

        contentLayout = new FrameLayout(getContext());
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentParams.weight = 1f;
        groupLayout.addView(contentLayout, contentParams);

        // Any Throwable here, such as a missing config, triggers closeCurrentView. That fires the
        // pageType callback even though no panel was shown.
        try {
            // Codes follow showLoginView's javadoc. A value matching no case leaves contentLayout
            // empty, but the row is still added.
            switch (loginType) {
                case 102:
                    emailLoginView = new EmailLoginView(getContext(),
                            ConfigManager.getInstance().getConfig().loginSupportTypeList);
                    emailLoginView.setOnEmailLoginListener(onEmailLoginListener);
                    contentLayout.addView(emailLoginView);

                    // Each branch logs which panel was shown, together with pageType, under its
                    // own channel tag.
                    FunBiUtils.showLogin("mail", pageType);
                    break;

                case 101:
                    phoneLoginView = new PhoneLoginView(getContext(),
                            ConfigManager.getInstance().getConfig().defaultMobileCsc,
                            ConfigManager.getInstance().getConfig().getCscList(),
                            ConfigManager.getInstance().getConfig().loginSupportTypeList);
                    phoneLoginView.setOnPhoneLoginListener(onPhoneLoginListener);
                    contentLayout.addView(phoneLoginView);

                    FunBiUtils.showLogin("phone", pageType);
                    break;

                case 114:
                    pwdLoginView = new PwdLoginView(getContext(),
                            ConfigManager.getInstance().getConfig().loginSupportTypeList);
                    pwdLoginView.setOnPwdLoginListener(onPwdLoginListener);
                    contentLayout.addView(pwdLoginView);

                    FunBiUtils.showLogin("code", pageType);
                    break;

                case 10086:
                    // History may be null, in which case historySize stays 0 and QuickLoginView
                    // receives null.
                    loginHistories = AccountManager.getInstance().getLoginHistory();
                    if (loginHistories != null) {
                        historySize = loginHistories.size();
                    }
                    quickLoginView = new QuickLoginView(getContext(), loginHistories);
                    quickLoginView.setOnViewListener(onViewListener);
                    contentLayout.addView(quickLoginView);

                    FunBiUtils.showLogin("session", pageType);
                    break;
            }
            // Reached only when the panel was built without throwing.
            addView(groupLayout);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            closeCurrentView();
        }
    }

    /**
     * Adds a full-size background image. The CN game area gets a stretched CN-specific image and
     * no logo. Every other area gets a direction-aligned image plus a logo pinned to the
     * bottom-start corner.
     */
    private void createSloganView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // right-to-left languages align the background to the other side
        if (FunLanguageUtils.isLTR()) {
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_END);
        }
        // Overrides the direction-based scale type chosen just above, so CN backgrounds always
        // stretch to fill the page.
        if (FPAccountSDK.getInstance().getFpInfo().gameArea == FPAccountAreaEnum.CN) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        addView(imageView);

        if (FPAccountSDK.getInstance().getFpInfo().gameArea == FPAccountAreaEnum.CN) {
            ImgLoader.load("android_asset://fp_res/fp__background_cn.png").asDrawable().autoMirrored().into(imageView);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__background.png").asDrawable().autoMirrored().into(imageView);

            ImageView logoImage = new ImageView(getContext());
            // The logo is 262 by 66 design units, with a 40-unit start margin and a 25-unit bottom
            // margin, each converted through the size adapter.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getSizeAdapter().realSize(262f),
                    getSizeAdapter().realSize(66f));
            layoutParams.setMarginStart(getSizeAdapter().realSize(40f));
            layoutParams.bottomMargin = getSizeAdapter().realSize(25f);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            ImgLoader.load("android_asset://fp_res/fp__logo.png").asDrawable().into(logoImage);
            addView(logoImage, layoutParams);
        }
    }

    /**
     * Replaces the current panel with a fresh one of the given type. Each branch fades the old
     * child out, clears the frame, adds and wires the new panel, slides it in from the right and
     * logs the panel shown. It does nothing without a config or for an unknown type.
     */
    private void switchToLogin(int loginType) {
        if (ConfigManager.getInstance().getConfig() == null) {
            return;
        }
        switch (loginType) {
            case 102:
                emailLoginView = new EmailLoginView(getContext(),
                        ConfigManager.getInstance().getConfig().loginSupportTypeList);
                // Reads the existing child before removeAllViews clears the frame.
                contentLayout.getChildAt(0).startAnimation(AnimationUtils.setAlphaAnimation(1f, 0f));
                contentLayout.removeAllViews();
                contentLayout.addView(emailLoginView);
                emailLoginView.setOnEmailLoginListener(onEmailLoginListener);
                emailLoginView.startAnimation(AnimationUtils.inFromRightAnimation());

                FunBiUtils.showLogin("mail", pageType);
                break;

            case 101:
                phoneLoginView = new PhoneLoginView(getContext(),
                        ConfigManager.getInstance().getConfig().defaultMobileCsc,
                        ConfigManager.getInstance().getConfig().getCscList(),
                        ConfigManager.getInstance().getConfig().loginSupportTypeList);
                contentLayout.getChildAt(0).startAnimation(AnimationUtils.setAlphaAnimation(1f, 0f));
                contentLayout.removeAllViews();
                phoneLoginView.bringToFront();
                contentLayout.addView(phoneLoginView);
                phoneLoginView.setOnPhoneLoginListener(onPhoneLoginListener);
                phoneLoginView.startAnimation(AnimationUtils.inFromRightAnimation());

                FunBiUtils.showLogin("phone", pageType);
                break;

            case 114:
                pwdLoginView = new PwdLoginView(getContext(),
                        ConfigManager.getInstance().getConfig().loginSupportTypeList);
                contentLayout.getChildAt(0).startAnimation(AnimationUtils.setAlphaAnimation(1f, 0f));
                contentLayout.removeAllViews();
                contentLayout.addView(pwdLoginView);
                pwdLoginView.setOnPwdLoginListener(onPwdLoginListener);
                pwdLoginView.startAnimation(AnimationUtils.inFromRightAnimation());

                FunBiUtils.showLogin("code", pageType);
                break;

            case 10086:
                // Reuses the list and count from an earlier load, so a return to this panel shows
                // the same cached history object.
                if (loginHistories == null) {
                    loginHistories = AccountManager.getInstance().getLoginHistory();
                    if (loginHistories != null) {
                        historySize = loginHistories.size();
                    }
                }
                // A new QuickLoginView is built even when the list is reused, so its listener is
                // attached again below.
                quickLoginView = new QuickLoginView(getContext(), loginHistories);
                contentLayout.getChildAt(0).startAnimation(AnimationUtils.setAlphaAnimation(1f, 0f));
                contentLayout.removeAllViews();
                contentLayout.addView(quickLoginView);
                quickLoginView.setOnViewListener(onViewListener);
                quickLoginView.startAnimation(AnimationUtils.inFromRightAnimation());

                FunBiUtils.showLogin("session", pageType);
                break;
        }
    }


    @Override
    public void closeCurrentView() {
        startAnimation(AnimationUtils.outToRightAnimation());
        // Removal is posted to the view's message queue rather than done inline. The parent is
        // checked first, so a page that is already detached is left alone.
        post(() -> {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(viewImpl());
            }
        });

        switch (pageType) {
            case 1:
                CallbackManager.getInstance().callSwitchAccount();
                break;

            case 2:
                CallbackManager.getInstance().callBindRole();
                break;

            case 4:
                CallbackManager.getInstance().callLoginAccount();
                break;
        }
        // Runs for every pageType, after the callback.
        FPAccountSDK.getInstance().getFpInfo().restoreAgreePrivacy();
    }

    /**
     * Phone panel flow. An empty number is rejected locally. Otherwise a code is sent, and on
     * success the verify-code view opens with the same csc and number.
     */
    private final PhoneLoginView.OnPhoneLoginListener onPhoneLoginListener = new PhoneLoginView.OnPhoneLoginListener() {
        @Override
        public void onNext(String csc, String mobile) {
            // Empty input stops the button spinner and shows a toast without any network call.
            if (mobile.isEmpty()) {
                FPToast.show(FunResUtil.getString("fp_account_ui__phone_format_error"), false);
                if (phoneLoginView != null) {
                    phoneLoginView.stopButtonAnimation();
                }
                return;
            }

            // 101 is the phone-captcha type from showLoginView's javadoc.
            FPAccountAPI.sendCode(101, mobile, csc, 1, result -> {
                if (result.code == 0) {
                    if (phoneLoginView != null) {
                        phoneLoginView.stopButtonAnimation();
                    }
                    FPToast.show(FunResUtil.getString("fp_account_ui__send_code_success"));
                    // The verify-code view receives the same pageType and role, so it can finish
                    // the flow the way this page would.
                    FPVerifyCodeView.showView(pageType, role, 101,
                            mobile, csc, 1);

                } else if (result.code == 110011) {
                    // captcha required: show it and retry afterwards
                    SMCaptchaManager
                            .getInstance()
                            .showSmCaptcha(getContext(),
                                    FPLoginView.this,
                                    getSizeAdapter(),
                                    () -> onNext(csc, mobile));
                } else {
                    // The server's message is shown as is, and the panel stays open for another
                    // try.
                    FPToast.show(result.msg, false);
                    if (phoneLoginView != null) {
                        phoneLoginView.stopButtonAnimation();
                    }
                }
            });
        }

        @Override
        public void toLogin(int type) {
            // Panels switch type through this page, because only this page owns contentLayout.
            switchToLogin(type);
        }

        @Override
        public void onToolbarClosed() {
            // Closes this page together with every other view in the same group.
            FunViewManager.closeAllView("fp-user-center");
        }
    };

    /**
     * Email counterpart of the phone flow. It passes an empty string in place of a country code
     * and the email type 102.
     */
    private final EmailLoginView.OnEmailLoginListener onEmailLoginListener = new EmailLoginView.OnEmailLoginListener() {
        @Override
        public void onNext(String mail) {
            if (mail.isEmpty()) {
                FPToast.show(FunResUtil.getString("fp_account_ui__email_format_error"), false);
                if (emailLoginView != null) {
                    emailLoginView.stopButtonAnimation();
                }
                return;
            }

            // The button spinner is not stopped on the captcha branch, so it keeps running until
            // the retried onNext finishes.
            FPAccountAPI.sendCode(102, mail, "", 1,
                    result -> {
                        if (result.code == 0) {
                            if (emailLoginView != null) {
                                emailLoginView.stopButtonAnimation();
                            }
                            FPToast.show(FunResUtil.getString("fp_account_ui__send_code_success"));
                            // Email type 102 and an empty csc are passed on, so the verify view
                            // knows which channel produced the code.
                            FPVerifyCodeView.showView(pageType, role, 102, mail, "", 1);
                        } else if (result.code == 110011) {
                            SMCaptchaManager
                                    .getInstance()
                                    .showSmCaptcha(getContext(), FPLoginView.this,
                                            getSizeAdapter(),
                                            () -> onNext(mail));
                        } else {
                            // Non-zero codes other than the captcha one show the server message
                            // and stop the spinner.
                            FPToast.show(result.msg, false);
                            if (emailLoginView != null) {
                                emailLoginView.stopButtonAnimation();
                            }
                        }
                    });
        }

        @Override
        public void toLogin(int type) {
            switchToLogin(type);
        }

        @Override
        public void onToolbarClosed() {
            FunViewManager.closeAllView("fp-user-center");
        }
    };

    /**
     * Account-and-password flow. Unlike the code flows, a successful call logs the user in
     * directly, with no verify-code step.
     */
    private final PwdLoginView.OnPwdLoginListener onPwdLoginListener = new PwdLoginView.OnPwdLoginListener() {
        @Override
        public void onNext(String userName, String pwd) {
            // TextUtils.isEmpty treats null and "" alike, so either empty field stops the spinner
            // before any request.
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
                FPToast.show(FunResUtil.getString("fp_account_ui__username_pwd_error"), false);
                if (pwdLoginView != null) {
                    pwdLoginView.stopButtonAnimation();
                }
                return;
            }

            FPAccountAPI.loginPwd(userName, pwd, result -> {
                if (result.code == 0) {
                    if (pwdLoginView != null) {
                        pwdLoginView.stopButtonAnimation();
                    }
                    // The login is recorded before routing, so every pageType, including the
                    // bind-role path, sees the logged-in user.
                    AccountManager.getInstance().loginSuccess(role, (FPUser) result.data);
                    // pageType 1 and 4 mark success and close the group. pageType 2 moves on to
                    // binding the role. Any other value records the login and leaves this page
                    // open.
                    switch (pageType) {
                        case 1:
                            CallbackManager.getInstance().setSwitchAccountSuccess();
                            FunViewManager.closeAllView("fp-user-center");
                            break;

                        case 2:
                            FPBindRoleView.showView();
                            // Logs the bind with the new user's fpUid, the channel tag "code" and
                            // the role's nickname.
                            FunBiUtils.showBind(String.valueOf(((FPUser) result.data).fpUid), "code", role.nickName);
                            break;

                        case 4:
                            CallbackManager.getInstance().setLoginAccountSuccess();
                            FunViewManager.closeAllView("fp-user-center");
                            break;
                    }

                    // The success event is logged for every pageType once routing is done.
                    FunBiUtils.clickLogin(String.valueOf(((FPUser) result.data).fpUid), "code", pageType, "success", "");
                } else if (result.code == 110017) {
                    FPToast.show(result.msg, false);
                    if (pwdLoginView != null) {
                        pwdLoginView.stopButtonAnimation();
                    }
                } else if (result.code == 110011) {
                    SMCaptchaManager
                            .getInstance()
                            .showSmCaptcha(getContext(),
                                    FPLoginView.this,
                                    getSizeAdapter(),
                                    () -> onNext(userName, pwd));
                    // The failure is logged before the captcha appears. The retry then calls
                    // onNext again with the same credentials.
                    FunBiUtils.clickLogin("", "code", pageType, "fail", result.msg);
                } else {
                    FPToast.show(result.msg, false);
                    if (pwdLoginView != null) {
                        pwdLoginView.stopButtonAnimation();
                    }
                    FunBiUtils.clickLogin("", "code", pageType, "fail", result.msg);
                }
            });
        }

        @Override
        public void toLogin(int type) {
            switchToLogin(type);
        }

        @Override
        public void onToolbarClosed() {
            FunViewManager.closeAllView("fp-user-center");
        }
    };

    /**
     * Quick-login list flow. Selecting an entry logs in with its stored session. Failures can send
     * the user to the default login panel, and deleting the last entry does the same.
     */
    private final QuickLoginView.OnViewListener onViewListener = new QuickLoginView.OnViewListener() {
        @Override
        public void onSelectLogin(LoginHistory loginHistory) {
            // Uses the entry's own login type and session, so no typing is needed.
            FPAccountAPI.sessionLogin(loginHistory.type, loginHistory.session, result -> {
                if (result.code == 0) {
                    // pageTypes 3 and 1 do the same thing here, and 4 marks login-account success.
                    // Every other pageType goes on to the bind-role view instead of closing.
                    if (pageType == 3) {
                        AccountManager.getInstance().loginSuccess(role, (FPUser) result.data);
                        CallbackManager.getInstance().setSwitchAccountSuccess();
                        FunViewManager.closeAllView("fp-user-center");
                    } else if (pageType == 1) {
                        AccountManager.getInstance().loginSuccess(role, (FPUser) result.data);
                        CallbackManager.getInstance().setSwitchAccountSuccess();
                        FunViewManager.closeAllView("fp-user-center");
                    } else if (pageType == 4) {
                        AccountManager.getInstance().loginSuccess(role, (FPUser) result.data);
                        CallbackManager.getInstance().setLoginAccountSuccess();
                        FunViewManager.closeAllView("fp-user-center");
                    } else {
                        AccountManager.getInstance().loginSuccess(role, (FPUser) result.data);
                        FPBindRoleView.showView();
                        FunBiUtils.showBind(String.valueOf(((FPUser) result.data).fpUid), "session", role.nickName);
                    }
                } else if (result.code == 110002) {
                    switchToLogin(ConfigManager.getInstance().getDefaultLoginType());
                    FPToast.show(result.msg, false);
                } else if (result.code == 110017) {
                    switchToLogin(ConfigManager.getInstance().getDefaultLoginType());
                    FPToast.show(result.msg, false);
                } else {
                    // Other failures keep the list on screen, so the user can pick another entry.
                    FPToast.show(result.msg, false);
                }

                // Runs after every branch and logs the entry's fpUid, even on failure, with
                // "success" only for code 0.
                FunBiUtils.clickLogin(String.valueOf(loginHistory.fpUid), "session", pageType,
                        result.code == 0 ? "success" : "fail", result.msg);
            });
        }

        @Override
        public void onNewAccount() {
            // Leaves the history list for the configured default login panel.
            switchToLogin(ConfigManager.getInstance().getDefaultLoginType());
        }

        @Override
        public void deleteAccount(long fpUid) {
            // The count drops before the delete call. For example, with 2 entries the first delete
            // leaves 1 and the list stays, while the second leaves 0 and switches panels.
            historySize--;
            AccountManager.getInstance().deleteHistoryAccount(fpUid);
            if (historySize == 0) {
                // With no history left, the list would be empty, so the default login panel
                // replaces it.
                switchToLogin(ConfigManager.getInstance().getDefaultLoginType());
            }
        }

        @Override
        public void onToolbarClosed() {
            // Same group-wide close as the other panels' toolbars.
            FunViewManager.closeAllView("fp-user-center");
        }
    };
}
