/*
 * Holds one callback for each of four account flows: switch, bind, verify and login. Each flow
 * also has a success flag and a failure code. The expected order is attach, then set…Success or
 * set…Fail while the flow runs, then call…, which reports the outcome. A recorded success calls
 * onSuccess with AccountManager's current user; otherwise onFail receives the stored code.
 * Everything lives in a single lazily created instance, so each flow has one pending callback at a
 * time.
 */
package com.obterex.sdk.account.impl;

import com.obterex.sdk.account.callback.FPAccountVerifyCallback;

public class CallbackManager {

    private FPAccountVerifyCallback fpAccountSwitchCallback;
    private FPAccountVerifyCallback fpAccountBindCallback;
    private FPAccountVerifyCallback fpAccountVerifyCallback;
    private FPAccountVerifyCallback fpAccountLoginCallback;

    private boolean isBindRoleSuccess = false;
    /**
     * Failure codes start at -1, which is what onFail receives if no code was recorded.
     */
    private int bindRoleCode = -1;

    private boolean isSwitchAccountSuccess = false;
    private int switchAccountCode = -1;

    private boolean isVerifyAccountSuccess = false;
    private int verifyAccountCode = -1;

    private boolean isLoginAccountSuccess = false;
    private int loginAccountCode = -1;

    private static CallbackManager instance;

    public static CallbackManager getInstance() {
        if (instance == null) {
            instance = new CallbackManager();
        }
        return instance;
    }

    /**
     * Attaching resets the success flag but not the failure code. A code from an earlier attempt
     * is still reported if this attempt fails without setting a new one.
     */
    public void attachSwitchCallback(FPAccountVerifyCallback callback) {
        fpAccountSwitchCallback = callback;
        isSwitchAccountSuccess = false;
    }

    public void attachBindCallback(FPAccountVerifyCallback callback) {
        fpAccountBindCallback = callback;
        isBindRoleSuccess = false;
    }

    public void attachVerifyCallback(FPAccountVerifyCallback callback) {
        fpAccountVerifyCallback = callback;
        isVerifyAccountSuccess = false;
    }

    public void attachLoginCallback(FPAccountVerifyCallback callback) {
        fpAccountLoginCallback = callback;
        isLoginAccountSuccess = false;
    }

    public void setBindRoleSuccess() {
        isBindRoleSuccess = true;
    }

    /**
     * Stores only the code and leaves the success flag as it is. If success was already set,
     * callBindRole still reports success.
     */
    public void setBindRoleFail(int code) {
        bindRoleCode = code;
    }

    /**
     * With no callback attached nothing is delivered, and the outcome stays stored until the next
     * attach resets the flag.
     */
    public void callBindRole() {
        if (isBindRoleSuccess) {
            if (null != fpAccountBindCallback) {
                fpAccountBindCallback.onSuccess(AccountManager.getInstance().getFpUser());
            }
        } else {
            if (null != fpAccountBindCallback) {
                fpAccountBindCallback.onFail(bindRoleCode);
            }
        }
    }

    public void setSwitchAccountSuccess() {
        isSwitchAccountSuccess = true;
    }

    public void setSwitchAccountFail(int code) {
        switchAccountCode = code;
    }

    /**
     * Same delivery rule as callBindRole, using the switch callback, flag and code.
     */
    public void callSwitchAccount() {
        if (isSwitchAccountSuccess) {
            if (null != fpAccountSwitchCallback) {
                fpAccountSwitchCallback.onSuccess(AccountManager.getInstance().getFpUser());
            }
        } else {
            if (null != fpAccountSwitchCallback) {
                fpAccountSwitchCallback.onFail(switchAccountCode);
            }
        }
    }

    public void setVerifyAccountSuccess() {
        isVerifyAccountSuccess = true;
    }

    public void setVerifyAccountFail(int code) {
        verifyAccountCode = code;
    }

    /**
     * Delivers the verify outcome; the user passed to onSuccess is whatever AccountManager
     * currently holds, not a value captured when success was set.
     */
    public void callVerifyAccount() {
        if (isVerifyAccountSuccess) {
            if (null != fpAccountVerifyCallback) {
                fpAccountVerifyCallback.onSuccess(AccountManager.getInstance().getFpUser());
            }
        } else {
            if (null != fpAccountVerifyCallback) {
                fpAccountVerifyCallback.onFail(verifyAccountCode);
            }
        }
    }

    public void setLoginAccountSuccess() {
        isLoginAccountSuccess = true;
    }

    public void setLoginAccountFail(int code) {
        loginAccountCode = code;
    }

    /**
     * Delivers the login outcome with the same success-or-code rule as the other three flows.
     */
    public void callLoginAccount() {
        if (isLoginAccountSuccess) {
            if (null != fpAccountLoginCallback) {
                fpAccountLoginCallback.onSuccess(AccountManager.getInstance().getFpUser());
            }
        } else {
            if (null != fpAccountLoginCallback) {
                fpAccountLoginCallback.onFail(loginAccountCode);
            }
        }
    }


}
