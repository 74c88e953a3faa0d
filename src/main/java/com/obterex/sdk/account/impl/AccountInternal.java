/*
 * Drives the account flows: login, switching account, binding a role, opening the user centre and
 * verifying an account. Every flow first goes through checkInit, which loads the server config, or
 * falls back to the cached one, before continuing, so init need not have finished. Each flow
 * except verifyAccount keeps a busy flag that is cleared on every path of its callback, which
 * keeps a second call from starting while one runs. Results go back through callbacks attached to
 * the shared CallbackManager. Login state is read from and written to AccountManager.
 */
package com.obterex.sdk.account.impl;

import android.app.Activity;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.FPRole;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.bean.FPLoginInfo;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.bean.LoginHistory;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;
import com.obterex.sdk.account.presenter.FPLoadingView;
import com.obterex.sdk.account.presenter.FPLoginView;
import com.obterex.sdk.account.presenter.FPSessionLoginView;
import com.obterex.sdk.account.presenter.FPUserCenterView;
import com.obterex.sdk.account.utils.FPClickUtils;
import com.obterex.sdk.account.utils.FPToast;

import java.util.List;

public class AccountInternal {

    /**
     * Becomes true once a config has been applied from the server or cache, or when no HTTP
     * request is needed. It is never reset to false here.
     */
    private boolean isInit = false;

    /**
     * Busy flags that are true when idle. Each entry point sets its own flag to false before
     * checkInit and back to true on every branch of its callback.
     */
    private boolean isFinishLoginAccount = true;

    private boolean isFinishSwitchAccount = true;

    private boolean isFinishBindRole = true;

    private boolean isFinishOpenUserCenter = true;

    /**
     * Starts the config fetch asynchronously and returns at once, and the language setup below
     * runs without waiting for it. If the fetch fails and no cached config exists, isInit stays
     * false and checkInit tries again on the next flow.
     */
    public void init() {
        FunLog.e("[AccountInternal|init]");
        Activity activity = FunSdk.getActivity();
        if (ConfigManager.getInstance().isNeedHttpRequest()) {
            FPAccountAPI.getConfig(result -> {
                if (result.code == 0 && result.data != null) {
                    FPConfig config = (FPConfig) result.data;
                    ConfigManager.getInstance().setConfig(config);
                    isInit = true;
                } else {
                    FPConfig config = ConfigManager.getInstance().getFpConfigCache();
                    if (config == null) {
                        FunLog.e("[AccountInternal|init] getConfig fail: plz check server");
                    } else {
                        ConfigManager.getInstance().setConfig(config);
                        isInit = true;
                    }
                }
            });
        } else {
            isInit = true;
        }
        // Language is set up only when an activity is available and the configured lang string is
        // non-empty.
        if (activity != null && FPAccountSDK.getInstance().getFpInfo().lang != null && !FPAccountSDK.getInstance().getFpInfo().lang.isEmpty()) {
            FunLanguageUtils.init(activity, FPAccountSDK.getInstance().getFpInfo().lang);
        }
    }

    /**
     * Calls the listener with true when a config is available and false otherwise. When already
     * initialised it answers synchronously, else after the fetch returns. A null listener is
     * allowed, and the fetch then only updates state.
     */
    private void checkInit(OnCheckInitListener checkInitListener) {
        if (isInit) {
            if (checkInitListener != null) {
                checkInitListener.onResult(true);
            }
        } else {
            if (ConfigManager.getInstance().isNeedHttpRequest()) {
                FPAccountAPI.getConfig(result -> {
                    if (result.code == 0 && result.data != null) {
                        FPConfig config = (FPConfig) result.data;
                        ConfigManager.getInstance().setConfig(config);
                        isInit = true;
                        if (checkInitListener != null) {
                            checkInitListener.onResult(true);
                        }
                    } else {
                        // A failed or empty fetch falls back to the cached config, so a previously
                        // stored config still lets the flow proceed.
                        FPConfig config = ConfigManager.getInstance().getFpConfigCache();
                        if (config == null) {
                            if (checkInitListener != null) {
                                checkInitListener.onResult(false);
                            }
                            FunLog.e("[AccountInternal|checkInit] getConfig fail: plz check server");
                        } else {
                            FunLog.e("[AccountInternal|checkInit] getConfig fail: start use cache");
                            ConfigManager.getInstance().setConfig(config);
                            isInit = true;
                            if (checkInitListener != null) {
                                checkInitListener.onResult(true);
                            }
                        }
                    }
                });
            } else {
                isInit = true;
                if (checkInitListener != null) {
                    checkInitListener.onResult(true);
                }
            }
        }
    }

