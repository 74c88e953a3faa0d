/*
 * Emits one debug log naming this package's BuildConfig module, version and GCID; catching
 * Throwable keeps failures from reaching the caller.
 */
package kg.sdk.core;

import android.util.Log;

public final class Version {

    public static void print() {
        try {
            Log.d("sdk-log-version"
                , "module: " + BuildConfig.SDK_NAME
                    + "; sdkVersion: " + BuildConfig.SDK_VERSION
                    + "; gcid: " + BuildConfig.GCID
            );
         }catch (Throwable ignored){}
    }
}
