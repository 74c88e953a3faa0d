// Stand-in for ExoPlayer 2.11's DefaultBandwidthMeter (exoplayer-core 2.11, not served by Maven Central): the
// stand-in player picks no bitrate, so the estimate changes nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultBandwidthMeter implements BandwidthMeter {

    public static final class Builder {

        public Builder(Context context) {
        }

        /**
         * Both arguments are ignored; ExoPlayer's builder stores the estimate for that network
         * type.
         */
        public Builder setInitialBitrateEstimate(int networkType, long bitrateEstimate) {
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter();
        }
    }
}
