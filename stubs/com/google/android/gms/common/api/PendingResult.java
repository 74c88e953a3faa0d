// Stand-in for Google Play services' PendingResult (play-services-base, a Google Maven AAR): a
// result that is already known, handed to the callback at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
