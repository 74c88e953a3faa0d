// Stand-in for ExoPlayer 2.11's DefaultHttpDataSourceFactory (exoplayer-core 2.11, not served by Maven Central):
// HTTP(S) through HttpURLConnection with the given user agent; a status other than 2xx fails as
// ExoPlayer's InvalidResponseCodeException does.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            // No Range header is sent, so each open fetches the whole body, whereas ExoPlayer's
            // source requests the DataSpec's byte range.
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                connection.disconnect();
                throw new IOException("Response code: " + code);
            }
            return connection.getInputStream();
        };
    }
}
