// Stand-in for ExoPlayer 2.11's DataSource (exoplayer-core 2.11, not served by Maven Central): here a source
// opens a URI as a stream of its whole content.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    InputStream open(Uri uri) throws IOException;

    interface Factory {

        DataSource createDataSource();
    }
}
