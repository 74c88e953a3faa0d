/*
 * Decoding contract with one method per kind of source: file descriptor, asset name, resource id,
 * content Uri, and video by Uri or path. ImgLoader.getDecoder exposes the shared Decoder through
 * it.
 */
package com.lorlabex.tools.imgloader.interfaces;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.FileDescriptor;

/**
 * Turns a source into a bitmap not much larger than dstWidth x dstHeight; null on failure.
 */
public interface IDecoder {

    Bitmap decodeFD(FileDescriptor fd, Bitmap.Config config, int dstWidth, int dstHeight);

    Bitmap decodeFromAssets(String fileName, Bitmap.Config config, int dstWidth, int dstHeight);

    Bitmap decodeFromRes(int resId, Bitmap.Config config, int dstWidth, int dstHeight);

    Bitmap decodeFromUri(Uri uri, Bitmap.Config config, int dstWidth, int dstHeight);

    /**
     * The video methods take no config or target size, unlike the image methods.
     */
    Bitmap decodeVideoFromUri(Uri uri);

    Bitmap decodeVideoFromUri(String path);

    /**
     * Builds a Drawable from a bitmap, its stretch divisions along x and y, and a padding rect.
     */
    Drawable to9Patch(Resources res, Bitmap srcBmp, int[] divX, int[] divY, Rect padding);
}
