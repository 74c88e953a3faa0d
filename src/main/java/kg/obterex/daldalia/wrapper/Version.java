/*
 * Logs one debug line under tag sdk-log-version with this package's BuildConfig SDK name, version
 * and GCID, swallowing any Throwable.
 */
package kg.obterex.daldalia.wrapper;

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
