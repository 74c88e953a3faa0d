// Stand-in for ExoPlayer 2.11's TrackSelectionArray (exoplayer-core 2.11, not served by Maven Central).
package com.google.android.exoplayer2.trackselection;

/**
 * Empty; ExoPlayer's holds one selection per renderer.
 */
public final class TrackSelectionArray {
}
