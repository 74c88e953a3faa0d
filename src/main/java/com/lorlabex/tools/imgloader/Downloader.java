/*
 * Delivers an image file for a request. A background task looks for the file in the request's
 * cache and, if it is absent, starts a network fetch whose callback leads to downloadFileComplete.
 * That method reissues the whole download when the request's retry flag is set, and otherwise
 * passes the file, possibly null, to the target.
 */
package com.lorlabex.tools.imgloader;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.imgloader.interfaces.IDownloader;
import com.lorlabex.tools.imgloader.interfaces.OnDownloadComplete;
import com.lorlabex.tools.imgloader.interfaces.SimpleTarget;

import java.io.File;

public class Downloader implements IDownloader {

    @Override
    public void download(final Request request, final SimpleTarget<File> simpleTarget) {
        // 缓存 key 在后台任务中计算
        ImgLoader.startDownload(new Runnable() {
            @Override
            public void run() {
                String sourceKey = request.sourceKey();
                final File file = request.cache().findFileFromDisk(sourceKey);
                if (file == null) {
                    request.cache().loadFileFromNet(request.setOnDownloadComplete(new OnDownloadComplete() {
                        @Override
                        public void complete(Request request, File file) {
                            downloadFileComplete(request, file, simpleTarget);
                        }
                    }), sourceKey);
                } else {
                    downloadFileComplete(request, file, simpleTarget);
                }
            }
        });
    }

    private boolean checkIsNeedRetry(Request request, SimpleTarget<File> simpleTarget) {
        if (request.mNeedRetry) {
            // The flag is cleared before the new download, so the reissued attempt does not repeat
            // unless the cache sets the flag again.
            request.mNeedRetry = false;
            ImgLoader.getDownloader().download(request, simpleTarget);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void downloadFileComplete(Request request, File file, SimpleTarget<File> simpleTarget) {
        if (checkIsNeedRetry(request, simpleTarget)) return;

        // Failures are logged only for requests with a valid source; the target still receives
        // null either way.
        if (file == null && request.isValidSource()) {
            KGLog.w("[sdk-log]", "[Downloader|downloadFileComplete]==> download file failed: " + request.mImgPath);
        }

        if (simpleTarget != null) {
            simpleTarget.onReady(file, request.mImgPath);
        }
    }
}
