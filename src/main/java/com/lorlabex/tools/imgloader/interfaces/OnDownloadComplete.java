/*
 * Callback through which ICache.loadFileFromNet answers once a request's download ends.
 */
package com.lorlabex.tools.imgloader.interfaces;

import com.lorlabex.tools.imgloader.Request;

import java.io.File;

public interface OnDownloadComplete {

    /**
     * file is null when the download failed.
     */
    void complete(Request request, File file);
}
