/*
 * Stream helpers that never throw on I/O: closing logs and skips failures, and reading returns
 * empty results instead of errors.
 */
package com.milavia.sdk.base.utils;

import com.milavia.sdk.base.log.FunLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class FunIOUtil {

    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    /**
     * Closes each one quietly; nulls are skipped and a failure does not stop the rest.
     */
    public static void close(Closeable... closeables) {
        // Covers a null varargs array, as in close((Closeable[]) null), which is different from
        // null elements inside it.
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable == null) continue;
            try {
                closeable.close();
            } catch (Throwable e) {
                FunLog.w("[FunIOUtil|close] close failed", e);
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; "" if reading fails.
     */
    public static String readString(InputStream is) {
        // Because toByteArray returns an empty array on failure, any bytes read before the error
        // are dropped; a failed read and an empty stream both give "".
        return new String(toByteArray(is), UTF8_CHARSET);
    }

    /**
     * Reads the whole stream and closes it; an empty array if reading fails.
     */
    public static byte[] toByteArray(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // Reads at most 4096 bytes at a time; a 10000-byte stream can take reads of 4096, 4096
            // and 1808, and then gets -1.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return os.toByteArray();
        } catch (Exception e) {
            FunLog.w("[FunIOUtil|toByteArray] read stream failed", e);
            return new byte[0];
        } finally {
            // Runs on both paths, so the stream is always closed. A null stream makes read throw
            // an exception, which is caught above and gives an empty array.
            close(is);
        }
    }
}
