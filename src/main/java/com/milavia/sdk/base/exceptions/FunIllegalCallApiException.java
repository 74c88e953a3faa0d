/*
 * Unchecked exception for calling an SDK method at a time or in a way it forbids.
 */
package com.milavia.sdk.base.exceptions;

/**
 * An API called when it may not be, such as a response body parsed a second time.
 */
public class FunIllegalCallApiException extends RuntimeException {

    public FunIllegalCallApiException(String msg) {
        super(msg);
    }
}
