/*
 * Binds one FunRequest to the worker that performs it and to a new ResponseWrapper that collects
 * the result. run dispatches by method name, and the worker then calls back into onComplete.
 * onComplete applies the response interceptor and then either stops, on the synchronous path
 * through execute, or delivers the result to the callback on the UI thread or the current thread.
 */
package com.milavia.sdk.base.http.impl;

import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.http.interfaces.IFunRequestWorker;
import com.milavia.sdk.base.log.FunLog;

/**
 * @Description Request Wrapper
 */
public final class RequestWrapper implements Runnable {

    private final IFunRequestWorker requestWorker;
    final FunRequest realRequest;
    final ResponseWrapper response;
    /**
     * Set only by execute, before run, so onComplete knows not to deliver or close the response.
     */
    private boolean sync;

    RequestWrapper(IFunRequestWorker doRequest, FunRequest request, FunCallback callback) {
        requestWorker = doRequest;
        realRequest = request;
        response = new ResponseWrapper(request, callback);
    }

    void onComplete() {
        // handle interceptor
        response.handleResponseInterceptor();
        if (sync) {
            // execute hands the open response to its caller, who reads and closes it.
            return;
        }
        if (realRequest.isToUIThread()) {
            requestWorker.sendResponseToUIThread(response);
        } else {
            // Delivers on the current thread, which for call is an executor thread.
            response.run();
        }
    }

    FunResponse execute(){
        sync = true;
        run();
        // For an unsupported method no worker runs, so onComplete is never reached and this
        // returns null.
        return response.response();
    }

    @Override
    public void run() {
        // The match is exact and case-sensitive, so "get" falls to default. On the async path its
        // callback is then never invoked.
        switch (realRequest.method()) {
            case "GET":
                requestWorker.doGet(this);
                break;
            case "POST":
                requestWorker.doPost(this);
                break;
            default:
                FunLog.e("[RequestRunnable|run] Unsupported type: {0}", realRequest.method());
                break;
        }
    }
}
