/*
 * Scales sizes from a fixed design resolution to the current activity's content area. obtain
 * caches one instance keyed by the design width and height. The constructor measures the content
 * view, or the display when the view has no size yet, and keeps the smaller of the two axis ratios
 * so that scaled layouts fit both dimensions.
 */
package com.milavia.sdk.base.utils;

import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.milavia.sdk.base.FunSdk;

public final class FunSizeAdapter {

    private static int sWidth, sHeight;
    private static FunSizeAdapter sCache;

    private final float mScale;
    private final int mScreenWidth;
    private final int mScreenHeight;

    private FunSizeAdapter(int width, int height) {
        ViewGroup viewGroup = getActivityContentView();
        // Before the first layout the content view reports 0, so the full display pixels are used
        // instead, and these can be larger than the content area.
        if (viewGroup.getWidth() != 0 && viewGroup.getHeight() != 0) {
            mScreenWidth = viewGroup.getWidth();
            mScreenHeight = viewGroup.getHeight();
        } else {
            DisplayMetrics metrics = FunSdk.getActivity().getResources().getDisplayMetrics();
            mScreenWidth = metrics.widthPixels;
            mScreenHeight = metrics.heightPixels;
        }
        float widthScale = (1f * mScreenWidth) / width;
        float heightScale = (1f * mScreenHeight) / height;
        // Example: a 1080x2340 screen with a 720x1280 design gives ratios of 1.5 and about 1.83,
        // so 1.5 is kept.
        mScale = Math.min(widthScale, heightScale);
    }

    public float realScale() {
        return mScale;
    }

    public int realSize(float size) {
        // The result is never below 1 pixel: scale 1.5 with size 0.5 gives 0.75, which truncates
        // to 0 and is then raised to 1.
        return Math.max(1, (int) (mScale * size));
    }

    public float realSizeF(float size) {
        return mScale * size;
    }

    public int scWidth() {
        return mScreenWidth;
    }

    public int scHeight() {
        return mScreenHeight;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FunSizeAdapter{");
        sb.append("mScale=").append(mScale);
        sb.append(", mScreenWidth=").append(mScreenWidth);
        sb.append(", mScreenHeight=").append(mScreenHeight);
        sb.append('}');
        return sb.toString();
    }

    private ViewGroup getActivityContentView() {
        return (ViewGroup) FunSdk.getActivity().findViewById(android.R.id.content);
    }

    public static FunSizeAdapter obtain(int width, int height) {
        // The cache is keyed only on design size, so a later screen or rotation change reuses the
        // old measurements until a different design size is requested.
        if (sWidth == width && sHeight == height && sCache != null) {
            return sCache;
        }
        sWidth = width;
        sHeight = height;
        return sCache = new FunSizeAdapter(width, height);
    }

    public static class FPSize {
        public final int width, height;

        public FPSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

}
