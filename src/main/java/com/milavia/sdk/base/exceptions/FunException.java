/*
 * Checked exception that keeps both a message and the underlying cause.
 */
package com.milavia.sdk.base.exceptions;

/**
 * A checked failure of the Fun base, such as an unknown host reported by FunHttpClient.
 */
public class FunException extends Exception {

    public FunException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
