// Stand-in for ExoPlayer 2.11's MediaSource (exoplayer-core 2.11, not served by Maven Central): here a source
// loads its media and reads what the stand-in player needs from it.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /** Loads the media: {duration in ms, video width, video height}; fails if it cannot be read. */
    long[] load() throws IOException;
}