    /**
     * Resumes the stored session when there is a current login. Otherwise it shows the login view
     * in mode 4 with the default login type.
     */
    public void login(FPAccountVerifyCallback loginCallback) {
        FunLog.e("[AccountInternal|verify]");
        // The callback is attached before the fast-click check, so it is registered even when this
        // call is then ignored.
        CallbackManager.getInstance().attachLoginCallback(loginCallback);
        if (FPClickUtils.isFastClick() || !isFinishLoginAccount) {
            FunLog.e("[AccountInternal|switchAccount] fast click");
            return;
        }
        isFinishLoginAccount = false;
        checkInit(ready -> {
            if (ready) {
                LoginHistory currentLogin = AccountManager.getInstance().getCurrentLogin();
                if (currentLogin == null) {
                    FPLoginView.showLoginView(4, null, ConfigManager.getInstance().getDefaultLoginType(), true);
                } else {
                    // On session failure the flow falls back to switchAccount without auto login,
                    // passing the same callback, so the login view in mode 1 is shown.
                    FPAccountAPI.sessionLogin(currentLogin.type, currentLogin.session, result -> {
                        if (result.code == 0) {
                            //success
                            AccountManager.getInstance().loginSuccess(null, (FPUser) result.data);
                            CallbackManager.getInstance().setLoginAccountSuccess();
                            CallbackManager.getInstance().callLoginAccount();
                        } else {
                            switchAccount(false, loginCallback);
                        }
                    });
                }
                // The flag is cleared once the branch has been dispatched, not when the session
                // request returns.
                isFinishLoginAccount = true;
            } else {
                isFinishLoginAccount = true;
                // -10000 is the code this class reports on each path where the config could not be
                // loaded.
                CallbackManager.getInstance().setLoginAccountFail(-10000);
                CallbackManager.getInstance().callLoginAccount();
            }
        });
    }

    /**
     * Guarded only by its busy flag, with no fast-click check. With autoLogin and a current login,
     * it first tries that session behind a loading view. Otherwise, or when that attempt fails, it
     * shows the login view in mode 1.
     */
    public void switchAccount(boolean autoLogin, FPAccountVerifyCallback switchCallback) {
        if (!isFinishSwitchAccount) {
            FunLog.e("[AccountInternal|switchAccount] fast click");
            return;
        }
        isFinishSwitchAccount = false;
        FunLog.e("[AccountInternal|switchAccount]");
        CallbackManager.getInstance().attachSwitchCallback(switchCallback);
        checkInit(ready -> {
            if (ready) {
                LoginHistory currentLogin = AccountManager.getInstance().getCurrentLogin();
                if (currentLogin != null && autoLogin) {
                    FPLoadingView.showView();
                    FPAccountAPI.sessionLogin(currentLogin.type, currentLogin.session, result -> {
                        // The loading view is dismissed before branching, so it closes on both
                        // success and failure.
                        FPLoadingView.dismissView();
                        if (result.code == 0) {
                            //success
                            AccountManager.getInstance().loginSuccess(null, (FPUser) result.data);
                            CallbackManager.getInstance().setSwitchAccountSuccess();
                            CallbackManager.getInstance().callSwitchAccount();
                        } else {
                            // When any history exists, 10086 is passed in place of the default
                            // login type. With no history, the configured default is used.
                            List<LoginHistory> loginHistory = AccountManager.getInstance().getLoginHistory();
                            if (loginHistory.size() > 0) {
                                FPLoginView.showLoginView(1, null, 10086, true);
                            } else {
                                FPLoginView.showLoginView(1, null, ConfigManager.getInstance().getDefaultLoginType(), true);
                            }
                        }
                        // In the auto-login branch the flag is cleared only after the session
                        // request returns.
                        isFinishSwitchAccount = true;
                    });
                } else {
                    List<LoginHistory> loginHistory = AccountManager.getInstance().getLoginHistory();
                    if (loginHistory.size() > 0) {
                        FPLoginView.showLoginView(1, null, 10086, true);
                    } else {
                        FPLoginView.showLoginView(1, null, ConfigManager.getInstance().getDefaultLoginType(), true);
                    }
                    isFinishSwitchAccount = true;
                }
            } else {
                isFinishSwitchAccount = true;
                CallbackManager.getInstance().setSwitchAccountFail(-10000);
                CallbackManager.getInstance().callSwitchAccount();
            }
        });
    }

