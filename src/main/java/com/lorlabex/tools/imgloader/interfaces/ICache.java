/*
 * Contract for the loader's memory and disk layers; ImgLoader.getCache returns a DefCacheImpl
 * through this type.
 */
package com.lorlabex.tools.imgloader.interfaces;

import android.graphics.Bitmap;

import com.lorlabex.tools.imgloader.Request;

import java.io.File;

/**
 * Two cache layers: bitmaps in memory, source files on disk. Keys are the request's ramCacheKey
 * for memory and its sourceKey for disk.
 */
public interface ICache {

    /**
     * A lookup by sourceKey alone; loadFileFromNet is the method that fills the disk layer.
     */
    File findFileFromDisk(String key);

    /**
     * Downloads the request's url into the disk cache, then answers through the request's
     * OnDownloadComplete, with a null file on failure.
     */
    void loadFileFromNet(Request request, String key);

    Bitmap loadBitmapFromDisk(Request request, String key);

    void addToMemoryCache(String key, Bitmap bitmap);

    Bitmap getFromMemoryCache(String key);

    Bitmap removeFromMemoryCache(String key);

    void clearAllMemoryCache();

    File getDiskCacheDir();
}
