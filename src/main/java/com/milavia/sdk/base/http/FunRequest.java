/*
 * Describes one HTTP call: its URL, method, timeout, body, headers, delivery thread and an
 * optional response interceptor. The Builder collects these values through chained setters, and
 * build() copies them into final fields, which an HTTP client then reads through the getters.
 * Without further setup a request is a GET with a 15000 ms timeout, and its callback is delivered
 * off the main thread.
 */
package com.milavia.sdk.base.http;

import com.milavia.sdk.base.http.interfaces.IFunResponseInterceptor;

/**
 * An immutable HTTP request, made by its Builder. GET unless post() is called.
 */
public final class FunRequest {

    /**
     * Used for connect and for each read when the builder sets no timeout; 0 would wait forever.
     */
    private static final int DEFAULT_TIMEOUT = 15000;

    private final String mUrl;
    private final String mMethod;
    private final int mTimeout;
    private final FunRequestBody mBody;
    /**
     * The header object is the builder's own instance rather than a copy, so a header added to the
     * builder after build() also shows up here.
     */
    private final FunHeader mHeaders;
    private final boolean mToUIThread;
    /**
     * Null unless setResponseInterceptor was called.
     */
    private final IFunResponseInterceptor mResponseInterceptor;

    private FunRequest(Builder builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        mTimeout = builder.mTimeout;
        mBody = builder.mBody;
        mHeaders = builder.mHeaders;
        mToUIThread = builder.mToUIThread;
        mResponseInterceptor = builder.mResponseInterceptor;
    }

    public String url() {
        return mUrl;
    }

    /**
     * "GET" or "POST".
     */
    public String method() {
        return mMethod;
    }

    /**
     * In milliseconds.
     */
    public int timeout() {
        return mTimeout;
    }

    public FunRequestBody body() {
        return mBody;
    }

    public FunHeader headers() {
        return mHeaders;
    }

    /**
     * True when the callback runs on the main thread; the body is then read on the worker first.
     */
    public boolean isToUIThread() {
        return mToUIThread;
    }

    public IFunResponseInterceptor responseInterceptor() {
        return mResponseInterceptor;
    }

    public static final class Builder {
        private String mUrl;
        /**
         * get() only resets the method; a body stored by an earlier post() stays in mBody.
         */
        private String mMethod = "GET";
        private int mTimeout = DEFAULT_TIMEOUT;
        private FunRequestBody mBody;
        private final FunHeader mHeaders = new FunHeader();
        private boolean mToUIThread;
        private IFunResponseInterceptor mResponseInterceptor;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Builder get() {
            mMethod = "GET";
            return this;
        }

        public Builder post(FunRequestBody body) {
            mMethod = "POST";
            mBody = body;
            return this;
        }

        /**
         * Duplicate names are kept in order; FunHeader.get returns the last one added.
         */
        public Builder addHeader(String name, String value) {
            mHeaders.add(name, value);
            return this;
        }

        public Builder toUIThread() {
            mToUIThread = true;
            return this;
        }

        /**
         * Stored in milliseconds exactly as given; 0 or a negative value is not replaced by the
         * default.
         */
        public Builder timeout(int timeoutMillis) {
            mTimeout = timeoutMillis;
            return this;
        }

        public Builder setResponseInterceptor(IFunResponseInterceptor interceptor) {
            mResponseInterceptor = interceptor;
            return this;
        }

        /**
         * Nothing is checked here, so a request with a null URL still builds.
         */
        public FunRequest build() {
            return new FunRequest(this);
        }
    }
}
