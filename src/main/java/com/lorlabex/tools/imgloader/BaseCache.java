/*
 * Caches image files and decoded bitmaps: a memory LruCache shared by every BaseCache instance
 * because it is static, and a per-instance DiskLruCache supplied by the subclass through
 * initDiskCache. loadFileFromNet lets only the first request for a key fetch the URL into a disk
 * editor, while later requests for that key wait in currentNetTasks. When the fetch ends,
 * dispenseDownloadResult hands the same file, or null, to every waiting callback.
 * loadBitmapFromDisk decodes a cached file through ImgLoader's decoder at the request's size.
 */
package com.lorlabex.tools.imgloader;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.cache.DiskLruCache;
import com.lorlabex.tools.imgloader.interfaces.ICache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class BaseCache implements ICache {
    private static LruCache<String, Bitmap> MEMORY_CACHE;

    /**
     * Maps a cache key to every request waiting on its download; it is created lazily and only
     * touched inside the two synchronized methods.
     */
    private         LinkedHashMap<String, List<Request>> currentNetTasks;
    private         DiskLruCache diskCache;

    public abstract DiskLruCache initDiskCache() throws Exception;

    /**
     * Runs during the subclass constructor chain, so initDiskCache executes before subclass field
     * initializers; if it throws, diskCache stays null and each disk method below returns null or
     * fails the request.
     */
    protected BaseCache() {
        try {
            diskCache = initDiskCache();
        } catch (Exception e) {
            KGLog.e("[sdk-log]", "[BaseCache]==> create disk cache failed", e);
        }
    }

    static {
        // Both the limit and sizeOf are in KiB. With a 256 MiB heap limit, 268435456 / 1024 / 8
        // gives 32768 KiB, so the cache holds about 32 MiB of bitmaps.
        int memoryCacheMaxSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        MEMORY_CACHE = new LruCache<String, Bitmap>(memoryCacheMaxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // A 1080x1920 ARGB_8888 bitmap has 4320 row bytes, so it counts as 4320 * 1920 /
                // 1024 = 8100 KiB of the budget.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    @Override
    public File findFileFromDisk(String key) {
        if (diskCache == null || TextUtils.isEmpty(key)) {
            KGLog.w("[sdk-log]", "[BaseCache|findFileFromDisk]==> not found file from disk");
            return null;
        }
        return diskCache.getFile(key);
    }

    @Override
    public void loadFileFromNet(Request request, String key) {
        // An unusable cache or an empty URL or key completes only this request with null right
        // away; it never joins currentNetTasks, so other waiters are unaffected.
        if (diskCache == null || TextUtils.isEmpty(request.mImgPath) || TextUtils.isEmpty(key)) {
            KGLog.w("[sdk-log]", "[BaseCache|loadFileFromNet]==> unable load file from net, url: " + request.mImgPath);
            request.downloadCompleteCallback().complete(request, null);
            return;
        }

        // Only the first caller for a key gets true and performs the download; later callers join
        // the list and return, receiving the result through dispenseDownloadResult.
        if (checkIsNewTaskAndAddToList(request, key)) {
            DiskLruCache.Editor editor = null;
            try {
                editor = diskCache.edit(key);
                File file = null;
                // A null editor means the disk cache did not open an edit for this key; the
                // request is flagged for retry and the waiters receive a null file.
                if (editor == null) {
                    KGLog.d("[sdk-log]", "[BaseCache|loadFileFromNet]==> read disk cache failed: " + request.mImgPath);
                    request.setRetryIfAllow();
                } else {
                    OutputStream os = editor.newOutputStream(0);
                    // getStreamFromUrl closes os in its finally block, so the stream is already
                    // closed when commit or abort runs.
                    if (getStreamFromUrl(request.mImgPath, os)) {
                        editor.commit();
                    } else {
                        editor.abort();
                        request.setRetryIfAllow();
                    }

                    diskCache.flush();
                    // The output file is handed out only when the retry flag is clear; otherwise
                    // the waiters get null and Downloader.downloadFileComplete reissues the
                    // flagged request.
                    if (!request.mNeedRetry) {
                        file = editor.getOutputFile(0);
                    }
                }
                dispenseDownloadResult(key, file);
            } catch (Exception e) {
                KGLog.w("[sdk-log]", "[BaseCache|loadFileFromNet]==> " + request.toString(), e);
                // Any exception aborts the partial edit and still empties the waiting list with
                // null, so no request is left pending.
                if (editor != null) {
                    editor.abort();
                }
                dispenseDownloadResult(key, null);
            }
        }
    }

    //查看对此文件是否存在任务,将此任务下所有的请求添加到一起,用于批量返回数据
    private synchronized boolean checkIsNewTaskAndAddToList(Request request, String key) {
        if (currentNetTasks == null) {
            currentNetTasks = new LinkedHashMap<>();
        }

        boolean isNewTask = true;
        List<Request> list = currentNetTasks.get(key);
        if (list == null) {
            list = new ArrayList<>();
            list.add(request);
            currentNetTasks.put(key, list);
        } else {
            list.add(request);
            isNewTask = false;
        }
        return isNewTask;
    }

    //将下载结果返回给所有的等待队列
    private synchronized void dispenseDownloadResult(String key, File result) {
        if (currentNetTasks == null) {
            return;
        }
        // Removing the list before dispatch lets the next request for this key start a new task.
        // The callbacks run on the downloading thread while the lock is held.
        List<Request> requests = currentNetTasks.remove(key);
        if (requests == null || requests.isEmpty()) {
            KGLog.w("[sdk-log]", "[BaseCache|dispenseDownloadResult]==> not found task queue: " + key);
            return;
        }
        for (Request request : requests) {
            request.downloadCompleteCallback().complete(request, result);
        }
    }

    @Override
    public Bitmap loadBitmapFromDisk(Request request, String key) {
        if (diskCache == null || TextUtils.isEmpty(key)) {
            KGLog.w("[sdk-log]", "[BaseCache|loadBitmapFromDisk]==> unable load bitmap from disk cache, url: " + request.mImgPath);
            return null;
        }

        File file = diskCache.getFile(key);
        if (file != null) {
            try {
                FileInputStream fis = new FileInputStream(file);
                Bitmap bitmap = ImgLoader.getDecoder()
                        .decodeFD(fis.getFD(), request.mBitmapConfig, request.width, request.height);
                KGTools.closeIO(fis);
                return bitmap;
            } catch (Exception e) {
                KGLog.w("[sdk-log]", "[BaseCache|loadBitmapFromDisk]==> decode failed: " + request, e);
            }
        }
        return null;
    }

    @Override
    public void addToMemoryCache(String key, Bitmap bitmap) {
        // A live entry is never replaced; a recycled one is dropped by getFromMemoryCache, so a
        // new bitmap can take its place.
        if (TextUtils.isEmpty(key) || bitmap == null || getFromMemoryCache(key) != null) return;
        MEMORY_CACHE.put(key, bitmap);
    }

    @Override
    public Bitmap getFromMemoryCache(String key) {
        if (TextUtils.isEmpty(key)) return null;

        Bitmap bitmap = MEMORY_CACHE.get(key);
        // A recycled bitmap can no longer be drawn, so it is evicted and reported as a miss.
        if (bitmap != null && bitmap.isRecycled()) {
            removeFromMemoryCache(key);
            return null;
        }
        return bitmap;
    }

    @Override
    public Bitmap removeFromMemoryCache(String key) {
        return TextUtils.isEmpty(key) ? null : MEMORY_CACHE.remove(key);
    }

    @Override
    public void clearAllMemoryCache() {
        MEMORY_CACHE.evictAll();
    }

    @Override
    public File getDiskCacheDir() {
        if (diskCache == null) {
            KGLog.w("[sdk-log]", "[BaseCache|getDiskCacheDir]==> diskCache init failed");
            return null;
        } else {
            return diskCache.getDirectory();
        }
    }

    /**
     * Copies the response body into os and returns true only after a 200 body was written. One 302
     * is followed by hand through its Location header. Any other code, an empty Location or an
     * IOException returns false. The finally block disconnects and closes every stream, including
     * the caller's os.
     */
    private boolean getStreamFromUrl(String urlString, OutputStream os) {
        HttpURLConnection urlConnection = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            setConnection(urlConnection);

            inputStream = urlConnection.getInputStream();
            int code = urlConnection.getResponseCode();
            switch (code) {
                case HttpURLConnection.HTTP_OK:  // 200 正常
                    bis = new BufferedInputStream(inputStream, 1024 * 4);
                    bos = new BufferedOutputStream(os, 1024 * 4);
                    byte[] bytes = new byte[1024 * 2];
                    int len;
                    while ((len = bis.read(bytes)) != -1) {
                        bos.write(bytes, 0, len);
                    }
                    break;
                case HttpURLConnection.HTTP_MOVED_TEMP://重定向
                    String redirectUrl = urlConnection.getHeaderField("Location");
                    // The first connection is closed before the redirect target opens;
                    // urlConnection is reassigned, so finally disconnects the second one.
                    urlConnection.disconnect();
                    KGTools.closeIO(inputStream);
                    if (TextUtils.isEmpty(redirectUrl)) {
                        return false;
                    }
                    URL newUrl = new URL(redirectUrl);
                    urlConnection = (HttpURLConnection) newUrl.openConnection();
                    setConnection(urlConnection);
                    inputStream = urlConnection.getInputStream();
                    int newCode = urlConnection.getResponseCode();
                    if (newCode == HttpURLConnection.HTTP_OK) {
                        bis = new BufferedInputStream(inputStream, 1024 * 4);
                        bos = new BufferedOutputStream(os, 1024 * 4);
                        byte[] mBytes = new byte[1024 * 2];
                        int mLen;
                        while ((mLen = bis.read(mBytes)) != -1) {
                            bos.write(mBytes, 0, mLen);
                        }
                    } else {
                        KGLog.w("[sdk-log]", "[BaseCache|getStreamFromUrl]==> redirect code: " + newCode + " ;url: " + newUrl);
                        return false;
                    }
                    break;
                default:// error
                    KGLog.w("[sdk-log]", "[BaseCache|getStreamFromUrl]==> responseCode: " + code + " :url: " + urlString);
                    return false;
            }
        } catch (IOException e) {
            KGLog.w("[sdk-log]", "[BaseCache|getStreamFromUrl]==> download failed: " + urlString, e);
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            KGTools.closeIO(bis, bos, os, inputStream);
        }
        return true;
    }

    /**
     * Both timeouts are 7000 ms, and connect() is called here, so callers read the response
     * directly afterwards.
     */
    private void setConnection(HttpURLConnection conn) throws IOException {
        conn.setRequestMethod("GET");
        conn.setReadTimeout(7 * 1000);
        conn.setConnectTimeout(7 * 1000);
        conn.connect();
    }
}
