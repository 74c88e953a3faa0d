/*
 * Generic one-shot result callback; IDownloader passes it with File results.
 */
package com.lorlabex.tools.imgloader.interfaces;

public interface SimpleTarget<T> {

    /**
     * @param result the loaded result, null on failure
     * @param path   the request's source path
     */
    void onReady(T result, String path);
}
