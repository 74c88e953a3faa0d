/*
 * Brings images down to the upload size limit that maxSize reads from FunUploadSDK's builder. The
 * path form compares the file's byte length with the limit and decodes at a power-of-two scale
 * from sampleSize. It then re-encodes as JPEG at falling quality and writes the copy to the cache
 * dir. The AssetFileDescriptor form only scales and returns the bitmap.
 */
package com.obterex.sdk.upload.utils;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.obterex.sdk.upload.FunUploadSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Shrinks images to the upload's maxSize (FunUploadSDK.Builder; 0 or less means no limit).
 */
public final class ImageFactory {

    /**
     * An image larger than maxSize is decoded at a smaller scale and written as JPEG into the
     * cache dir, lowering the quality until it fits; the copy's path is returned. The path itself
     * comes back when the image fits already or cannot be decoded.
     */
    public static String compressImage(String path) {
        long maxSize = maxSize();
        File src = new File(path);
        if (maxSize <= 0 || src.length() <= maxSize) {
            return path;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Example: a 5,000,000-byte file with a maxSize of 1,000,000 gets a sample of 4. At 2,
        // 5M/4 = 1.25M is still too big; at 4, 5M/16 ≈ 312K fits. Each side is then decoded at a
        // quarter of its size.
        opt.inSampleSize = sampleSize(src.length(), maxSize);
        Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
        if (bitmap == null) {
            FunLog.w("[ImageFactory|compressImage] cannot decode: " + path);
            return path;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        // Quality steps down by 10 from 90. After the try at 10 the loop ends, so at most nine
        // encodes run, and the last one is written even if it is still too large.
        while (bytes.size() > maxSize && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        // The JPEG bytes now hold the image, so the bitmap is freed before the write.
        bitmap.recycle();
        File out = new File(FunUploadSDK.getInstance().getContext().getCacheDir(),
                "fp_upload_" + System.currentTimeMillis() + "_" + src.getName() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            bytes.writeTo(fos);
            return out.getPath();
        } catch (Exception e) {
            FunLog.w("[ImageFactory|compressImage] write failed: " + out, e);
            // On a failed write the caller still gets the original path, so the upload goes on
            // with the full file.
            return path;
        } finally {
            FunIOUtil.close(fos);
        }
    }

    /**
     * The image of afd decoded at a scale whose pixels fit maxSize about as well as the file;
     * null when it cannot be decoded.
     */
    public static Bitmap compressImage(AssetFileDescriptor afd) {
        InputStream is = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sampleSize(afd.getLength(), maxSize());
            is = afd.createInputStream();
            return BitmapFactory.decodeStream(is, null, opt);
        } catch (Exception e) {
            FunLog.w("[ImageFactory|compressImage] decode failed", e);
            return null;
        } finally {
            FunIOUtil.close(is);
        }
    }

    private static long maxSize() {
        FunUploadSDK.Builder builder = FunUploadSDK.getInstance().getBuilder();
        // Without a builder the limit is 0, which both forms treat as no limit.
        return builder == null ? 0 : builder.maxSize;
    }

    /**
     * The power of two that brings length / sample² down to maxSize.
     */
    private static int sampleSize(long length, long maxSize) {
        int sample = 1;
        // With a maxSize of 0 or less the loop is skipped and 1 comes back. The long cast keeps
        // sample² from overflowing int.
        while (maxSize > 0 && length / ((long) sample * sample) > maxSize) {
            sample *= 2;
        }
        return sample;
    }
}
