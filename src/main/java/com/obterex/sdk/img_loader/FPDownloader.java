/*
 * Implements the image downloader that FPWorker and ImgLoader use. The Request-based overloads and
 * the URL-to-file overload put their work on the download limiter through ImgLoader.startDownload.
 * The Request overloads look in the request's disk cache first and only hand the key to the
 * cache's network fetch when nothing is on disk. The URL-to-file overload opens a FileOutputStream
 * and passes it to the stream overload, which does the HTTP GET on the caller's thread. Every
 * connection sends the user agent built once in the constructor.
 */
package com.obterex.sdk.img_loader;

import android.os.Build;

import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.obterex.sdk.img_loader.interfaces.IDownloader;
import com.obterex.sdk.img_loader.interfaces.IFileReady;
import com.obterex.sdk.img_loader.interfaces.OnDownloadComplete;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class FPDownloader implements IDownloader {

    private final String mUserAgent;

    FPDownloader() {
        // For example, SDK_INT 30 gives "Android/v30/" followed by the model. Locale.ENGLISH keeps
        // the %d digits ASCII whatever the device locale.
        mUserAgent = String.format(Locale.ENGLISH, "Android/v%d/%s", Build.VERSION.SDK_INT, Build.MODEL);
    }

    @Override
    public void download(Request request) {
        ImgLoader.startDownload(() -> {
            final String key = request.sourceKey();
            File file = request.cache().getFileFromDisk(key);
            if (file == null) {
                // On a disk miss the request, with Request::onFileReady set as its completion,
                // goes to the cache's network fetch. On a hit, downloadComplete runs directly on
                // the download thread.
                request.cache().getFileFromNet(key, request.setOnDownloadComplete(Request::onFileReady));
            } else {
                request.downloadComplete(file);
            }
        });
    }

    @Override
    public void download(Request request, final OnDownloadComplete complete) {
        ImgLoader.startDownload(() -> {
            String key = request.sourceKey();
            File file = request.cache().getFileFromDisk(key);
            if (file == null) {
                request.cache().getFileFromNet(key, request.setOnDownloadComplete(complete));
            } else if (complete != null) {
                complete.complete(request, file);
            }
        });
    }

    @Override
    public void download(final String url, final File output, final IFileReady fileReady) {
        ImgLoader.startDownload(() -> {
            try {
                // fos is not closed here because the stream overload closes the stream it receives
                // in its finally block.
                FileOutputStream fos = new FileOutputStream(output);
                // A false result (a non-200 status, a length mismatch or an IOException caught
                // inside) skips onReady. Only exceptions thrown here, such as the output file
                // failing to open, reach the catch, which logs them and still calls onReady with
                // the same file and url.
                if (download(url, fos)) {
                    if (fileReady != null) {
                        fileReady.onReady(output, url);
                    }
                }
            } catch (Exception e) {
                FunLog.w("[FPDownloader] download failed: {0}#{1}", url, output, e);
                if (fileReady != null) {
                    fileReady.onReady(output, url);
                }
            }
        });
    }

    @Override
    public boolean download(final String url, final OutputStream os) {
        HttpURLConnection conn = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        InputStream inputStream = null;
        long contentLength, total;
        int len;
        boolean isSuccessful = false;
        try {
            URL realUrl = new URL(url);
            conn = (HttpURLConnection) realUrl.openConnection();
            setConnection(conn);
            // HttpURLConnection.getInputStream throws IOException for 4xx/5xx statuses, so those
            // land in the catch. Other non-200 codes simply leave isSuccessful false.
            inputStream = conn.getInputStream();
            if (conn.getResponseCode() == 200) {
                contentLength = FunHttpHelper.responseContentLength(conn);
                total = 0L;
                bis = new BufferedInputStream(inputStream, 4096);
                bos = new BufferedOutputStream(os, 4096);
                byte[] bytes = new byte[2048];
                while ((len = bis.read(bytes)) != -1) {
                    total += len;
                    bos.write(bytes, 0, len);
                }
                bos.flush();
                // When FunHttpHelper reports a length, success needs the byte count to match it, e.g.
                // 4096 reported but 4000 read gives false.
                isSuccessful = contentLength <= 0 || contentLength == total;
            }
        } catch (IOException e) {
            FunLog.w("[BaseCache|getStreamFromUrl] download failed: {0}", url, e);
        } finally {
            if (conn != null) {
                // os is closed along with the buffers, so callers must not write to it after this
                // returns.
                conn.disconnect();
            }
            FunIOUtil.close(bis, bos, os, inputStream);
        }
        return isSuccessful;
    }

    private void setConnection(HttpURLConnection conn) throws IOException {
        // connect() is called at the end, so the connect timeout applies before getInputStream.
        // Redirects are followed and local HTTP caching is off.
        conn.setRequestMethod("GET");
        conn.setReadTimeout(7000);
        conn.setConnectTimeout(7000);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("connection", "keep-alive");
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", mUserAgent);
        conn.connect();
    }
}
