// Stand-in for Google Play services' GoogleApiClient (play-services-base, a Google Maven AAR,
// removed from current releases): it keeps the context that the sign-in intent is built on.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private final Context context;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The stand-in needs no service connection, so connecting always succeeds at once.
     */
    public void connect() {
    }

    /**
     * The stand-in keeps no default account between sign-ins, so there is nothing to clear.
     */
    public void clearDefaultAccountAndReconnect() {
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API and its options are dropped; the library registers them.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
