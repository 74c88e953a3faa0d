// Stand-in for ExoPlayer 2.11's ExoPlaybackException (exoplayer-core 2.11, not served by Maven Central): the type and
// the cause of a playback failure.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;

    public final int type;

    ExoPlaybackException(int type, Throwable cause) {
        super(cause.toString(), cause);
        this.type = type;
    }
}
