/*
 * A hook set on a FunRequest that may swap the response for another one.
 */
package com.milavia.sdk.base.http.interfaces;

import com.milavia.sdk.base.http.FunResponse;

/**
 * Replaces a response before delivery, on the worker thread; a throw turns it into a failure.
 */
public interface IFunResponseInterceptor {

    FunResponse handleResponse(FunResponse response);
}
