// Stand-in for ExoPlayer 2.11's TrackGroupArray (exoplayer-core 2.11, not served by Maven Central).
package com.google.android.exoplayer2.source;

/**
 * Empty; ExoPlayer's holds track groups with length and get().
 */
public final class TrackGroupArray {
}
