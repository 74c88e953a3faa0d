/*
 * Unchecked error thrown, for example by FunChecker, when the SDK's own API is used wrongly.
 */
package com.milavia.sdk.base.exceptions;

/**
 * A mistake of the calling code (a missing argument, a misuse of an API), found while developing.
 * Unchecked, and let through by the HTTP delivery that swallows other errors.
 */
public class FunDevTimeException extends RuntimeException {

    public FunDevTimeException(String msg) {
        super(msg);
    }
}