    /**
     * Clears the current login and shows the login view in mode 2 with the role to bind, choosing
     * the login type the same way as switchAccount. Failure to load config is reported through the
     * bind callback.
     */
    public void bindRole(FPRole fpRole, FPAccountVerifyCallback bindCallback) {
        if (FPClickUtils.isFastClick() || !isFinishBindRole) {
            FunLog.e("[AccountInternal|bindRole] fast click");
            return;
        }
        isFinishBindRole = false;
        FunLog.d("[AccountInternal|bindRole]");
        CallbackManager.getInstance().attachBindCallback(bindCallback);
        checkInit(ready -> {
            if (ready) {
                AccountManager.getInstance().clearCurrentLogin();
                List<LoginHistory> loginHistory = AccountManager.getInstance().getLoginHistory();
                if (loginHistory.size() > 0) {
                    FPLoginView.showLoginView(2, fpRole, 10086, true);
                } else {
                    FPLoginView.showLoginView(2, fpRole, ConfigManager.getInstance().getDefaultLoginType(), true);
                }
                isFinishBindRole = true;
                FPClickUtils.isFastClick();
            } else {
                isFinishBindRole = true;
                CallbackManager.getInstance().setBindRoleFail(-10000);
                CallbackManager.getInstance().callBindRole();
            }
        });
    }

    /**
     * fpUid picks the stored session to resume, and fpUserId is passed on to the user centre view.
     * With a matching history entry it tries that session and shows the user centre on success.
     * With no match or a failed session, it fetches login info for fpUid and shows the session
     * login view in mode 1, or a toast with the server message.
     */
    public void openUserCenter(long fpUid, long fpUserId) {
        FunLog.d("[AccountInternal|openUserCenter]");
        if (FPClickUtils.isFastClick() || !isFinishOpenUserCenter) {
            FunLog.e("[AccountInternal|openUserCenter] fast click");
            return;
        }
        isFinishOpenUserCenter = false;
        checkInit(ready -> {
            if (ready) {
                List<LoginHistory> historyList = AccountManager.getInstance().getLoginHistory();
                LoginHistory containsSession = null;
                // the last matching history entry wins
                for (LoginHistory item : historyList) {
                    if (item.fpUid == fpUid) {
                        containsSession = item;
                    }
                }
                if (containsSession != null) {
                    FPAccountAPI.sessionLogin(containsSession.type, containsSession.session, result -> {
                        if (result.code == 0) {
                            // The busy flag is reset inside each server callback, so it stays set
                            // while either request is in flight.
                            isFinishOpenUserCenter = true;
                            //success
                            AccountManager.getInstance().loginSuccess(null, (FPUser) result.data);
                            FPUserCenterView.showView(fpUserId);
                        } else {
                            FPAccountAPI.getLoginInfo(fpUid, result1 -> {
                                isFinishOpenUserCenter = true;
                                if (result1.code == 0) {
                                    FPLoginInfo loginInfo = (FPLoginInfo) result1.data;
                                    FPSessionLoginView.showLoginView(1, fpUid, fpUserId, loginInfo);
                                } else {
                                    FPToast.show(result1.msg, false);
                                }
                            });
                        }
                    });
                } else {
                    FPAccountAPI.getLoginInfo(fpUid, result -> {
                        isFinishOpenUserCenter = true;
                        if (result.code == 0) {
                            FPLoginInfo loginInfo = (FPLoginInfo) result.data;
                            FPSessionLoginView.showLoginView(1, fpUid, fpUserId, loginInfo);
                        } else {
                            FPToast.show(result.msg, false);
                        }
                    });
                }
            } else {
                isFinishOpenUserCenter = true;
                CallbackManager.getInstance().setBindRoleFail(-10000);
            }
        });
    }

    /**
     * Has no busy flag or fast-click guard, so repeated calls each start a request. It fetches
     * login info for fpUid and shows the session login view in mode 2, with -1L where
     * openUserCenter passes fpUserId. On a server error it shows the message and reports
     * result.code as the failure.
     */
    public void verifyAccount(long fpUid, FPAccountVerifyCallback verifyCallback) {
        CallbackManager.getInstance().attachVerifyCallback(verifyCallback);
        checkInit(ready -> {
            if (ready) {
                FPAccountAPI.getLoginInfo(fpUid, result -> {
                    if (result.code == 0) {
                        FPLoginInfo loginInfo = (FPLoginInfo) result.data;
                        FPSessionLoginView.showLoginView(2, fpUid, -1L, loginInfo);
                    } else {
                        FPToast.show(result.msg, false);
                        CallbackManager.getInstance().setVerifyAccountFail(result.code);
                        CallbackManager.getInstance().callVerifyAccount();
                    }
                });
            } else {
                CallbackManager.getInstance().setVerifyAccountFail(-10000);
                CallbackManager.getInstance().callVerifyAccount();
            }
        });
    }

    /**
     * Receives whether a config is available. true lets the calling flow continue.
     */
    public interface OnCheckInitListener {
        void onResult(boolean ready);
    }
}
