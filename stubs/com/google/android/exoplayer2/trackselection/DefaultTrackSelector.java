// Stand-in for ExoPlayer 2.11's DefaultTrackSelector (exoplayer-core 2.11, not served by Maven Central): keeps its
// parameters; the stand-in player has one track and draws nothing.
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

public class DefaultTrackSelector {

    private Parameters parameters = new Parameters(Integer.MAX_VALUE, Integer.MAX_VALUE, false);

    public DefaultTrackSelector(Context context) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * No reselection is triggered here; ExoPlayer's setParameters invalidates the current
     * selection when the parameters change.
     */
    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Holds three of the many settings ExoPlayer's Parameters carries, so the builder lacks
     * setters for the rest.
     */
    public static final class Parameters {

        final int maxVideoWidth;
        final int maxVideoHeight;
        final boolean forceHighestSupportedBitrate;

        Parameters(int maxVideoWidth, int maxVideoHeight, boolean forceHighestSupportedBitrate) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }
    }

    public static final class ParametersBuilder {

        private int maxVideoWidth;
        private int maxVideoHeight;
        private boolean forceHighestSupportedBitrate;

        ParametersBuilder(Parameters from) {
            maxVideoWidth = from.maxVideoWidth;
            maxVideoHeight = from.maxVideoHeight;
            forceHighestSupportedBitrate = from.forceHighestSupportedBitrate;
        }

        public ParametersBuilder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public ParametersBuilder setForceHighestSupportedBitrate(boolean force) {
            this.forceHighestSupportedBitrate = force;
            return this;
        }

        public Parameters build() {
            return new Parameters(maxVideoWidth, maxVideoHeight, forceHighestSupportedBitrate);
        }
    }
}
