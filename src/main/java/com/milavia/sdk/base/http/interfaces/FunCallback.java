/*
 * Receives an asynchronous request's result, with one method for a successful reply and one for a
 * failure.
 */
package com.milavia.sdk.base.http.interfaces;

import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunResponse;

/**
 * Gets a request's outcome: a 2xx reply, or the failure. The response is closed when the call
 * returns, so its body must be read inside it.
 */
public interface FunCallback {

    void onResponse(FunResponse response);

    /**
     * e.httpCode() tells a transport failure (-1) apart from an HTTP status outside 2xx.
     */
    void onFailure(FunHttpException e);
}
