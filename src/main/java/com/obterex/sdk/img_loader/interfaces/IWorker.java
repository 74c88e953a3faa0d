/*
 * The steps one image request goes through, in order: startWork, loadImage on a loader thread,
 * loadImageComplete to transform and cache, and updateUI to hand the result to the view.
 */
package com.obterex.sdk.img_loader.interfaces;

import android.graphics.Bitmap;

import com.obterex.sdk.img_loader.Request;

/**
 * Runs one request from start to the view or file target.
 */
public interface IWorker {

    void startWork(Request request);

    /**
     * On a loader thread: finds the source bitmap.
     */
    void loadImage(Request request);

    /**
     * The source bitmap, or null: transforms it and caches it in memory.
     */
    void loadImageComplete(Request request, Bitmap bitmap);

    /**
     * Delivers the final image, or the error image, to the view on the UI thread.
     */
    void updateUI(Request request, Bitmap bitmap);
}
