// Stand-in for ExoPlayer 2.11's ProgressiveMediaSource (exoplayer-core 2.11, not served by Maven Central): an MP4
// file, whose duration comes from its movie header (mvhd) and its size from the track header
// (tkhd); any other content fails as ExoPlayer's UnrecognizedInputFormatException does.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class ProgressiveMediaSource implements MediaSource {

    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;

    private ProgressiveMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    @Override
    public long[] load() throws IOException {
        byte[] bytes;
        try (InputStream in = dataSourceFactory.createDataSource().open(uri)) {
            // The whole resource is read into memory before parsing, whereas ExoPlayer's source
            // feeds it to its extractors as it loads.
            bytes = in.readAllBytes();
        }
        int mvhd = indexOf(bytes, "mvhd");
        if (mvhd < 0) {
            throw new IOException("None of the available extractors could read the stream: " + uri);
        }
        // Version 0 boxes: mvhd has version/flags, two times, then timescale and duration.
        ByteBuffer box = ByteBuffer.wrap(bytes);
        long timescale = box.getInt(mvhd + 16) & 0xFFFFFFFFL;
        long duration = box.getInt(mvhd + 20) & 0xFFFFFFFFL;
        long width = 0;
        long height = 0;
        int tkhd = indexOf(bytes, "tkhd");
        if (tkhd >= 0) {
            // tkhd ends with width and height as 16.16 fixed-point numbers.
            width = box.getInt(tkhd + 80) >>> 16;
            height = box.getInt(tkhd + 84) >>> 16;
        }
        return new long[]{timescale == 0 ? 0 : duration * 1000 / timescale, width, height};
    }

    /**
     * Finds the first place the four letters occur anywhere in the bytes, without walking box
     * headers as ExoPlayer's Mp4Extractor does.
     */
    private static int indexOf(byte[] bytes, String type) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = 0; i + name.length <= bytes.length; i++) {
            for (int j = 0; j < name.length; j++) {
                if (bytes[i + j] != name[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(dataSourceFactory, uri);
        }
    }
}
