/*
 * Sends a request by its method, and hands the finished response to the main thread when the
 * request asks for that.
 */
package com.milavia.sdk.base.http.interfaces;

import com.milavia.sdk.base.http.impl.RequestWrapper;
import com.milavia.sdk.base.http.impl.ResponseWrapper;

/**
 * Sends a wrapped request; each do* ends with the request's onComplete.
 */
public interface IFunRequestWorker {

    void doPost(RequestWrapper request);

    void doGet(RequestWrapper request);

    void sendResponseToUIThread(ResponseWrapper response);
}
