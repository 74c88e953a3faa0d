/*
 * A fluent builder that downloads a URL to a file in a task handed to ThreadUtil and reports the
 * result to a listener. Callers set url and output, optionally a listener and a before task, and
 * then call start. An output file that already exists counts as downloaded. Cancel only suppresses
 * listener calls for the most recent start and does not stop the transfer.
 */
package com.lorlabex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadHelper {
    private String srcUrl;
    private File output;
    private DownloadDoneListener listener;
    private Runnable threadBefore;
    /**
     * Holds the flag array of the latest start. Each start creates a new array, so cancel cannot
     * reach downloads that began earlier.
     */
    private boolean[] cancelSwitch;

    public DownloadHelper(){}

    public DownloadHelper url(String url){
        srcUrl = url;
        return this;
    }

    public DownloadHelper output(File output){
        this.output = output;
        return this;
    }

    public DownloadHelper doneListener(DownloadDoneListener listener){
        this.listener = listener;
        return this;
    }

    public DownloadHelper before(Runnable task){
        this.threadBefore = task;
        return this;
    }

    public void start(){
        if(srcUrl == null){
            throw new NullPointerException("srcUrl == null");
        }
        if(output == null){
            throw new NullPointerException("output == null");
        }

        final boolean[] cancelRef = {false};
        cancelSwitch = cancelRef;

        // If the file already exists, the listener is called synchronously on the caller's thread
        // with success, and the before task does not run.
        if(FileUtil.isExistsFile(output)){
            KGLog.d("[sdk-log-tools]", "[DownloadHelper | start] ==> already existing this image file");
            if(listener != null && !cancelRef[0]) {
                listener.onThreadDownloadDone(true, output);
            }
            return;
        }

        if(threadBefore != null){
            // Runs on the caller's thread, and only when a download will actually start.
            threadBefore.run();
        }

        ThreadUtil.start(new Runnable() {
            @Override
            public void run() {
                FileUtil.createFile(output);
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    URL http_url = new URL(srcUrl);
                    conn = (HttpURLConnection) http_url.openConnection();
                    // Only connecting is limited to 5000 ms; no read timeout is set here.
                    conn.setConnectTimeout(5000);
                    is = conn.getInputStream();
                    fos = new FileOutputStream(output);
                    byte[] bs = new byte[1024];
                    int len;
                    while ((len = is.read(bs)) != -1) {
                        fos.write(bs, 0, len);
                    }

                    KGLog.d("[sdk-log-tools]", "[DownloadHelper | start] ==> Image download success");
                    // The listener runs on the download thread. The transfer finishes even after
                    // cancel; only this notification is skipped.
                    if(listener != null && !cancelRef[0]) {
                        listener.onThreadDownloadDone(true, output);
                    }

                } catch (Exception e) {
                    KGLog.w("[sdk-log-tools]", "[DownloadHelper | start] ==> Image download failed", e);
                    // Remove the empty or partial file so a later start downloads again.
                    output.delete();
                    if(listener != null && !cancelRef[0]) {
                        listener.onThreadDownloadDone(false, output);
                    }

                } finally {
                    KGTools.closeIO(is, fos);

                    if(conn != null){
                        conn.disconnect();
                    }

                }
            }
        });
    }

    public void cancel(){
        if(cancelSwitch != null){
            cancelSwitch[0] = true;
        }
    }

    public interface DownloadDoneListener{
        void onThreadDownloadDone(boolean success, File output);
    }

}
