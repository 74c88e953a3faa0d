/*
 * Plain holder of a game role's display data, passed to FPAccountSDK.bind.
 */
package com.obterex.sdk.account;

/**
 * The game role being bound to an account: its nickname shows on the bind screen.
 */
public class FPRole {
    public String nickName;
    public String avatar;
}
