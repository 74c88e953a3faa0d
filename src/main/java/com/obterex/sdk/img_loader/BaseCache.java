/*
 * Two-level image cache: a process-wide in-memory LruCache of Bitmaps shared by all subclasses,
 * plus a per-instance DiskLruCache whose directory and version the subclass supplies.
 * getFileFromNet downloads into the disk cache and merges concurrent requests for the same key, so
 * one download answers all waiters through Request.downloadComplete. getBitmapFromDist decodes a
 * cached file with downsampling through FPDecoder, and the caller may then keep the result with
 * addToMemoryCache.
 */
package com.obterex.sdk.img_loader;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.obterex.sdk.img_loader.cache.DiskLruCache;
import com.obterex.sdk.img_loader.interfaces.ICache;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class BaseCache implements ICache {

    private DiskLruCache mDiskCache;
    private static LruCache<String, Bitmap> sMemoryCache;
    /**
     * Maps each cache key to every Request waiting on that key's download; it is only touched
     * inside the two synchronized methods.
     */
    private LinkedHashMap<String, List<Request>> mCurrentNetTasks;

    static {
        // The budget is in KB: maxMemory / 1024 gives KB, and dividing by 16 leaves one sixteenth
        // of the heap. A 256 MB heap gives 16384 KB. sizeOf also reports KB so the units match.
        final int MAX_MEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8 / 2);
        sMemoryCache = new LruCache<String, Bitmap>(MAX_MEMORY) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    protected BaseCache() {
        try {
            File diskCacheDir = initDiskCacheDir();
            // The disk cache gets no size limit. If opening fails, the error is only logged and
            // mDiskCache stays null.
            mDiskCache = DiskLruCache.open(diskCacheDir, getDiskCacheVersion(), Long.MAX_VALUE);
        } catch (Exception e) {
            FunLog.e("[BaseCache] create disk cache failed", e);
        }
    }

    @Override
    public File getFileFromDisk(String cacheKey) {
        return mDiskCache.getFile(cacheKey);
    }

    @Override
    public void getFileFromNet(String cacheKey, Request request) {
        // Only the first request for a key downloads; later ones are queued and answered when that
        // download finishes.
        if (!checkIsNewTaskAndAddToList(request, cacheKey)) return;
        DiskLruCache.Editor editor = null;
        try {
            editor = mDiskCache.edit(cacheKey);
            OutputStream os;
            File outputFile = null;
            if (editor == null) {
                FunLog.d("[BaseCache|getFileFromNet] read disk cache failed: {0}", request.mImgPath);
            } else {
                os = editor.newOutputStream();
                if (ImgLoader.download(request.mImgPath, os)) {
                    editor.commit();
                } else {
                    editor.abort();
                }
                mDiskCache.flush();
                outputFile = editor.getOutputFile();
            }
            // A null file is handed to all waiters when no editor could be obtained.
            dispenseDownloadResult(cacheKey, outputFile);
        } catch (Exception e) {
            FunLog.w("[BaseCache|getFileFromNet] {0}", request, e);
            if (editor != null) {
                editor.abort();
            }
            dispenseDownloadResult(cacheKey, null);
        }
    }

    /**
     * Returns true only when no list existed for the key, meaning the caller must start the
     * download.
     */
    private synchronized boolean checkIsNewTaskAndAddToList(Request request, String cacheKey) {
        if (mCurrentNetTasks == null) {
            mCurrentNetTasks = new LinkedHashMap<>();
        }
        boolean isNewTask = true;
        List<Request> list = mCurrentNetTasks.get(cacheKey);
        if (list == null) {
            list = new ArrayList<>();
            list.add(request);
            mCurrentNetTasks.put(cacheKey, list);
        } else {
            list.add(request);
            isNewTask = false;
        }
        return isNewTask;
    }

    private synchronized void dispenseDownloadResult(String cacheKey, File result) {
        if (mCurrentNetTasks == null) {
            return;
        }
        // Removing the list lets a later request for the same key start a fresh download.
        List<Request> list = mCurrentNetTasks.remove(cacheKey);
        if (list == null || list.isEmpty()) {
            FunLog.w("[BaseCache|dispenseDownloadResult] not found task queue: {0}", cacheKey);
            return;
        }
        for (Request request : list) {
            request.downloadComplete(result);
        }
    }

    @Override
    public Bitmap getBitmapFromDist(String cacheKey, Request request) {
        File file = mDiskCache.getFile(cacheKey);
        if (file != null) {
            try {
                FileInputStream fis = new FileInputStream(file);
                Bitmap bmp = FPDecoder.decodeFD(fis.getFD(), request.mBitmapConfig, request.mWidth, request.mHeight);
                FunIOUtil.close(fis);
                return bmp;
            } catch (Exception e) {
                FunLog.w("[BaseCache|loadBitmapFromDisk] decode failed: {0}", request, e);
            }
        }
        return null;
    }

    @Override
    public void addToMemoryCache(String cacheKey, Bitmap bitmap) {
        if (bitmap == null || TextUtils.isEmpty(cacheKey)) return;
        // The first bitmap stored under a key is kept; a second put is ignored unless the stored
        // one was recycled.
        if (getBitmapFromMemory(cacheKey) == null) {
            sMemoryCache.put(cacheKey, bitmap);
        }
    }

    @Override
    public Bitmap getBitmapFromMemory(String cacheKey) {
        if (TextUtils.isEmpty(cacheKey)) return null;
        Bitmap bitmap = sMemoryCache.get(cacheKey);
        // Recycled bitmaps are evicted here so callers never receive one.
        if (bitmap != null && bitmap.isRecycled()) {
            removeFromMemory(cacheKey);
            return null;
        }
        return bitmap;
    }

    @Override
    public Bitmap removeFromMemory(String cacheKey) {
        if (TextUtils.isEmpty(cacheKey)) return null;
        return sMemoryCache.remove(cacheKey);
    }

    @Override
    public void clearAllMemory() {
        sMemoryCache.evictAll();
    }

    @Override
    public File getDiskCacheDir() {
        return mDiskCache.getDirectory();
    }

    public abstract File initDiskCacheDir();

    public abstract String getDiskCacheVersion();

}
