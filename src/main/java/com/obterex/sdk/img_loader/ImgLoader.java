/*
 * Static entry point backed by one eagerly created instance that holds two task limiters and the
 * single FPDownloader. The load methods only build Requests. The package-private methods let
 * FPWorker and FPDownloader submit work to the image or download limiter and reach the shared
 * downloader.
 */
package com.obterex.sdk.img_loader;

import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.utils.thread.limiter.FunTaskLimiter;
import com.obterex.sdk.img_loader.interfaces.IDownloader;
import com.obterex.sdk.img_loader.interfaces.IFileReady;

import java.io.File;
import java.io.OutputStream;

public final class ImgLoader {

    private static final ImgLoader INSTANCE = new ImgLoader();

    private final FunTaskLimiter mTaskLimiter; //异步任务调度器
    private final FunTaskLimiter mDownloadTaskLimiter; //下载资源异步任务调度器
    private final IDownloader mDownloader;

    private ImgLoader() {
        // Both limiters get the same arguments, 3 and the shared ThreadUtil executor. As separate
        // instances they keep image-load and download tasks apart.
        mTaskLimiter = new FunTaskLimiter(3, ThreadUtil.executor());
        mDownloadTaskLimiter = new FunTaskLimiter(3, ThreadUtil.executor());
        mDownloader = new FPDownloader();
    }

    public static Request load(final String path) {
        return new Request(path);
    }

    public static Request load(final int resId) {
        return new Request(resId);
    }

    public static boolean download(String url, OutputStream os) {
        // Runs synchronously on the caller's thread and closes os before returning.
        return INSTANCE.mDownloader.download(url, os);
    }

    public static void download(String url, File output, IFileReady iFileReady) {
        INSTANCE.mDownloader.download(url, output, iFileReady);
    }

    static void startLoadImage(Runnable run) {
        INSTANCE.mTaskLimiter.exec(run);
    }

    static IDownloader downloaderImpl() {
        return INSTANCE.mDownloader;
    }

    static void startDownload(Runnable run) {
        INSTANCE.mDownloadTaskLimiter.exec(run);
    }

}
