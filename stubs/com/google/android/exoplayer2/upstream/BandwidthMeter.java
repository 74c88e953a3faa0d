// Stand-in for ExoPlayer 2.11's BandwidthMeter (exoplayer-core 2.11, not served by Maven Central).
package com.google.android.exoplayer2.upstream;

/**
 * Empty; ExoPlayer's reports a bitrate estimate and takes event listeners.
 */
public interface BandwidthMeter {
}
