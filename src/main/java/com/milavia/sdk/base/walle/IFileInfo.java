/*
 * Describes a file to upload through its name, MIME type, media type number and a way to open a
 * stream, with close() for cleanup after the data is sent.
 */
package com.milavia.sdk.base.walle;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file to upload, read from a path or a content Uri. close() runs once its data has been sent.
 */
public interface IFileInfo extends Closeable {

    /**
     * Opens the content of a file in place of its own openInputStream().
     */
    interface IFileInfoInputStream {
        /**
         * Lets a caller supply its own way to read a file's content, given the file being read.
         */
        InputStream openInputStream(IFileInfo fileInfo) throws IOException;
    }

    String getStringPath();

    String getName();

    String getMimeType();

    /**
     * A MediaFileUtil type; 0 when unknown.
     */
    int getFileType();

    InputStream openInputStream() throws IOException;

    @Override
    void close() throws IOException;
}
