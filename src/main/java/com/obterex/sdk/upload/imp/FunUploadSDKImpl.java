/*
 * Prepares user-chosen media for upload off the calling thread and then hands the result to
 * FunUploadApi. The two list methods for paths and Uris resolve each entry to a file path: images
 * are swapped for the path ImageFactory.compressImage returns, videos are kept, and other types
 * are logged and dropped. uploadUriList instead builds IFileInfo entries: content URIs become
 * UriFileInfo objects whose data is opened lazily through a shared stream factory, and plain paths
 * become FileInfo objects, compressed when over the size limit. All three read the context and
 * builder that FunUploadSDK.init stored, and they report onFail when nothing survives.
 */
package com.obterex.sdk.upload.imp;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.milavia.sdk.base.utils.MediaFileUtil;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.walle.FileInfo;
import com.milavia.sdk.base.walle.IFileInfo;
import com.milavia.sdk.base.walle.UriFileInfo;
import com.obterex.sdk.upload.FunUploadListener;
import com.obterex.sdk.upload.FunUploadSDK;
import com.obterex.sdk.upload.api.FunUploadApi;
import com.obterex.sdk.upload.utils.ImageFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FunUploadSDKImpl {

    public void upload(FunUploadApi api, List<String> filePaths, FunUploadListener listener) {
        // The work runs inside ThreadUtil.exec, so compression and file checks happen there, and
        // the empty-result failure is also delivered from inside that task.
        ThreadUtil.exec(() -> {

            // 校验文件类型，图片在上传前压缩
            List<File> files = new ArrayList<>();
            for (String filePath : filePaths) {
                if (MediaFileUtil.isImageFileType(filePath)) {
                    String compressPath = ImageFactory.compressImage(filePath);
                    files.add(new File(compressPath));
                } else if (MediaFileUtil.isVideoFileType(filePath)) {
                    files.add(new File(filePath));
                } else {
                    FunLog.e("[FunUploadSDKImpl | upload] filePath:" + filePath + " file type error type:" + MediaFileUtil.getFileMineType(filePath));
                }
            }
            // The listener gets this failure only when every input was rejected; a partial list is
            // still sent.
            if (files.isEmpty()) {
                if (listener != null) {
                    listener.onFail("error:Not found upload file(请导入正确格式的文件类型)");
                }
                return;
            }

            api.upload(files, listener);
        });
    }

    /**
     * 文件上传impl
     *
     * @param api      api对象
     * @param uriPaths uri地址
     * @param listener 回调接口
     */
    @Deprecated
    public void uploadUri(FunUploadApi api, List<Uri> uriPaths, FunUploadListener listener) {
        ThreadUtil.exec(() -> {

            // 校验文件类型，图片在上传前压缩
            List<File> files = new ArrayList<>();
            for (Uri uri : uriPaths) {
                // 通过Uri获取filePath
                String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Video.Media.DATA};
                Cursor cursor = FunUploadSDK.getInstance().getContext().getContentResolver().query(uri, filePathColumn, null, null, null);
                // A URI the resolver cannot answer, or one with no row, is skipped after any
                // cursor it returned is closed.
                if (cursor == null || !cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    continue;
                }
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                if (MediaFileUtil.isImageFileType(filePath)) {
                    String compressPath = ImageFactory.compressImage(filePath);
                    files.add(new File(compressPath));
                } else if (MediaFileUtil.isVideoFileType(filePath)) {
                    files.add(new File(filePath));
                } else {
                    FunLog.e("[FunUploadSDKImpl | upload] filePath:" + filePath + " file type error type:" + MediaFileUtil.getFileMineType(filePath));
                }
            }
            if (files.isEmpty()) {
                if (listener != null) {
                    listener.onFail("error:Not found upload file(请导入正确格式的文件类型)");
                }
                return;
            }

            api.upload(files, listener);
        });
    }

    /**
     * 文件上传impl
     *
     * @param uriPaths uri地址
     * @param listener 回调接口
     */
    public void uploadUriList(FunUploadApi api, List<String> uriPaths, FunUploadListener listener) {
        // This check runs before the task is queued, so a null or empty list fails on the calling
        // thread.
        if (uriPaths == null || uriPaths.isEmpty()) {
            listener.onFail("list is empty");
            return;
        }
        ThreadUtil.exec(() -> {

            List<IFileInfo> list = new ArrayList<>(uriPaths.size());
            // The builder is read once here, and the stream factory below reads its maxSize each
            // time a stream is opened.
            FunUploadSDK.Builder builder = FunUploadSDK.getInstance().getBuilder();
            // One factory is shared by every UriFileInfo, and it is attached only to UriFileInfo
            // entries below, which is what makes the cast on the passed file info hold.
            IFileInfo.IFileInfoInputStream stream = fileInfo -> {
                //文件上传的最大值
                long maxSize = builder.maxSize;

                ContentResolver mResolver = FunUploadSDK.getInstance().getContext().getContentResolver();
                AssetFileDescriptor sourceFileDescriptor = mResolver.openAssetFileDescriptor(((UriFileInfo) fileInfo).getUri(), "r");
                // Recompression applies only to images whose descriptor reports more than maxSize
                // bytes. getStatSize returns -1 when the size is unknown, which never exceeds a
                // positive limit. With the default of 1048576, a 3 MB image is recompressed, while
                // a 500 KB one is streamed as is.
                if (maxSize > 0 && MediaFileUtil.isImageFileType(fileInfo.getFileType()) && sourceFileDescriptor.getParcelFileDescriptor().getStatSize() > maxSize) {
                    // Below API 24, an oversized image falls through and is streamed unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ByteArrayOutputStream outputStream = null;
                        try {
                            Bitmap bitmap = ImageFactory.compressImage(sourceFileDescriptor);// 从文件描述符获得压缩后的Bitmap
                            outputStream = new ByteArrayOutputStream();
                            // The bitmap is re-encoded as JPEG at quality 100, and the whole
                            // result is held in memory as the returned stream.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            return new ByteArrayInputStream(outputStream.toByteArray());
                        } finally {
                            FunIOUtil.close(outputStream);
                        }
                    }
                }
                return sourceFileDescriptor.createInputStream();
            };
            for (String uriPath : uriPaths) {
                // TextUtils.isEmpty covers both null and empty strings, so neither stops the loop.
                if (TextUtils.isEmpty(uriPath)) {
                    continue;
                }
                if (uriPath.startsWith("content://")) {
                    final String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Video.Media.DATA};
                    Uri uri = Uri.parse(uriPath);
                    // Any exception in this block, such as a null cursor, no row or a null path,
                    // drops that URI without a log line.
                    try (Cursor cursor = FunUploadSDK.getInstance().getContext().getContentResolver().query(uri, filePathColumn, null, null, null)) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.getString(columnIndex);
                        // The name comes from the last segment of the _data path, and the type
                        // from MediaFileUtil.getFileType on that same path.
                        UriFileInfo uriFileInfo = new UriFileInfo(uri, new File(filePath).getName(), MediaFileUtil.getFileType(filePath));
                        uriFileInfo.setStream(stream);
                        list.add(uriFileInfo);
                    } catch (Exception ignored) {
                    }
                } else {
                    File file = new File(uriPath);
                    if (!file.exists()) {
                        continue;
                    }
                    FileInfo fileInfo;
                    // This limit applies to every file on the path route, not just images. With
                    // the default of 1048576, a 2 MB file goes through compressImage, while a 900
                    // KB one is used directly.
                    if (builder.maxSize > 0 && file.length() > builder.maxSize) {
                        String absolutePath = file.getAbsolutePath();
                        String path = ImageFactory.compressImage(absolutePath);
                        fileInfo = new FileInfo(new File(path));
                        // Only a result at a new path is marked for deletion, so the caller's own
                        // file is never flagged.
                        if (!absolutePath.equals(path)) {
                            fileInfo.setNeedDelete(true);
                        }
                    } else {
                        fileInfo = new FileInfo(file);
                    }
                    list.add(fileInfo);
                }
            }
            // The listener is told only when every entry was skipped; otherwise the surviving
            // entries are sent.
            if (list.isEmpty()) {
                if (listener != null) {
                    listener.onFail("error:Not found upload file(请导入正确格式的文件类型)");
                }
                return;
            }

            // uploadByFileInfo checks the builder and the list again before it builds the request.
            api.uploadByFileInfo(list, listener);
        });

    }
}
