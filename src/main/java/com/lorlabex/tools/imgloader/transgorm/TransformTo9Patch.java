/*
 * Turns a decoded bitmap into a nine-patch drawable, resizing it first when the scale calls for
 * it. Subclasses supply the stretch dividers for the width and height of the bitmap actually used.
 * transform rejects null, empty or recycled input, picks the scaled or original bitmap, asks for
 * the dividers and hands both to the loader's decoder, returning null on any failure.
 */
package com.lorlabex.tools.imgloader.transgorm;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.Request;
import com.lorlabex.tools.imgloader.interfaces.ITransformDrawable;

/**
 * 转换为.9patch图片
 */
public abstract class TransformTo9Patch implements ITransformDrawable {

    private final float scale;

    public TransformTo9Patch(float scale) {
        this.scale = scale;
    }

    public abstract int[] getDivX(int bmpWidth);

    public abstract int[] getDivY(int bmpHeight);

    @Override
    public Drawable transform(Request request, Bitmap bitmap) {

        if (bitmap == null || bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0 || bitmap.isRecycled()) {
            return null;
        }

        Drawable result = null;

        try {
            // Factors within 0.05 of 1 count as 1: a scale of 1.03 uses the bitmap unchanged,
            // while 0.5 builds a half-size filtered copy.
            if (Math.abs(scale - 1f) > 0.05) {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap transDecBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                int[] divX = getDivX(transDecBitmap.getWidth());
                int[] divY = getDivY(transDecBitmap.getHeight());

                result = ImgLoader.getDecoder().to9Patch(KGTools.getActivity().getResources(), transDecBitmap,
                        divX, divY, null);

                // The source is freed only when the memory cache holds nothing under this
                // request's key, so a cached bitmap is left intact.
                if (!bitmap.isRecycled() && ImgLoader.getCache().getFromMemoryCache(request.ramCacheKey()) == null) {
                    bitmap.recycle();
                }

            } else {
                int[] divX = getDivX(bitmap.getWidth());
                int[] divY = getDivY(bitmap.getHeight());

                result = ImgLoader.getDecoder().to9Patch(KGTools.getActivity().getResources(), bitmap, divX, divY, null);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String getKey(Request request) {
        // The scale is part of the key, so one request at two scales gets separate cache entries.
        return "transform2drawable" + "&scale=" + scale;
    }

}
