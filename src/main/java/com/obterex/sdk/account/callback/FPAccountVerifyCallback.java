/*
 * Callback ending an account flow: onSuccess with the user, or onFail with an error code.
 */
package com.obterex.sdk.account.callback;

import com.obterex.sdk.account.bean.FPUser;

/**
 * The result of one account flow (login, switch, bind, verify).
 */
public interface FPAccountVerifyCallback {
    void onSuccess(FPUser user);

    void onFail(int code);
}
