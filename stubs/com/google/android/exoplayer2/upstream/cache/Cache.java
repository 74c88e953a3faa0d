// Stand-in for ExoPlayer 2.11's Cache (exoplayer-core 2.11, not served by Maven Central): here, whole resources
// kept as files by key.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public interface Cache {

    /** The file that holds the resource of the key, whether or not it is cached yet. */
    File file(String key);

    /** Called once a resource has been written, so the cache can make room. */
    void written(File file);
}
