/*
 * Changes a decoded bitmap for a request, and names that change so its result gets its own
 * memory-cache entry.
 */
package com.obterex.sdk.img_loader.interfaces;

import android.graphics.Bitmap;

import com.obterex.sdk.img_loader.Request;

public interface ITransformBitmap {

    Bitmap transform(Request request, Bitmap bitmap);

    /**
     * Part of the memory-cache key, so different transforms of one source are cached apart.
     */
    String getKey(Request request);
}
