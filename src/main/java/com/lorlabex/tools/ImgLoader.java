/*
 * Deprecated helpers that fill an ImageView from a resource, an asset or a URL, decoding to
 * RGB_565 at a target size from getImageViewSize. Resource and asset bitmaps are decoded within
 * the call and set on the view directly. URL loads pass the size and placeholder to the Request
 * builder, which delivers into the view.
 */
package com.lorlabex.tools;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorlabex.tools.imgloader.Decoder;
import com.lorlabex.tools.imgloader.Request;

@Deprecated
public class ImgLoader {

    public static void load(int resId, ImageView imageView) {
        final int[] size = getImageViewSize(imageView);
        Bitmap bm = new Decoder().decodeFromRes(resId, Bitmap.Config.RGB_565, size[0], size[1]);
        imageView.setImageBitmap(bm);
    }

    public static void loadAsset(String assetFileName, ImageView imageView) {
        final int[] size = getImageViewSize(imageView);
        Bitmap bm = new Decoder().decodeFromAssets(assetFileName, Bitmap.Config.RGB_565, size[0], size[1]);
        imageView.setImageBitmap(bm);
    }

    /**
     * @param imgUrl           图片地址
     * @param placeholderResId 占位图
     */
    public static void loadUrl(String imgUrl, ImageView imageView, int placeholderResId) {
        final int[] size = getImageViewSize(imageView);
        new Request(imgUrl).asBitmap().size(size[0], size[1]).placeholder(placeholderResId).into(imageView);
    }

    /**
     * Size falls back in three steps: measured size, then layout params, then half the screen.
     * Before layout, MATCH_PARENT params (-1) on a 1080×1920 screen give 0 and then -1 for each
     * side, so the result is 540×960; WRAP_CONTENT (-2) falls through the same way.
     */
    private static int[] getImageViewSize(ImageView imageView) {
        int width, height;
        final ViewGroup.LayoutParams params = imageView.getLayoutParams();
        width = imageView.getWidth();
        if (width <= 0 && params != null) {
            width = params.width;
        }
        height = imageView.getHeight();
        if (height <= 0 && params != null) {
            height = params.height;
        }

        if (width <= 0 || height <= 0) {
            final DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
            if (width <= 0) {
                width = displayMetrics.widthPixels / 2;
            }
            if (height <= 0) {
                height = displayMetrics.heightPixels / 2;
            }
        }

        if (KGLog.isLogV()) {
            KGLog.v("[sdk-log-tools]", "[ImgLoader|getImageViewSize]==> ImageView size : [" + width + " * " + height + "]");
        }
        return new int[]{width, height};
    }

}
