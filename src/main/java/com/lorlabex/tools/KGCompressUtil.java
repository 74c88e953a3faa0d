/*
 * Decodes an image stream to a bitmap and re-encodes it as JPEG at falling quality until it fits a
 * byte limit or quality reaches zero. It then writes the bytes to a new file in the "tmp"
 * directory given by FileUtil, named by the current time in milliseconds.
 */
package com.lorlabex.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class KGCompressUtil {
    private KGCompressUtil() {

    }

    /**
     * Returns null when the stream cannot be decoded; if writing fails, the IOException is logged
     * and the file is still returned.
     */
    public static File compressQuality(InputStream is, long maxSize) {
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        if (bitmap == null) {
            return null;
        }
        int quality = 90;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Quality steps down by 10 until it reaches 10, then by 1: 90, 80 … 10, 9 … 0, so at most
        // 19 re-encodings follow the first. The bytes from quality 0 are kept even if still above
        // maxSize.
        while (baos.toByteArray().length > maxSize) {
            if (quality <= 0) break;
            baos.reset();
            if (quality > 10) {
                quality -= 10;
            } else {
                quality -= 1;
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        File tmpDir = FileUtil.getSdCardDir(KGTools.getAppContext(), "tmp");
        File outputFile = new File(tmpDir, Long.toString(System.currentTimeMillis()));
        FileUtil.createOrExistsFile(outputFile);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            byte[] datas = baos.toByteArray();
            fos.write(datas);
            fos.flush();
        } catch (IOException e) {
            KGLog.w(KGLog._TAG, "[KGCompressUtil|compressQuality] output file failed", e);
        } finally {
            KGTools.closeIO(fos, baos);
        }
        return outputFile;
    }
}
