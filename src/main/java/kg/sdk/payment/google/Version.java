/*
 * Writes a single debug log of this package's BuildConfig SDK name, version and GCID, discarding
 * any Throwable the logging raises.
 */
package kg.sdk.payment.google;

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
