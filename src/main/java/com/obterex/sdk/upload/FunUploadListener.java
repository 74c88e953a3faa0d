/*
 * Callbacks of one upload: progress as a percent, then either the list of files the server stored
 * or a failure message.
 */
package com.obterex.sdk.upload;

import com.obterex.sdk.upload.bean.FPUploadFile;

import java.util.List;

/**
 * The outcome of an upload, on the main thread once the request was sent; a failure found before
 * sending (no usable file) comes on a worker thread.
 */
public interface FunUploadListener {

    void process(double percent);

    /**
     * The files as the server stored them.
     */
    void onComplete(List<FPUploadFile> files);

    void onFail(String msg);
}
