// Stand-in for ExoPlayer 2.11's ExoDatabaseProvider (exoplayer-core 2.11, not served by Maven Central): the stand-in
// cache keeps its index in its directory, so no database is opened.
package com.google.android.exoplayer2.database;

import android.content.Context;

public final class ExoDatabaseProvider implements DatabaseProvider {

    public ExoDatabaseProvider(Context context) {
    }
}
