/*
 * Turns a decoded bitmap into a nine-patch drawable. It scales the bitmap by a fixed factor, then
 * stretches it only along a one-pixel band at the centre of each axis, and records whether scaling
 * produced a new bitmap. The scale is part of the cache key.
 */
package com.obterex.sdk.img_loader.transgorm;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.milavia.sdk.base.FunSdk;
import com.obterex.sdk.img_loader.FPDecoder;
import com.obterex.sdk.img_loader.Request;
import com.obterex.sdk.img_loader.interfaces.ITransformDrawable;

/**
 * <p>
 * 切割图片成 9Patch
 * </p>
 */
@SuppressWarnings("unused,Unused")
public class TransformTo9Patch implements ITransformDrawable {
    private final float mScale;
    /**
     * Overwritten on every transform call, so isCreateBitmap reports only the most recent call.
     */
    private boolean mIsCreateBitmap;

    public TransformTo9Patch(float scale) {
        this.mScale = scale;
    }

    @Override
    public Drawable transform(Request request, Bitmap map) {
        Matrix matrix = new Matrix();
        matrix.postScale(mScale, mScale);
        Bitmap bmp = Bitmap.createBitmap(map, 0,0,
                map.getWidth(), map.getHeight(), matrix, true);

        // Compares identities to record whether createBitmap returned a different object from the
        // source bitmap.
        mIsCreateBitmap = map != bmp;
        int[] divX = getDivX(bmp.getWidth());
        int[] divY = getDivY(bmp.getHeight());

        return FPDecoder.to9Patch(FunSdk.getActivity().getResources(), bmp, divX, divY, null);
    }

    @Override
    public String getKey(Request request) {
        return "transform2drawable&scale=" + mScale;
    }

    @Override
    public boolean isCreateBitmap() {
        return mIsCreateBitmap;
    }

    /**
     * Marks a single pixel at the middle as stretchable; for a 101px width this gives {50, 51}.
     */
    public int[] getDivX(int w) {
        return new int[]{w / 2, w / 2 + 1};
    }

    public int[] getDivY(int h) {
        return new int[]{h / 2, h / 2 + 1};
    }
}
