// Stand-in for ExoPlayer 2.11's SimpleCache (exoplayer-core 2.11, not served by Maven Central): one file per key in
// its directory, named by the key's hash; its evictor runs after each write.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.database.DatabaseProvider;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class SimpleCache implements Cache {

    private final File directory;
    private final CacheEvictor evictor;

    /**
     * Ignores databaseProvider and lets two instances share a directory; ExoPlayer's SimpleCache
     * throws IllegalStateException on the second.
     */
    public SimpleCache(File directory, CacheEvictor evictor, DatabaseProvider databaseProvider) {
        this.directory = directory;
        this.evictor = evictor;
        directory.mkdirs();
    }

    @Override
    public File file(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(directory, String.format("%040x", new BigInteger(1, digest)) + ".exo");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void written(File file) {
        evictor.evict(directory);
    }
}
