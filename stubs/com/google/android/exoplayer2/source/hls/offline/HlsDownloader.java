// Stand-in for ExoPlayer 2.11's HlsDownloader (exoplayer-hls 2.11, not served by Maven Central): puts a media
// playlist and its segments into the cache, one segment at a time, until cancelled.
package com.google.android.exoplayer2.source.hls.offline;

import android.net.Uri;

import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.DownloaderConstructorHelper;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HlsDownloader implements Downloader {

    private final Uri playlistUri;
    private final DownloaderConstructorHelper constructorHelper;
    private volatile boolean canceled;

    /**
     * streamKeys is dropped here; ExoPlayer's HlsDownloader uses them to choose which renditions
     * of a master playlist to fetch.
     */
    public HlsDownloader(Uri playlistUri, List<StreamKey> streamKeys, DownloaderConstructorHelper constructorHelper) {
        this.playlistUri = playlistUri;
        this.constructorHelper = constructorHelper;
    }

    @Override
    public void download(ProgressListener progressListener) throws IOException {
        DataSource source = constructorHelper.createCacheDataSource();
        String playlist;
        try (InputStream in = source.open(playlistUri)) {
            playlist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<Uri> segments = new ArrayList<>();
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                segments.add(Uri.parse(java.net.URI.create(playlistUri.toString()).resolve(line).toString()));
            }
        }
        long bytes = 0;
        for (int i = 0; i < segments.size() && !canceled; i++) {
            try (InputStream in = source.open(segments.get(i))) {
                bytes += in.readAllBytes().length;
            }
            if (progressListener != null) {
                progressListener.onProgress(-1, bytes, (i + 1) * 100f / segments.size());
            }
        }
    }

    @Override
    public void cancel() {
        canceled = true;
    }
}
