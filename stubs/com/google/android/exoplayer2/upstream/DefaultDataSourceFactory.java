// Stand-in for ExoPlayer 2.11's DefaultDataSourceFactory (exoplayer-core 2.11, not served by Maven Central):
// local files and content URIs are read here, anything else through the given factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.FileInputStream;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext();
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        DataSource base = baseDataSourceFactory.createDataSource();
        return uri -> {
            String scheme = uri.getScheme();
            // Paths under /android_asset/ open as plain files here and asset or data URIs reach
            // the base factory; ExoPlayer handles both itself.
            if (scheme == null || "file".equals(scheme)) {
                return new FileInputStream(uri.getPath());
            } else if ("content".equals(scheme) || "android.resource".equals(scheme)) {
                return context.getContentResolver().openInputStream(uri);
            }
            return base.open(uri);
        };
    }
}
