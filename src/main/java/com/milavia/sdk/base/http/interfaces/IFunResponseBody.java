/*
 * A reply body that can be read as text, as bytes or as a stream, and that must be closed.
 */
package com.milavia.sdk.base.http.interfaces;

import java.io.Closeable;
import java.io.InputStream;

public interface IFunResponseBody extends Closeable {

    /**
     * -1 when unknown.
     */
    long contentLength();

    String contentType();

    String string();

    byte[] bytes();

    InputStream byteStream();

    @Override
    void close();
}
