/*
 * Hook that turns a request's loaded bitmap into another bitmap, with a key that keeps its results
 * apart in the memory cache.
 */
package com.lorlabex.tools.imgloader.interfaces;

import android.graphics.Bitmap;

import com.lorlabex.tools.imgloader.Request;

public interface ITransformBitmap {

    Bitmap transform(Request request, Bitmap bitmap);

    /**
     * Part of the memory-cache key, so different transforms of one source are cached apart.
     */
    String getKey(Request request);
}
