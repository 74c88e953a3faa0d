/*
 * Two-valued region switch read by the account SDK; FPInfo defaults to GLOBAL.
 */
package com.obterex.sdk.account;

/**
 * The game's region: CN uses the mainland look and texts, GLOBAL the rest.
 */
public enum FPAccountAreaEnum {
    CN,
    GLOBAL
}
