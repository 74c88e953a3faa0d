// Stand-in for ExoPlayer 2.11's C (exoplayer-core 2.11, not served by Maven Central): the content types.
package com.google.android.exoplayer2;

public final class C {

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private C() {
    }
}
