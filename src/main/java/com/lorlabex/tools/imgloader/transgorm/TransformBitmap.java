/*
 * Base for bitmap transforms: subclasses write only transform() and inherit a fixed cache-key
 * part.
 */
package com.lorlabex.tools.imgloader.transgorm;

import android.graphics.Bitmap;

import com.lorlabex.tools.imgloader.Request;
import com.lorlabex.tools.imgloader.interfaces.ITransformBitmap;

/**
 * Changes the decoded bitmap (crop, round, scale...) before it is cached and shown. Do not touch
 * views here: it runs on a worker thread.
 */
public abstract class TransformBitmap implements ITransformBitmap {

    /**
     * Shared by every subclass: one whose result depends on parameters must override it.
     */
    @Override
    public String getKey(Request request) {
        // The request argument is unused, so every subclass that keeps this method adds the same
        // fixed string to the key.
        return "transform2bitmap";
    }

    @Override
    public abstract Bitmap transform(Request request, Bitmap bitmap);
}
