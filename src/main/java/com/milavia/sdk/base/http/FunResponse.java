/*
 * Holds one HTTP reply: its status, its message, the request it answers, and a body that is pulled
 * into memory once and then shared by the byte, text and JSON views. An HTTP client builds it
 * through the Builder. Callers read it and then close it, which closes the underlying body.
 */
package com.milavia.sdk.base.http;

import com.milavia.sdk.base.http.interfaces.IFunResponseBody;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.milavia.sdk.base.utils.FunJson;

import org.json.JSONObject;

import java.io.Closeable;

/**
 * A reply. The body is read once, on the first body*() call, and kept, so bodyString() and then
 * bodyJson() both work. There is no body when httpCode is -1.
 */
public final class FunResponse implements Closeable {

    private final FunRequest mRequest;
    private final int mHttpCode;
    private final String mMsg;
    private final IFunResponseBody mBody;
    /**
     * Caches the body; it stays null until a call to bodyBytes() gets a non-null array.
     */
    private byte[] mBodyBytes;

    private FunResponse(Builder builder) {
        mRequest = builder.mRequest;
        mHttpCode = builder.mHttpCode;
        mMsg = builder.mMsg;
        mBody = builder.mBody;
    }

    public FunRequest request() {
        return mRequest;
    }

    public int httpCode() {
        return mHttpCode;
    }

    public String msg() {
        return mMsg;
    }

    public IFunResponseBody responseBody() {
        return mBody;
    }

    public boolean isSuccessful() {
        // Only statuses 200 to 299 count as success; a 304, or the -1 of a transport failure, does
        // not.
        return mHttpCode >= 200 && mHttpCode < 300;
    }

    /**
     * Null when there is no body.
     */
    public synchronized byte[] bodyBytes() {
        // synchronized so that two threads asking at once cannot both read the body; if bytes()
        // returns null, the read is tried again on the next call.
        if (mBodyBytes == null && mBody != null) {
            mBodyBytes = mBody.bytes();
        }
        return mBodyBytes;
    }

    /**
     * The body as UTF-8 text; null when there is no body.
     */
    public String bodyString() {
        byte[] bytes = bodyBytes();
        // Always decoded as UTF-8, whatever charset the content type names.
        return bytes == null ? null : new String(bytes, FunIOUtil.UTF8_CHARSET);
    }

    /**
     * Never null: a missing or malformed body gives an empty object.
     */
    public JSONObject bodyJson() {
        return FunJson.toJObject(bodyString());
    }

    public long bodyContentLength() {
        // Returns -1 both when there is no body and when the body reports an unknown length.
        return mBody == null ? -1 : mBody.contentLength();
    }

    public String bodyContentType() {
        return mBody == null ? null : mBody.contentType();
    }

    @Override
    public void close() {
        // Closes only the body source; bytes already cached in mBodyBytes stay readable.
        FunIOUtil.close(mBody);
    }

    public static final class Builder {
        private FunRequest mRequest;
        /**
         * Defaults to 0 if never set, which isSuccessful() treats as a failure.
         */
        private int mHttpCode;
        private String mMsg;
        private IFunResponseBody mBody;

        public Builder request(FunRequest request) {
            mRequest = request;
            return this;
        }

        public Builder httpCode(int httpCode) {
            mHttpCode = httpCode;
            return this;
        }

        public Builder msg(String msg) {
            mMsg = msg;
            return this;
        }

        public Builder body(IFunResponseBody body) {
            mBody = body;
            return this;
        }

        public FunResponse build() {
            return new FunResponse(this);
        }
    }
}
