/*
 * Passes an app id to the AppsFlyer SDK, logging any Throwable instead of letting it propagate.
 */
package com.lorlabex.tools;

import com.appsflyer.AppsFlyerLib;

public class KGAppsflyerHelper {
    public static void setAppId(String appId) {
        try {
            AppsFlyerLib.getInstance().setAppId(appId);
        } catch (Throwable t) {
            KGLog.e(KGLog._TAG, "appsflyer setAppId =" + appId + "\t" + t);
        }
    }
}
