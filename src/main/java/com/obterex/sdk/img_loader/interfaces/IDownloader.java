/*
 * Declares four ways to fetch a source. Three are asynchronous and report through the request's
 * onFileReady, an OnDownloadComplete or an IFileReady. The fourth blocks, writes into the caller's
 * stream, and returns whether the whole body arrived.
 */
package com.obterex.sdk.img_loader.interfaces;

import com.obterex.sdk.img_loader.Request;

import java.io.File;
import java.io.OutputStream;

/**
 * Fetches sources. All but the OutputStream overload run on the download limiter.
 */
public interface IDownloader {

    /**
     * Into the request's disk cache; the request then gets the file through onFileReady.
     */
    void download(Request request);

    /**
     * Into the request's disk cache; complete gets the file, null on failure.
     */
    void download(Request request, OnDownloadComplete complete);

    void download(String url, File output, IFileReady fileReady);

    /**
     * On the calling thread; os is closed afterwards. True when the whole body arrived.
     */
    boolean download(String url, OutputStream os);
}
