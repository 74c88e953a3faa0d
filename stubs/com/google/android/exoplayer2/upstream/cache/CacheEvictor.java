// Stand-in for ExoPlayer 2.11's CacheEvictor (exoplayer-core 2.11, not served by Maven Central).
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

/**
 * ExoPlayer's evictor instead hears of each span added, removed or touched.
 */
public interface CacheEvictor {

    /** Removes cached files from the directory until the cache is within its bounds. */
    void evict(File directory);
}
