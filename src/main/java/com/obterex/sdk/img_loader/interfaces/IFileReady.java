/*
 * Callback that hands over a fetched source as a local file, together with the path it came from.
 */
package com.obterex.sdk.img_loader.interfaces;

import java.io.File;

public interface IFileReady {

    /**
     * @param file the local file, null when a request's download failed
     * @param path the source path or URL
     */
    void onReady(File file, String path);
}
