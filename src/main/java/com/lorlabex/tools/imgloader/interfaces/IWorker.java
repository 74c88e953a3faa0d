/*
 * Names the stages of one image request, from startWork through loading the source to delivering
 * the final bitmap. ImgLoader.getWorker returns the single Worker that implements them.
 */
package com.lorlabex.tools.imgloader.interfaces;

import android.graphics.Bitmap;

import com.lorlabex.tools.imgloader.Request;

/**
 * Runs one request from start to the view or target.
 */
public interface IWorker {

    void startWork(Request request);

    void loadSrcImageOnThread(Request request);

    /**
     * The source bitmap, or null, before the transform and memory caching.
     */
    void loadSrcImageComplete(Request request, Bitmap bitmap);

    /**
     * The final bitmap, delivered to the target on the UI thread.
     */
    void loadBitmapComplete(Request request, Bitmap bitmap);
}
