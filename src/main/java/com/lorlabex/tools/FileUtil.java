/*
 * Resolves app-private, external and cache directories from a Context, creates and deletes files
 * and folders, reads a file into bytes, writes a Bitmap as JPEG and copies images into the shared
 * gallery. Gallery saving branches on API level. Below Q it copies into the public DCIM folder
 * with copyFile, which prepares the target through createOrExistsFile and createOrExistsDir, then
 * asks the media scanner to index the copy. From Q on it inserts a pending MediaStore row, streams
 * the bytes into it and then clears the pending flag. Most failures are logged or returned as
 * false, null or empty results rather than thrown.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.lorlabex.tools.support.KGFileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * 512 * 1024 = 524288 bytes; copyFile uses it for both its read buffer and its
     * BufferedOutputStream, and the boolean saveImageToSystemAlbum uses it as its chunk size.
     */
    private static final int sBufferSize = 512 * 1024;

    /**
     * App Files（缓存等文件）
     *
     * @param dirSubPath 二级目录
     */
    public static File getAppFilesDir(Context context, String dirSubPath) {
        // Only builds a path under the internal files directory; nothing is created on disk, so
        // callers that need the folder must create it, for example with createFolder.
        return new File(context.getFilesDir(), dirSubPath);
    }

    /**
     * SDCard : /sdcard/Android/data/包名/files/二级目录
     *
     * @param dirSubPath 二级目录
     * @return 目录路径 - 可能为 null
     */
    public static File getSdCardDir(Context context, String dirSubPath) {
        // When external storage is not mounted, the external files directory is not consulted at
        // all.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = context.getExternalFilesDir(dirSubPath);
            if (file != null) {
                return file;
            }
        }
        // Reached when storage is unmounted or the platform returned null, so callers must handle
        // a null result.
        KGLog.w("[sdk-log-tools]", "[FileUtil|getSdCardDir]==> not found sdcard");
        return null;
    }

    /**
     * 手机相册：DCIM
     */
    @Deprecated
    public static String getSystemDcim() {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return file.getPath();
    }

    /**
     * 扫描目录，保存照片到相册
     */
    public static void scanFileToSystemDcim(Context ctx, File file, MediaScannerConnection.MediaScannerConnectionClient client) {
        // The MIME type is always image/jpeg, which matches the .jpg names produced by
        // buildPictureName.
        MediaScannerConnection.scanFile(ctx, new String[]{file.getPath()}, new String[]{"image/jpeg"}, client);
    }

    /**
     * 文件是否存在
     */
    public static boolean isExistsFile(File file) {
        // An existing directory gives false; only a regular file counts.
        return file.exists() && file.isFile();
    }

    /**
     * 生成临时图片名
     */
    public static String buildPictureName() {
        // With pkgName "demo" and a clock of 12345 ms this gives "demo_12345.jpg", so two calls in
        // the same millisecond produce the same name.
        return KGTools.pkgName + "_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * 使用图片url，构建缓存图片名（图片url的MD5值 + 后缀名）
     */
    public static String buildFileNameFromUrl(String imgUrl) {
        try {
            String imgUrlMd5 = KGTools.md5(imgUrl);
            final int dotIndex = imgUrl.lastIndexOf('.');
            return new StringBuilder(imgUrlMd5).append(imgUrl, dotIndex, imgUrl.length()).toString();
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[FileUtil|buildFileNameFromUrl]==> url: " + imgUrl, e);
        }
        return "";
    }

    /**
     * 创建新文件
     *
     * @param dstFile 目标文件
     */
    public static void createFile(File dstFile) {
        // An existing regular file is left untouched.
        if (dstFile.exists()) {
            if (dstFile.isFile()) {
                return;
            }
            try {
                dstFile.createNewFile();
            } catch (IOException e) {
                KGLog.e("[sdk-log-tools]", "[FileUtil|createFile-1]==> create new file failed: " + dstFile.getPath(), e);
            }
        } else {
            // Parent folders are created first because createNewFile does not create missing
            // ancestors.
            final File dstParent = dstFile.getParentFile();
            if (dstParent != null) {
                if (!dstParent.exists()) {
                    dstParent.mkdirs();
                }
            }
            try {
                dstFile.createNewFile();
            } catch (IOException e) {
                KGLog.e("[sdk-log-tools]", "[FileUtil|createFile-2]==> create new file failed: " + dstFile.getPath(), e);
            }
        }
    }

    public static boolean createOrExistsDir(File dstFile) {
        // True only when the path ends up as a directory; an existing regular file at that path
        // gives false, and mkdirs creates every missing ancestor.
        return dstFile != null && (dstFile.exists() ? dstFile.isDirectory() : dstFile.mkdirs());
    }

    public static boolean createOrExistsFile(File file) {
        if (file == null) return false;
        // 如果存在，是文件则返回true，是目录则返回false
        if (file.exists()) return file.isFile();
        // A bare name such as new File("a.jpg") has a null parent, and createOrExistsDir(null)
        // returns false, so no file is created.
        if (!createOrExistsDir(file.getParentFile())) return false;
        try {
            // Returns false if something created the path between the exists check and this call.
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 在目录 file 下创建文件 newFile
     */
    public static void createFile(File file, File newFile) {
        try {
            // An existing newFile is kept. Note that newFile is not derived from file, so the
            // caller must pass a child of that folder.
            if (newFile.isFile() && newFile.exists()) {
                return;
            }
            // mkdirs is attempted on file whenever it is missing or is a regular file.
            if (file.isFile() || !file.exists()) {
                file.mkdirs();
            }
            newFile.createNewFile();
        } catch (Exception e) {
            // Every exception, including a NullPointerException from a null argument, is logged
            // and swallowed.
            KGLog.e_F("[sdk-log]", "[FileUtil|createFile]==> create new file failed: parent={0} file={1}", file, newFile);
        }
    }

    /**
     * 创建文件夹
     */
    public static void createFolder(File file) {
        if (file.exists() == false) {
            file.mkdirs();
        }
    }

    /**
     * file => uri
     */
    public static Uri getUriForFile(Context ctx, File file) {
        KGLog.i("[sdk-log-tools]", "[FileUtil|getUriForFile]==> file: ", file.getPath());
        // From API 24 on, a content URI is built through the FileProvider subclass with authority
        // package name + ".kg.tools.fileprovider", for example
        // "com.example.app.kg.tools.fileprovider"; this must match the authority the provider is
        // declared with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final Context context = ctx.getApplicationContext();
            final Uri uri = KGFileProvider.getUriForFile(context, context.getPackageName() + ".kg.tools.fileprovider", file);
            KGLog.i("[sdk-log-tools]", "[FileUtil|getUriForFile]==> uri: ", uri);
            return uri;
        } else {
            Uri uri = Uri.fromFile(file);
            KGLog.i("[sdk-log-tools]", "[FileUtil|getUriForFile]==> uri: ", uri);
            return uri;
        }
    }

    /**
     * Bitmap => file
     */
    public static void saveBitmap2File(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting. The FileOutputStream creates or truncates
            // the file but not its folders, so a missing parent ends in the IOException branch.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            KGLog.i("[sdk-log-tools]", "[FileUtil|saveBitmap2File]==> save file path: ", file);
        } catch (IOException e) {
            KGLog.e("[sdk-log-tools]", "[FileUtil|saveBitmap2File]==> save bitmap to local failed", e);
        } finally {
            KGTools.closeIO(out);
        }
    }

    /**
     * folder下所有文件清空
     */
    public static void clearFolder(File folder) {
        if (folder == null) return;

        // listFiles returns null when folder is missing, is not a directory or cannot be read.
        File[] files = folder.listFiles();
        if (files == null || files.length == 0)
            return;

        try {
            for (File file : files) {
                // Only top-level regular files are deleted; subfolders and their contents remain.
                // The success log means the loop finished, not that every delete call returned
                // true.
                if (file.isFile()) {
                    file.delete();
                }
            }
            KGLog.i("[sdk-log-tools]", "[FileUtil|clearFolder]==> clear folder succeed: ", folder);
        } catch (Exception e) {
            KGLog.w("[sdk-log-tools]", "[FileUtil|clearFolder]==> clear folder failed: " + folder, e);
        }
    }

    public static void clearFolder(File folder, int num) {
    }

    /**
     * 删除文件和文件夹下所有文件
     */
    public static void delete(File file) {
        // Deletes depth-first, because File.delete removes only empty directories. For a/{b.txt,
        // c/{d.txt}} the order is b.txt, d.txt, c, a.
        if (file.isFile()) {
            file.delete();
            return;
        }

        File[] childFiles = file.listFiles();
        // A null listing covers both a missing path and an unreadable directory; delete on a
        // missing path just returns false.
        if (childFiles == null || childFiles.length == 0) {
            file.delete();
            return;
        }

        for (File childFile : childFiles) {
            delete(childFile);
        }
        file.delete();
    }

    /**
     * App cache
     */
    public static File getAppCacheDir(Context ctx, String dirName) {
        String cachePath;
        // Prefers the external cache and falls back to the internal cache when storage is
        // unmounted or the external cache dir is null, so the base path is never null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = ctx.getExternalCacheDir();
            if (file == null) {
                cachePath = ctx.getCacheDir().getPath();
            } else {
                cachePath = file.getPath();
            }
        } else {
            cachePath = ctx.getCacheDir().getPath();
        }

        File dir = new File(cachePath, dirName);
        // The folder is created on demand, and the File is returned whatever mkdirs reports.
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * App files cache
     */
    public static File getFilesCacheDir(Context ctx, String dirName) {
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Unlike getAppCacheDir, a null from getExternalFilesDir has no internal fallback, so
            // this method can return null.
            cacheDir = ctx.getExternalFilesDir(dirName);
        } else {
            final File filesDir = ctx.getFilesDir();
            cacheDir = new File(filesDir, dirName);
        }

        if (cacheDir != null) {
            if (!cacheDir.exists() || !cacheDir.isDirectory()) {
                cacheDir.mkdirs();
            }
        }
        return cacheDir;
    }

    /**
     * Reads the whole file into a single array sized from file.length(); a missing file has length
     * 0.
     */
    public static byte[] toByteArray(File file) {
        final long fileSize = file.length();
        // Array sizes are int, so anything over Integer.MAX_VALUE bytes (about 2 GiB) gives an
        // empty array instead.
        if (fileSize > Integer.MAX_VALUE) {
            KGLog.e("[sdk-log]", "[FileUtil|toByteArray]==> file too big, unable to read: " + file.getAbsolutePath());
            return new byte[0];
        }
        FileInputStream inputStream = null;
        byte[] data;
        try {
            inputStream = new FileInputStream(file);
            data = new byte[(int) fileSize];
            int offset = 0;
            // A single read call is made, and only a -1 result is logged; the allocated array is
            // returned either way.
            final int read = inputStream.read(data, offset, data.length);
            if (read < 0) {
                KGLog.e_F("[sdk-log]", "[FileUtil|toByteArray]==> read file failed, size:{0}, path:{1}", read, file.getAbsoluteFile());
            }
        } catch (Exception e) {
            // Failing to open or read, for example on a missing path, gives an empty array.
            data = new byte[0];
        } finally {
            KGTools.closeIO(inputStream);
        }
        return data;
    }

    /**
     * 保存图片到系统相册
     */
    public static boolean saveImageToSystemAlbum(File file) {
        // The Activity held by KGTools supplies the Context and ContentResolver, and each call
        // generates a fresh file name.
        final Activity act = KGTools.getActivity();
        final String picturFileName = buildPictureName();
        // Below API 29 the file is copied by path into public DCIM and then scanned so the gallery
        // lists it. The result reflects only the copy, not the scan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            final File imgFile = new File(picturesDir, picturFileName);
            final boolean res = copyFile(file, imgFile);
            if (res) {
                scanFileToSystemDcim(act, imgFile, new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
            return res;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, picturFileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uriTarget = null;
        // The external collection is used when storage is mounted, otherwise the internal one.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            uriTarget = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            uriTarget = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }
        // The item lands under DCIM/<pkgName>, for example "DCIM/demo". IS_PENDING = 1 keeps it
        // hidden from other apps until writing ends.
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + KGTools.pkgName);
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);

        Uri uri = act.getContentResolver().insert(uriTarget, values);
        // A null row URI means the insert failed and nothing was written.
        if (uri == null) return false;

        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(file);
            // A null stream from openOutputStream makes the first write throw, which leads to the
            // catch below and removes the row.
            output = act.getContentResolver().openOutputStream(uri);
            final byte[] buff = new byte[sBufferSize];
            int len;
            while ((len = input.read(buff)) != -1) {
                output.write(buff, 0, len);
            }
            output.flush();
            // Values are cleared so that the update changes only IS_PENDING, setting it to 0 to
            // publish the image.
            values.clear();
            values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);
            act.getContentResolver().update(uri, values, null, null);
        } catch (Exception e) {
            // Removes the pending row so no half-written entry remains.
            act.getContentResolver().delete(uri, null, null);
            return false;
        } finally {
            KGTools.closeIO(input, output);
        }
        return true;
    }

    /**
     * Follows the same flow as the boolean variant but reports through callback. Below API 29,
     * onSuccess fires only once the media scan completes, and a failed copy gives
     * onFail("failed").
     */
    public static void saveImageToSystemAlbum(File file, FileWriteCallback callback) {
        final Activity act = KGTools.getActivity();
        final String picturFileName = buildPictureName();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            final File imgFile = new File(picturesDir, picturFileName);
            final boolean res = copyFile(file, imgFile);
            if (res) {
                scanFileToSystemDcim(act, imgFile, new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.onFail("failed");
                }
            }
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, picturFileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "");
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);
        Uri uriTarget = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            uriTarget = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            uriTarget = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }

        Uri uri = act.getContentResolver().insert(uriTarget, values);
        if (uri == null) {
            if (callback != null) {
                callback.onFail("insert uri failed");
            }
            return;
        }

        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(file);
            output = act.getContentResolver().openOutputStream(uri);
            // A null stream is reported as "openOutputStream failed" and the method returns;
            // finally still closes the input.
            if (output == null) {
                if (callback != null) {
                    callback.onFail("openOutputStream failed");
                }
                return;
            }
            // Uses a 100 KiB chunk here, while the boolean variant uses sBufferSize.
            final byte[] buff = new byte[100 * 1024];
            int len;
            while ((len = input.read(buff)) != -1) {
                output.write(buff, 0, len);
            }
            output.flush();
            values.clear();
            values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);
            act.getContentResolver().update(uri, values, null, null);
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Exception e) {
            // On any exception the pending row is deleted and the exception's localized message
            // goes to onFail.
            act.getContentResolver().delete(uri, null, null);
            if (callback != null) {
                callback.onFail(e.getLocalizedMessage());
            }
        } finally {
            KGTools.closeIO(input, output);
        }
    }

    /**
     * createOrExistsFile first creates missing parent folders and an empty target, so a directory
     * at dstFile or an uncreatable parent gives false. An existing target is overwritten, because
     * FileOutputStream truncates it.
     */
    public static boolean copyFile(File srcFile, File dstFile) {
        if (!createOrExistsFile(dstFile)) {// 如果目标文件不存在，且创建失败，则返回false
            return false;
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(srcFile));
            outputStream = new BufferedOutputStream(new FileOutputStream(dstFile), sBufferSize);
            byte[] buffer = new byte[sBufferSize];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            // Flushes the 512 KiB output buffer before closeIO so the last chunk reaches the file.
            outputStream.flush();
        } catch (Exception e) {
            return false;
        } finally {
            KGTools.closeIO(inputStream, outputStream);
        }
        return true;
    }

    /**
     * Receives the outcome of saveImageToSystemAlbum(File, FileWriteCallback); onFail carries a
     * short reason or the exception's localized message.
     */
    public interface FileWriteCallback {
        void onSuccess();

        void onFail(String msg);
    }


}
