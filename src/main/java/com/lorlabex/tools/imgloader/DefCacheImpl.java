/*
 * Gives BaseCache its disk layer, a DiskLruCache in the "kg_img_cache" subfolder of the app's
 * cache directory.
 */
package com.lorlabex.tools.imgloader;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.cache.DiskLruCache;

import java.io.File;

/**
 * The loader-wide cache: downloaded images in the app's internal cache dir, at most 50 MB.
 */
final class DefCacheImpl extends BaseCache {

    /**
     * Computed in int as 50 * 1024 * 1024 = 52,428,800, well within range, then widened to long.
     */
    private static final long MAX_DISK_SIZE = 50 * 1024 * 1024;

    @Override
    public DiskLruCache initDiskCache() throws Exception {
        return DiskLruCache.open(new File(KGTools.getAppContext().getCacheDir(), "kg_img_cache"), MAX_DISK_SIZE);
    }
}
