// Stand-in for ExoPlayer 2.11's Downloader (exoplayer-core 2.11, not served by Maven Central).
package com.google.android.exoplayer2.offline;

import java.io.IOException;

/**
 * Lacks the remove() method that ExoPlayer's Downloader declares.
 */
public interface Downloader {

    void download(ProgressListener progressListener) throws IOException, InterruptedException;

    void cancel();

    interface ProgressListener {

        void onProgress(long contentLength, long bytesDownloaded, float percentDownloaded);
    }
}
