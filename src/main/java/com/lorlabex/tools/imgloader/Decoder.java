/*
 * Decodes bitmaps from file descriptors, assets, resources and content URIs in two passes. A
 * bounds-only pass fills outWidth and outHeight, calInSampleSize turns them into a sample factor
 * for the requested size, and a second pass decodes the pixels with that factor and the given
 * config. Video sources yield one frame from MediaMetadataRetriever, and to9Patch wraps a bitmap
 * in a NinePatchDrawable built from a hand-written chunk. Failures are logged or printed and
 * return null rather than throwing.
 */
package com.lorlabex.tools.imgloader;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.interfaces.IDecoder;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Decoder implements IDecoder {
    @Override
    public Bitmap decodeFD(FileDescriptor fd, Bitmap.Config config, int dstWidth, int dstHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            // This first call returns no bitmap; it only sets options.outWidth and outHeight for
            // calInSampleSize.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            options.inSampleSize = calInSampleSize(options, dstWidth, dstHeight);
            options.inJustDecodeBounds = false;

            return BitmapFactory.decodeFileDescriptor(fd, null, options);
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[Decoder|decodeFD]==> decode failed", e);
            return null;
        }
    }

    @Override
    public Bitmap decodeFromAssets(String fileName, Bitmap.Config config, int dstWidth, int dstHeight) {
        if (TextUtils.isEmpty(fileName)) return null;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        InputStream srcIS = null;
        InputStream copyIS = null;
        /*
            有些手机开放权限后可以代替copy,但是有些手机不支持mark,为了完美兼容.故copyIS是兼容方案
         */
        Bitmap bitmap = null;
        try {
            //InputStream#mark()支持返回true才能reset,否则会报错
            srcIS = KGTools.getActivity().getAssets().open(fileName, AssetManager.ACCESS_RANDOM);
            if (srcIS.markSupported()) {
                // available() is the read limit, so the mark is still valid after the bounds pass
                // reads through the asset.
                srcIS.mark(srcIS.available());
            } else {
                copyIS = KGTools.getActivity().getAssets().open(fileName);
            }
            BitmapFactory.decodeStream(srcIS, null, opt);
            opt.inSampleSize = calInSampleSize(opt, dstWidth, dstHeight);
            opt.inPreferredConfig = config;
            opt.inJustDecodeBounds = false;
            if (srcIS.markSupported()) {
                srcIS.reset();
                bitmap = BitmapFactory.decodeStream(srcIS, null, opt);
            } else {
                bitmap = BitmapFactory.decodeStream(copyIS, null, opt);
            }
        } catch (Exception e) {
            KGLog.w("[sdk-log-tools]", "[Decoder|decodeFromAssets]==> decode stream failed", e);
        } finally {
            // Both streams go to closeIO whichever branch ran.
            KGTools.closeIO(srcIS, copyIS);
        }

        if (bitmap == null) {
            KGLog.v("[sdk-log-tools]", "[Decoder|decodeFromAssets]==> bitmap is null");
        } else if (KGLog.isLogV()) {
            KGLog.v("[sdk-log-tools]", "[Decoder|decodeFromAssets]==> bmpByteCount(kb) = ", bitmap.getByteCount() / 1024);
        }
        return bitmap;
    }

    @Override
    public Bitmap decodeFromRes(int resId, Bitmap.Config config, int dstWidth, int dstHeight) {
        // A resource id of 0 is never valid, so this returns null before touching Resources.
        if (resId == 0) return null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            Resources resources = KGTools.getActivity().getResources();

            BitmapFactory.decodeResource(resources, resId, opt);
            opt.inSampleSize = calInSampleSize(opt, dstWidth, dstHeight);
            opt.inPreferredConfig = config;
            opt.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, opt);

            if (bitmap != null && KGLog.isLogV()) {
                KGLog.v("[sdk-log-tools]", "[Decoder|decodeFromRes]==> bmpByteCount(kb) = ", bitmap.getByteCount() / 1024);
            }
            return bitmap;
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[Decoder|decodeFromRes]==> decode failed", e);
            return null;
        }
    }

    @Override
    public Bitmap decodeFromUri(Uri uri, Bitmap.Config config, int dstWidth, int dstHeight) {
        ParcelFileDescriptor pfd = null;
        try {
            // Opens the URI read-only and reuses decodeFD; the descriptor is closed in finally
            // after decoding has produced the return value.
            pfd = KGTools.getAppContext().getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) {
                KGLog.w("[sdk-log]", "[Decoder|decodeFromUri]==> pfd is null");
                return null;
            }
            return decodeFD(pfd.getFileDescriptor(), config, dstWidth, dstHeight);
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[Decoder|decodeFromUri]==> decode failed", e);
            return null;
        } finally {
            KGTools.closeIO(pfd);
        }
    }

    @Override
    public Bitmap decodeVideoFromUri(Uri uri) {
        // getFrameAtTime() with no time argument lets the retriever choose the frame. Any failure
        // leaves bitmap null, and release() is still attempted with its own exceptions ignored.
        MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            try {
                mMMR.setDataSource(KGTools.getAppContext(), uri);
                bitmap = mMMR.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                mMMR.release();
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    @Override
    public Bitmap decodeVideoFromUri(String path) {
        // Same steps as the Uri variant, but the data source is set from a path string.
        MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            try {
                mMMR.setDataSource(path);
                bitmap = mMMR.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                mMMR.release();
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    @Override
    public Drawable to9Patch(Resources res, Bitmap srcBmp, int[] divX, int[] divY, Rect padding) {
        int NO_COLOR = 0x00000001;
        final int colorSize = 9;
        // The chunk has 32 fixed bytes (four header bytes, two zero ints, four padding ints and
        // one more zero int) plus four bytes for each x div, y div and color. With two x divs and
        // two y divs the size is 8 + 8 + 36 + 32 = 84 bytes.
        int bufferSize = divX.length * 4 + divY.length * 4 + colorSize * 4 + 32;

        ByteBuffer byteBuffer =
                ByteBuffer.allocate(bufferSize).order(ByteOrder.nativeOrder());
        byteBuffer.put((byte) 0x01); //是否 .9.png图,1代表是
        byteBuffer.put((byte) divX.length);
        byteBuffer.put((byte) divY.length);
        byteBuffer.put((byte) colorSize);
        byteBuffer.putInt(0x00000000);
        byteBuffer.putInt(0x00000000);

        // A null padding writes four zero ints and also passes a zero Rect to the drawable, so the
        // chunk and the Rect agree.
        if (padding == null) {
            byteBuffer.putInt(0x00000000);
            byteBuffer.putInt(0x00000000);
            byteBuffer.putInt(0x00000000);
            byteBuffer.putInt(0x00000000);
            padding = new Rect(0, 0, 0, 0);
        } else {
            byteBuffer.putInt(padding.left);    //左内间距
            byteBuffer.putInt(padding.right);   //右内间距
            byteBuffer.putInt(padding.top);     //上内间距
            byteBuffer.putInt(padding.bottom);  //下内间距
        }

        byteBuffer.putInt(0x00000000);

        for (int x : divX) {
            byteBuffer.putInt(x);
        }

        for (int y : divY) {
            byteBuffer.putInt(y);
        }
        // Each of the nine color slots is filled with NO_COLOR.
        for (int i = 0; i < colorSize; i++) {
            byteBuffer.putInt(NO_COLOR);
        }

        byte[] chunkArray = byteBuffer.array();
        return new NinePatchDrawable(res, srcBmp, chunkArray, padding, null);
    }

    /**
     * Takes the smaller of the width and height ratios, so the sampled image stays at least as
     * large as the target on one side, and raises results below 1 to 1. For example, 4000x3000 for
     * a 1000x1000 target gives ratios 4 and 3, so inSampleSize is 3. A zero target side makes that
     * ratio infinite, so the other ratio decides.
     */
    private int calInSampleSize(BitmapFactory.Options options, int dstWidth, int dstHeight) {
        int rawWidth = options.outWidth;
        int rawHeight = options.outHeight;

        int inSampleSize = 1;
        // Images already within the target on both sides keep a factor of 1 and decode at full
        // size.
        if (rawWidth > dstWidth || rawHeight > dstHeight) {
            float ratioHeight = (float) rawHeight / (float) dstHeight;
            float ratioWidth = (float) rawWidth / (float) dstWidth;
            inSampleSize = (int) Math.max(Math.min(ratioWidth, ratioHeight), 1.0f);
        }
        return inSampleSize;
    }
}
