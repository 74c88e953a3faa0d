// Stand-in for ExoPlayer 2.11's DefaultRenderersFactory (exoplayer-core 2.11, not served by Maven
// Central): the stand-in player renders nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
