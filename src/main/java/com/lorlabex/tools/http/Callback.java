/*
 * Receives the outcome of a KGRequest; it is attached with KGRequest.callback() before start().
 */
package com.lorlabex.tools.http;

/**
 * The answer to a KGRequest: onResponse for status 200, onError for anything else once the
 * retries are spent. Both run on the UI thread unless the request asked for backOnThread().
 */
public interface Callback {

    void onResponse(KGResponse response);

    void onError(KGResponse response);
}
