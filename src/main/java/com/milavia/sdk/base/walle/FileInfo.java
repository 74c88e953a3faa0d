/*
 * Presents a java.io.File as an IFileInfo. The name, MIME type and media type number are derived
 * from the path when the object is built, and close() can delete the file.
 */
package com.milavia.sdk.base.walle;

import com.milavia.sdk.base.utils.MediaFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A local file; name and type come from its path. With setNeedDelete(true) (a temporary copy),
 * close() deletes it.
 */
public class FileInfo implements IFileInfo {
    private final File file;
    private final MediaFileUtil.MediaFileType fileType;
    private boolean needDelete;

    public FileInfo(File file) {
        this.file = file;
        // Looked up once. It is null when the extension is not in MediaFileUtil's table, which
        // getMimeType and getFileType then report as null and 0.
        this.fileType = MediaFileUtil.getFileType(file.getPath());
    }

    public void setNeedDelete(boolean needDelete) {
        this.needDelete = needDelete;
    }

    @Override
    public String getStringPath() {
        return file.getPath();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getMimeType() {
        return fileType == null ? null : fileType.getMimeType();
    }

    @Override
    public int getFileType() {
        return fileType == null ? 0 : fileType.getFileType();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // Each call opens a new stream for the caller to close; close() on this object does not
        // close it.
        return new FileInputStream(file);
    }

    @Override
    public void close() throws IOException {
        if (needDelete) {
            // The boolean result of delete() is not used, so close() returns the same way whether
            // or not the file was removed.
            file.delete();
        }
    }
}
