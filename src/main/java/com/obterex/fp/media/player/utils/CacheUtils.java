/*
 * Keeps one process-wide ExoPlayer SimpleCache in the app's files directory, capped by a
 * least-recently-used evictor, and a synchronized map from URL to HlsDownloader so preload
 * downloads can be registered, looked up and dropped by URL. The cache is built lazily on the
 * first getSimpleCacheInstance call. Later calls return that instance and ignore their Context.
 * getMediaCacheFile gives the cache its folder and creates it on demand.
 */
package com.obterex.fp.media.player.utils;

import android.content.Context;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloader;
import com.google.android.exoplayer2.upstream.cache.CacheEvictor;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the shared SimpleCache, the media cache directory and the HLS preload downloaders.
 */
public final class CacheUtils {
    /**
     * Name of the subdirectory under the app's files directory that holds the media cache.
     */
    public static final String VIDEO = "exo-player";
    private static SimpleCache sDownloadCache;
    /**
     * Keyed by media URL; get returns null for an unknown URL, and put with an existing URL
     * replaces the earlier downloader.
     */
    private static final Map<String, HlsDownloader> preLoadMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Double-checked lock so only the first caller builds the cache; SimpleCache locks its folder,
     * so every caller must share this one instance.
     */
    public static SimpleCache getSimpleCacheInstance(Context context) {
        if (sDownloadCache == null) {
            synchronized (CacheUtils.class) {
                if (sDownloadCache == null) {
                    File mediaCacheFile = getMediaCacheFile(context, VIDEO);
                    // 1024 * 1024 * 1024 = 1073741824 bytes (1 GiB); past that, the least recently
                    // used spans are evicted.
                    CacheEvictor cacheEvictor = new LeastRecentlyUsedCacheEvictor(1024 * 1024 * 1024);
                    DatabaseProvider databaseProvider = new ExoDatabaseProvider(context);
                    sDownloadCache = new SimpleCache(mediaCacheFile, cacheEvictor, databaseProvider);
                }
            }
        }
        return sDownloadCache;
    }

    public static File getMediaCacheFile(Context context, String file) {
        String dataDir = context.getFilesDir().getAbsolutePath();
        String cacheName = dataDir + File.separator + file;
        File cacheFile = new File(cacheName);
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        return cacheFile;
    }

    public static HlsDownloader getHlsDownloader(String url) {
        return preLoadMap.get(url);
    }

    /**
     * Registers a preload downloader so a later getHlsDownloader with the same URL can find it.
     */
    public static void addHlsDownloader(String url, HlsDownloader hlsDownloader) {
        preLoadMap.put(url, hlsDownloader);
    }

    public static void removeHlsDownloader(String url) {
        preLoadMap.remove(url);
    }
}
