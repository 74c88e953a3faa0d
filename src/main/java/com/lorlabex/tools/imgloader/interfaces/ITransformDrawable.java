/*
 * Like ITransformBitmap, but turns the loaded bitmap into a Drawable; its getKey plays the same
 * memory-cache role.
 */
package com.lorlabex.tools.imgloader.interfaces;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.lorlabex.tools.imgloader.Request;

public interface ITransformDrawable {

    Drawable transform(Request request, Bitmap bitmap);

    /**
     * Part of the memory-cache key, so different transforms of one source are cached apart.
     */
    String getKey(Request request);
}
