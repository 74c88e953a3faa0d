// Stand-in for ExoPlayer 2.11's CacheDataSource (exoplayer-core 2.11, not served by Maven Central): reads a
// resource from the cache when it is there; otherwise reads it upstream and keeps a copy. A
// cache error fails the read unless FLAG_IGNORE_CACHE_ON_ERROR is set.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CacheDataSource implements DataSource {

    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    private final Cache cache;
    private final DataSource upstream;
    private final int flags;

    CacheDataSource(Cache cache, DataSource upstream, int flags) {
        this.cache = cache;
        this.upstream = upstream;
        this.flags = flags;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        File file = cache.file(uri.toString());
        if (file.isFile()) {
            file.setLastModified(System.currentTimeMillis());
            return new FileInputStream(file);
        }
        // The whole upstream body is buffered in memory before the caller gets a byte; ExoPlayer's
        // source streams it, writing cache spans as it reads.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = upstream.open(uri)) {
            in.transferTo(bytes);
        }
        File partial = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(partial)) {
            bytes.writeTo(out);
        } catch (IOException e) {
            partial.delete();
            if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) {
                throw e;
            }
            return new ByteArrayInputStream(bytes.toByteArray());
        }
        if (partial.renameTo(file)) {
            cache.written(file);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
