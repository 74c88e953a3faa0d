/*
 * Hands back an account call's result through one string-typed method.
 */
package com.lorlabex.privacy;

/**
 * The result of an account call (restore, deletion page) as a JSON string {"code":…,"msg":…}.
 */
public interface AccountCallback {
    void onResult(String result);
}
