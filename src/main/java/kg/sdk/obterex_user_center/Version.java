/*
 * Logs this module's BuildConfig name, version and GCID at debug level under tag sdk-log-version;
 * every Throwable is caught and ignored.
 */
package kg.sdk.obterex_user_center;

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
