package com.obterex.sdk.img_loader;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes bitmaps from a file descriptor, assets or resources in two passes: a bounds-only pass,
 * then a downsampled decode sized to the requested dimensions. It also builds NinePatchDrawables
 * from a plain bitmap by writing a nine-patch chunk by hand. Decode failures are logged and return
 * null.
 */
public final class FPDecoder {

    public static Bitmap decodeFD(FileDescriptor fd, Bitmap.Config bitmapConfig, int width, int height) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = bitmapConfig;
            // The first pass only fills outWidth and outHeight, which calInSampleSize needs before
            // the real decode.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, opt);
            int sampleSize = calInSampleSize(opt, width, height);
            opt.inSampleSize = sampleSize;
            opt.inJustDecodeBounds = false;
            return BitmapFactory.decodeFileDescriptor(fd, null, opt);
        } catch (Exception e) {
            FunLog.w("[Decoder|decodeFD] decode failed", e);
            return null;
        }
    }

    public static Bitmap decodeFromAssets(String assetUrl, Bitmap.Config bitmapConfig, int width, int height) {
        if (TextUtils.isEmpty(assetUrl)) {
            return null;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        InputStream srcIS = null;
        InputStream copyIS = null;
        Bitmap bitmap = null;
        try {
            srcIS = FunSdk.getAppContext().getAssets().open(assetUrl, AssetManager.ACCESS_RANDOM);
            // The bounds pass consumes the stream, so it is either marked for reset or a second
            // stream is opened for the real decode. Both streams are closed in finally.
            if (srcIS.markSupported()) {
                srcIS.mark(srcIS.available());
            } else {
                copyIS = FunSdk.getAppContext().getAssets().open(assetUrl);
            }

            BitmapFactory.decodeStream(srcIS, null, opt);
            int sampleSize = calInSampleSize(opt, width, height);
            opt.inSampleSize = sampleSize;
            opt.inPreferredConfig = bitmapConfig;
            opt.inJustDecodeBounds = false;

            if (srcIS.markSupported()) {
                srcIS.reset();
                bitmap = BitmapFactory.decodeStream(srcIS, null, opt);
            } else {
                bitmap = BitmapFactory.decodeStream(copyIS, null, opt);
            }
        } catch (Exception e) {
            FunLog.w("[Decoder|decodeFromAssets] decode stream failed", e);
        } finally {
            FunIOUtil.close(srcIS, copyIS);
        }

        return bitmap;
    }

    public static Bitmap decodeFromRes(int resId, Bitmap.Config bitmapConfig, int width, int height) {
        // 0 is never a valid resource id, so it returns null without decoding.
        if (resId == 0) {
            return null;
        }
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            Resources resources = FunSdk.getAppContext().getResources();
            BitmapFactory.decodeResource(resources, resId, opt);
            int sampleSize = calInSampleSize(opt, width, height);
            opt.inSampleSize = sampleSize;
            opt.inPreferredConfig = bitmapConfig;
            opt.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(resources, resId, opt);
        } catch (Exception e) {
            FunLog.w("[Decoder|decodeFromRes] decode failed", e);
        }
        return null;
    }

    public static Drawable to9Patch(Resources res, Bitmap srcBmp, int[] xDivs, int[] yDivs, Rect padding) {
        final int NO_COLOR = 0x00000001;
        final int COLOR_SIZE = 9;
        int bufferSize;
        ByteBuffer byteBuffer;

        // 32 bytes of header: 4 single bytes followed by 7 ints
        bufferSize = xDivs.length * 4 + yDivs.length * 4 + COLOR_SIZE * 4 + 32;
        // Native byte order matches how the platform reads the serialized chunk.
        byteBuffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.nativeOrder());
        byteBuffer.put((byte) 0x01);
        byteBuffer.put((byte) xDivs.length);
        byteBuffer.put((byte) yDivs.length);
        byteBuffer.put((byte) COLOR_SIZE);
        byteBuffer.putInt(0);
        byteBuffer.putInt(0);

        if (padding == null) {
            byteBuffer.putInt(0);
            byteBuffer.putInt(0);
            byteBuffer.putInt(0);
            byteBuffer.putInt(0);
            // Replaced with an empty Rect so NinePatchDrawable always receives a padding object
            // that matches the chunk.
            padding = new Rect(0, 0, 0, 0);
        } else {
            byteBuffer.putInt(padding.left);
            byteBuffer.putInt(padding.right);
            byteBuffer.putInt(padding.top);
            byteBuffer.putInt(padding.bottom);
        }

        byteBuffer.putInt(0);
        for (int xDiv : xDivs) byteBuffer.putInt(xDiv);
        for (int yDiv : yDivs) byteBuffer.putInt(yDiv);
        // All nine color slots are filled with NO_COLOR.
        for (int i = 0; i < COLOR_SIZE; i++) byteBuffer.putInt(NO_COLOR);

        byte[] chunkArray = byteBuffer.array();
        return new NinePatchDrawable(res, srcBmp, chunkArray, padding, null);
    }

    private static int calInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int sample = 1;
        // The sample is the smaller of the two truncated ratios. Example: 4000×3000 requested as
        // 1000×1000 gives ratios 4 and 3, so inSampleSize is 3. An image within bounds keeps 1.
        if (width > reqWidth || height > reqHeight) {
            float heightRatio = (float) height / reqHeight;
            float widthRatio = (float) width / reqWidth;
            sample = (int) Math.min(widthRatio, heightRatio);
        }
        return sample;
    }
}
