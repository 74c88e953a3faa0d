// Stand-in for ExoPlayer 2.11's StreamKey (exoplayer-core 2.11, not served by Maven Central).
package com.google.android.exoplayer2.offline;

/**
 * Lacks periodIndex and equality, unlike ExoPlayer's StreamKey.
 */
public final class StreamKey {

    public final int groupIndex;
    public final int trackIndex;

    public StreamKey(int groupIndex, int trackIndex) {
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }
}
