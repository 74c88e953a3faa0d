/*
 * Gathers what one HTTP call needs (url, method, body, headers, timeout, retries and where the
 * callback runs) in package-private fields set by chained calls that each return this. start()
 * hands the object to KGHttp.add, and the package-private build() fills in the method and body
 * left unset. A setter called twice keeps the last value; only addHeader appends, so repeated
 * header names are all kept.
 */
package com.lorlabex.tools.http;

import java.util.ArrayList;

/**
 * A request for KGHttp, built fluently and sent by start():
 * {@code new KGRequest().url(u).post().body(b).callback(c).start()}.
 */
public class KGRequest {

    private static final int DEFAULT_TIMEOUT = 15000;

    String url;
    /** "GET" or "POST"; left unset, build() picks POST when a body was given and GET otherwise. */
    String requestMethod;
    KGRequestBody requestBody;
    /** Flat list of name, value pairs. */
    final ArrayList<String> headers = new ArrayList<>();
    int timeout = DEFAULT_TIMEOUT;
    boolean isUseEncode;
    boolean isOnWorkThread;
    Callback callback;
    /**
     * Both retry fields stay 0 unless retryCount and retryInterval are called.
     */
    int maxRetryCount;
    long retryInterval;

    public KGRequest url(String url) {
        this.url = url;
        return this;
    }

    public KGRequest get() {
        requestMethod = "GET";
        return this;
    }

    public KGRequest post() {
        requestMethod = "POST";
        return this;
    }

    public KGRequest body(KGRequestBody body) {
        requestBody = body;
        return this;
    }

    /** URL-encodes the values of a GET query. */
    public KGRequest encode() {
        isUseEncode = true;
        return this;
    }

    public KGRequest addHeader(String name, String value) {
        headers.add(name);
        headers.add(value);
        return this;
    }

    /** Connect and read timeout, in milliseconds. */
    public KGRequest timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public KGRequest retryCount(int count) {
        maxRetryCount = count;
        return this;
    }

    public KGRequest retryInterval(long intervalMs) {
        retryInterval = intervalMs;
        return this;
    }

    /** Runs the callback on the request's own thread instead of the UI thread. */
    public KGRequest backOnThread() {
        isOnWorkThread = true;
        return this;
    }

    public KGRequest callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /** Sends the request on a new thread. */
    public void start() {
        KGHttp.add(this);
    }

    /** Fills in what was left unset; running it again changes nothing. */
    KGRequest build() {
        // The method is chosen before the empty body is filled in; in the other order requestBody
        // would never be null here and every request would become POST. Example: body(b) without
        // post() gives POST, and a bare url() gives GET with an empty form body.
        if (requestMethod == null) {
            requestMethod = requestBody == null ? "GET" : "POST";
        }
        if (requestBody == null) {
            requestBody = new KGRequestBody();
        }
        return this;
    }
}
