/*
 * Turns a loaded bitmap into the drawable a request shows. getKey keeps each transform's result
 * apart in the memory cache, and isCreateBitmap says whether the source may then be recycled.
 */
package com.obterex.sdk.img_loader.interfaces;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.obterex.sdk.img_loader.Request;

public interface ITransformDrawable {

    Drawable transform(Request request, Bitmap bitmap);

    /**
     * Part of the memory-cache key, so different transforms of one source are cached apart.
     */
    String getKey(Request request);

    /**
     * True when the last transform made a new bitmap, so the source may be recycled.
     */
    boolean isCreateBitmap();
}
