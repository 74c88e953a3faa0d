// Stand-in for ExoPlayer 2.11's DownloaderConstructorHelper (exoplayer-core 2.11, not served by Maven Central):
// the cache a download fills, through a cache-backed source over the upstream factory.
package com.google.android.exoplayer2.offline;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;

/**
 * Offers only createCacheDataSource; ExoPlayer's helper also exposes getCache and a non-caching
 * source.
 */
public final class DownloaderConstructorHelper {

    private final CacheDataSourceFactory cacheDataSourceFactory;

    public DownloaderConstructorHelper(Cache cache, DataSource.Factory upstreamFactory) {
        cacheDataSourceFactory = new CacheDataSourceFactory(cache, upstreamFactory, 0);
    }

    public DataSource createCacheDataSource() {
        return cacheDataSourceFactory.createDataSource();
    }
}
