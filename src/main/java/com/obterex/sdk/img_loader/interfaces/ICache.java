/*
 * Declares the image loader's cache. getFileFromNet fills the disk layer that getFileFromDisk and
 * getBitmapFromDist read. A decoded bitmap is kept under its memory key with addToMemoryCache,
 * read back, removed one at a time or cleared.
 */
package com.obterex.sdk.img_loader.interfaces;

import android.graphics.Bitmap;

import com.obterex.sdk.img_loader.Request;

import java.io.File;

/**
 * Two cache layers: bitmaps in memory, source files on disk. Memory keys are the request's
 * memoryCacheKey, disk keys its sourceKey.
 */
public interface ICache {

    /**
     * The cached source file of key; null if there is none.
     */
    File getFileFromDisk(String cacheKey);

    /**
     * Downloads the request's path into the disk cache, then answers every request waiting on
     * the same key through its OnDownloadComplete, with a null file on failure.
     */
    void getFileFromNet(String cacheKey, Request request);

    /**
     * The cached source file decoded at the request's size; null if there is none.
     */
    Bitmap getBitmapFromDist(String cacheKey, Request request);

    void addToMemoryCache(String cacheKey, Bitmap bitmap);

    Bitmap getBitmapFromMemory(String cacheKey);

    Bitmap removeFromMemory(String cacheKey);

    void clearAllMemory();

    File getDiskCacheDir();
}
