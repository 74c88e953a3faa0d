/*
 * Wraps an HttpURLConnection response so its body can be read once, as a String, a byte array or a
 * stream. Each read path builds an InputStreamWrapper, which picks the success or error stream and
 * unzips gzip-encoded data. checkParsedAndSet allows only one read. When the body is created for
 * the UI thread, the constructor reads the whole body at once and string() and bytes() then serve
 * those cached bytes. Closing the body disconnects the connection.
 */
package com.milavia.sdk.base.http;

import com.milavia.sdk.base.exceptions.FunIllegalCallApiException;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.IFunResponseBody;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class FunResponseBody implements IFunResponseBody {
    private final HttpURLConnection conn;
    private final String contentType;
    private final long contentLength;
    private final byte[] bytes;
    /**
     * Set by the first read through checkParsedAndSet. Any later read that is not served from
     * cached bytes throws FunIllegalCallApiException.
     */
    private boolean isParsed;

    private FunResponseBody(HttpURLConnection conn, boolean inUiThread) {
        this.conn = conn;
        this.contentType = conn.getContentType();
        this.contentLength = FunHttpHelper.responseContentLength(conn);
        // The bytes field is still null while bytes() runs here, so it reads the stream and marks
        // the body parsed. Afterwards string() and bytes() use the cache, while byteStream()
        // throws.
        this.bytes = inUiThread ? bytes() : null;
    }

    @Override
    public long contentLength() {
        return this.contentLength;
    }

    @Override
    public String contentType() {
        return this.contentType;
    }

    @Override
    public String string() {
        if (this.bytes != null) {
            // Cached bytes are always decoded as UTF-8, whatever charset the Content-Type names.
            return new String(this.bytes, FunIOUtil.UTF8_CHARSET);
        }
        checkParsedAndSet();
        return FunIOUtil.readString(new InputStreamWrapper(this));
    }

    @Override
    public byte[] bytes() {
        if (this.bytes != null) {
            return this.bytes;
        }
        checkParsedAndSet();
        return FunIOUtil.toByteArray(new InputStreamWrapper(this));
    }

    @Override
    public InputStream byteStream() {
        checkParsedAndSet();
        return new InputStreamWrapper(this);
    }

    void checkParsedAndSet() {
        if (isParsed) {
            throw new FunIllegalCallApiException("[FunResponseBody] Disallow repeated parsing");
        }
        isParsed = true;
    }

    @Override
    public String toString() {
        return "FunResponseBody{" +
                "contentType='" + contentType + '\'' +
                ", contentLength=" + contentLength +
                '}';
    }

    @Override
    public void close() {
        FunLog.d("********** FunResponseBody # close **********");
        final HttpURLConnection conn = this.conn;
        // Returns early when there is no connection. Failures from disconnect are logged, not
        // rethrown.
        if (conn == null) {
            return;
        }
        try {
            conn.disconnect();
        } catch (Throwable tr) {
            FunLog.e("[FunResponseBody|close] close connection failed", tr);
        }
    }

    public static FunResponseBody create(HttpURLConnection conn, boolean inUiThread) {
        return new FunResponseBody(conn, inUiThread);
    }

    private static class InputStreamWrapper extends InputStream {
        private final FunResponseBody mBody;
        private InputStream mInputStream;

        private InputStreamWrapper(FunResponseBody body) {
            this.mBody = body;
            // HttpURLConnection.getInputStream throws for error status codes such as 404, so
            // falling back to the error stream still exposes the server's response body.
            InputStream is;
            try {
                is = body.conn.getInputStream();
            } catch (Exception e) {
                is = body.conn.getErrorStream();
            }
            String encoding = body.conn.getContentEncoding();
            // Content-Encoding is compared case-insensitively. If wrapping in GZIPInputStream
            // fails, mInputStream stays null and the empty fallback below applies.
            if (is != null && encoding != null && "gzip".equals(encoding.toLowerCase(Locale.ENGLISH))) {
                try {
                    mInputStream = new GZIPInputStream(is);
                } catch (Exception e) {
                    FunLog.d("[FunResponseBody|InputStreamWrapper] unzip stream failed");
                }
            } else {
                mInputStream = is;
            }

            if (mInputStream == null) {
                // Keeps the delegate non-null, so a missing body reads as empty instead of failing
                // on a null stream.
                mInputStream = new ByteArrayInputStream(new byte[0]);
            }
        }

        @Override
        public int read() throws IOException {
            return mInputStream.read();
        }

        @Override
        public int read(byte[] bytes) throws IOException {
            return mInputStream.read(bytes);
        }

        @Override
        public int read(byte[] bytes, int off, int len) throws IOException {
            return mInputStream.read(bytes, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return mInputStream.skip(n);
        }

        @Override
        public int available() throws IOException {
            return mInputStream.available();
        }

        @Override
        public void close() {
            // Passes both the delegate stream and the owning body to FunIOUtil.close; the body's
            // own close() disconnects the connection.
            FunIOUtil.close(mInputStream, mBody);
        }

        @Override
        public synchronized void mark(int readlimit) {
            mInputStream.mark(readlimit);
        }

        @Override
        public synchronized void reset() throws IOException {
            mInputStream.reset();
        }

        @Override
        public boolean markSupported() {
            return mInputStream.markSupported();
        }
    }
}
