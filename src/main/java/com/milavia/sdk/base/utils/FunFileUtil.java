/*
 * File helpers that read an asset as text, empty a directory tree, and resolve a per-app storage
 * directory, creating it when needed. Failures are logged through FunLog and swallowed, and
 * callers get "" or a possibly null File.
 */
package com.milavia.sdk.base.utils;

import android.content.Context;
import android.os.Environment;

import com.milavia.sdk.base.log.FunLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class FunFileUtil {

    public static String getAssetsFileContent(Context context, String fileName) {
        try {
            final InputStream is = context.getAssets().open(fileName);
            return FunIOUtil.readString(is);
        } catch (IOException e) {
            FunLog.w("[FileUtil|getAssetsFileContent] read file failed", e);
        }
        // Reached only after an IOException, so "" stands for a missing or unreadable asset.
        return "";
    }

    public static void deleteFolder(File file) {
        try {
            // listFiles gives null when the path is not a directory or cannot be read, and that
            // ends the call here.
            final File[] files = file.listFiles();
            if (files == null) {
                FunLog.i("[FileUtil|deleteFolder] {0} is empty", file);
                return;
            }
            // Only regular files are deleted. Subdirectories are recursed into and emptied but
            // left in place, as is the folder passed in.
            for (File f : files) {
                if (f.isDirectory()) { // 判断是否为文件夹
                    deleteFolder(f);
                } else {
                    if (!f.delete()) {
                        FunLog.w("[FileUtil|deleteFolder] failed to delete file: {0}", f);
                    }
                }
            }
        } catch (Throwable e) {
            FunLog.w("[FileUtil|deleteFolder] delete folder failed", e);
        }
    }

    public static File getFilesCacheDir(Context context, String dirName) {
        Context applicationContext = context.getApplicationContext();

        File cacheDir;
        // The external app files directory is used when storage is mounted; otherwise a
        // subdirectory of the internal files directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = applicationContext.getExternalFilesDir(dirName);
        } else {
            File rootDir = applicationContext.getFilesDir();
            cacheDir = new File(rootDir, dirName);
        }
        // getExternalFilesDir can return null, and that null is returned unchanged. Otherwise,
        // missing directories are created.
        if (cacheDir != null && (!cacheDir.exists() || !cacheDir.isDirectory())) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }
}
