/*
 * Singleton entry point for accounts. init stores the host's FPInfo and then starts
 * AccountInternal. login, bind, switchAccount, openUserCenter and verifyAccount each forward to
 * the one AccountInternal. getFpInfo hands back the stored settings, which are an empty FPInfo
 * before init.
 */
package com.obterex.sdk.account;

import com.obterex.sdk.account.callback.FPAccountVerifyCallback;
import com.obterex.sdk.account.impl.AccountInternal;

/**
 * The account SDK's public face: one FPInfo and one AccountInternal per process, each call handed
 * on to AccountInternal.
 */
public final class FPAccountSDK {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile FPAccountSDK instance;

    /**
     * Starts as an empty FPInfo, so callers that read it before init never see null.
     */
    private FPInfo fpInfo = new FPInfo();
    private final AccountInternal accountInternal = new AccountInternal();

    private FPAccountSDK() {
    }

    public static FPAccountSDK getInstance() {
        // The unlocked check serves every call after the first. The second check, under the lock,
        // stops two threads that both saw null from making two instances.
        if (instance == null) {
            synchronized (FPAccountSDK.class) {
                if (instance == null) {
                    instance = new FPAccountSDK();
                }
            }
        }
        return instance;
    }

    /**
     * The info is stored first, because AccountInternal.init reads it.
     */
    public void init(FPInfo info) {
        fpInfo = info;
        accountInternal.init();
    }

    public FPInfo getFpInfo() {
        return fpInfo;
    }

    public void login(FPAccountVerifyCallback callback) {
        accountInternal.login(callback);
    }

    public void bind(FPRole role, FPAccountVerifyCallback callback) {
        accountInternal.bindRole(role, callback);
    }

    /**
     * Shows the login screen (quick login from history when there is any), as login's own
     * fallback does; the saved session is not resumed silently.
     */
    public void switchAccount(FPAccountVerifyCallback callback) {
        accountInternal.switchAccount(false, callback);
    }

    /**
     * fpid is the role's fpid, marked in the user centre's role list.
     */
    public void openUserCenter(long fpUid, long fpid) {
        accountInternal.openUserCenter(fpUid, fpid);
    }

    public void verifyAccount(long fpUid, FPAccountVerifyCallback callback) {
        accountInternal.verifyAccount(fpUid, callback);
    }
}
