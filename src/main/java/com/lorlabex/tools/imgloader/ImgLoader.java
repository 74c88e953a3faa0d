/*
 * Keeps, in one static instance, what every image request shares: the decoder, downloader, worker,
 * lazily created cache and two task limiters. Outside the package only load(), getDecoder() and
 * getCache() are visible; the other getters and both start methods are package-private for the
 * loader's own classes. startLoad and startDownload queue work on separate limiters that submit to
 * the same ThreadUtil executor.
 */
package com.lorlabex.tools.imgloader;

import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.imgloader.interfaces.ICache;
import com.lorlabex.tools.imgloader.interfaces.IDecoder;
import com.lorlabex.tools.imgloader.interfaces.IDownloader;
import com.lorlabex.tools.imgloader.interfaces.IWorker;
import com.lorlabex.tools.limiter.TaskLimiter;

/**
 * Entry point: ImgLoader.load(path)...into(view). Loads and downloads run on ThreadUtil's pool,
 * each through its own limiter so slow downloads do not hold the decoding slots.
 */
public final class ImgLoader {

    private static final ImgLoader INSTANCE = new ImgLoader();

    /**
     * At most three loads and three downloads run at once, six tasks in all on the shared
     * executor; extra ones wait in FIFO order.
     */
    private final TaskLimiter mLoadLimiter = new TaskLimiter(3, ThreadUtil.executor());
    private final TaskLimiter mDownloadLimiter = new TaskLimiter(3, ThreadUtil.executor());
    private final IDecoder mDecoder = new Decoder();
    private final IDownloader mDownloader = new Downloader();
    private final IWorker mWorker = new Worker();
    private ICache mCache;

    private ImgLoader() {}

    /**
     * path: "http(s)://...", "android_asset://name", "content://..." or a file path.
     */
    public static Request load(String path) {
        return new Request(path);
    }

    public static IDecoder getDecoder() {
        return INSTANCE.mDecoder;
    }

    /**
     * Created on first use, because the disk cache needs KGTools' app context.
     */
    public static synchronized ICache getCache() {
        // The method is synchronized, so two first callers cannot create two DefCacheImpl
        // instances.
        if (INSTANCE.mCache == null) {
            INSTANCE.mCache = new DefCacheImpl();
        }
        return INSTANCE.mCache;
    }

    static IDownloader getDownloader() {
        return INSTANCE.mDownloader;
    }

    static IWorker getWorker() {
        return INSTANCE.mWorker;
    }

    static void startLoad(Runnable run) {
        INSTANCE.mLoadLimiter.execute(run);
    }

    static void startDownload(Runnable run) {
        INSTANCE.mDownloadLimiter.execute(run);
    }
}
