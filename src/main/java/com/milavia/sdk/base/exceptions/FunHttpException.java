/*
 * Wraps an HTTP failure and derives the status code, the body text and a one-line summary from
 * whichever response is attached.
 */
package com.milavia.sdk.base.exceptions;

import com.milavia.sdk.base.http.FunResponse;

/**
 * A failed request: a transport error (httpCode -1) or a reply outside 2xx. The response is
 * attached before the callback sees it.
 */
public class FunHttpException extends Exception {

    /**
     * Set after construction; while it is null, every accessor falls back to the no-reply values.
     */
    private FunResponse mResponse;

    public FunHttpException(Exception e) {
        super(e);
    }

    public FunHttpException(String msg) {
        super(msg);
    }

    public void setResponse(FunResponse response) {
        mResponse = response;
    }

    public FunResponse response() {
        return mResponse;
    }

    /**
     * -1 when no reply came.
     */
    public int httpCode() {
        return mResponse == null ? -1 : mResponse.httpCode();
    }

    /**
     * The reply's body as text, or null when there is none.
     */
    public String bodyString() {
        // The body is read through FunResponse, which caches it, so repeated calls read the stream
        // only once.
        return mResponse == null ? null : mResponse.bodyString();
    }

    public String httpInfo() {
        // With no response attached, the summary uses the exception's own message, e.g. "httpCode:
        // -1, msg: (message), url: null, body: null".
        return "httpCode: " + httpCode()
                + ", msg: " + (mResponse == null ? getMessage() : mResponse.msg())
                + ", url: " + (mResponse == null || mResponse.request() == null ? null : mResponse.request().url())
                + ", body: " + bodyString();
    }
}
