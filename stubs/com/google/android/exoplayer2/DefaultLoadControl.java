// Stand-in for ExoPlayer 2.11's DefaultLoadControl (exoplayer-core 2.11, not served by Maven Central):
// the stand-in player loads the whole media at once, so the buffer durations change nothing.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {

    public static final class Builder {

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            // Unchecked, unlike the library, which throws on inconsistent durations.
            return this;
        }

        public DefaultLoadControl createDefaultLoadControl() {
            return new DefaultLoadControl();
        }
    }
}
