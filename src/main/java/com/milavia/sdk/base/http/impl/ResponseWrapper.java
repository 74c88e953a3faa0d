/*
 * Gathers the status, message, body and exception for one request while the worker runs, then
 * builds the final FunResponse, optionally through the request's response interceptor. As a
 * Runnable it then reports that response to the callback and closes it. The order matters: the
 * setters first, then handleResponseInterceptor, then run. run reads finalResponse, which only the
 * interceptor step assigns.
 */
package com.milavia.sdk.base.http.impl;

import com.milavia.sdk.base.exceptions.FunDevTimeException;
import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.FunResponseBody;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public final class ResponseWrapper implements Runnable {
    private final FunRequest request;
    private final FunCallback callback;
    private final FunResponse.Builder responseBuilder;
    /**
     * Final Response
     */
    private FunResponse finalResponse;
    /**
     * Starts at 0, which counts as failure, so a request the worker never touched goes to
     * onFailure. run decides success from this field, not from the built response.
     */
    private int httpCode;
    private String httpMessage;
    private FunHttpException httpException;

    ResponseWrapper(FunRequest request, FunCallback callback) {
        this.request = request;
        this.callback = callback;
        responseBuilder = new FunResponse.Builder();
        responseBuilder.request(request);
    }

    void setHttpCode(int code) {
        this.httpCode = code;
        responseBuilder.httpCode(code);
    }

    void setMessage(String msg) {
        httpMessage = msg;
        responseBuilder.msg(msg);
    }

    void setHttpUrlConnection(HttpURLConnection conn) {
        responseBuilder.body(FunResponseBody.create(conn, request.isToUIThread()));
    }

    void setHttpException(Exception e) {
        // The first exception is kept. For example, when an interceptor fails after a network
        // error, the network error is what reaches onFailure.
        if (httpException == null) {
            httpException = new FunHttpException(e);
        }
        if (e instanceof SocketTimeoutException) {
            // httpException is already set at this point, so the timeout text reaches only the
            // built response's message, not the exception.
            setMessage(e.getLocalizedMessage());
        }
    }

    void handleResponseInterceptor() {
        if (request.responseInterceptor() == null) {
            // Building here freezes the builder's state. Setters called afterwards change the
            // fields that run checks, but not finalResponse.
            finalResponse = responseBuilder.build();
        } else {
            // handle Interceptor
            FunResponse fpResponse = responseBuilder.build();
            try {
                finalResponse = request.responseInterceptor().handleResponse(fpResponse);
            } catch (Exception e) {
                FunLog.w("[ResponseRunnable] handle final response error", e);
                // Forces the failure path in run, whatever status the server returned.
                setHttpCode(-1);
                setHttpException(e);
                setMessage("[ResponseWrapper] handle Interceptor failed");
                // The replacement response keeps the original body, so it is still reachable from
                // what the callback receives.
                finalResponse = createResponseInterceptError(fpResponse);
                if (e instanceof FunDevTimeException) {
                    // Rethrown after finalResponse is set. The exception propagates out of
                    // onComplete to the executor thread or to the caller of callSync.
                    throw e;
                }
            }
        }
    }

    FunResponse response() {
        return finalResponse;
    }

    @Override
    public void run() {
        try {
            // Success depends on the stored httpCode. A response code rewritten by the interceptor
            // does not change which callback runs.
            if (isHttpSuccessful()) {
                if (callback != null) {
                    callback.onResponse(finalResponse);
                }
            } else {
                if (httpException == null) {
                    // For example, a 404 with no exception produces a FunHttpException built from
                    // the status message, such as "Not Found".
                    httpException = new FunHttpException(httpMessage);
                }
                // attach the final response to the exception
                httpException.setResponse(finalResponse);

                if (callback != null) {
                    callback.onFailure(httpException);
                }
            }
        } catch (Throwable e) {
            // Exceptions thrown by the callback are logged and swallowed. The only exception is
            // FunDevTimeException, which is rethrown.
            FunLog.w("[ResponseWrapper] handle response error", e);
            if (e instanceof FunDevTimeException) {
                throw e;
            }
        } finally {
            // The response is closed as soon as the callback returns, so callbacks must finish
            // reading the body before returning.
            FunIOUtil.close(finalResponse);
        }
    }

    /**
     * Returns true if the response code is in the range [200..300).
     */
    private boolean isHttpSuccessful() {
        // For example, 204 counts as success, while 304 and the error marker -1 do not.
        return httpCode >= 200 && httpCode < 300;
    }

    private FunResponse createResponseInterceptError(FunResponse fpResponse) {
        return new FunResponse.Builder()
                .request(fpResponse.request())
                .httpCode(-1)
                .msg("[ResponseWrapper] handle interceptor failed")
                .body(fpResponse.responseBody())
                .build();
    }
}
