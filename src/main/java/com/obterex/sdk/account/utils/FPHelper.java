/*
 * Opens the configured privacy or user agreement page in an external viewer. If the context is
 * missing or the URL from ConfigManager is null or empty, it skips the call and writes a debug
 * log.
 */
package com.obterex.sdk.account.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.account.impl.ConfigManager;

public class FPHelper {

    public static void openPrivacyAgreement(Context activity) {
        // The URL is read from ConfigManager on every call, so later config changes take effect.
        String url = ConfigManager.getInstance().getConfig().privacyAgreement;
        if (activity == null) {
            FunLog.d("openPrivacyAgreement fail:context == null");
            return;
        }
        if (url == null || url.isEmpty()) {
            FunLog.d("openPrivacyAgreement fail:url == null || url is empty");
            return;
        }
        openBrowser(activity, url);
    }

    public static void openUserAgreement(Context activity) {
        String url = ConfigManager.getInstance().getConfig().userAgreement;
        if (activity == null) {
            FunLog.d("openUserAgreement fail:context == null");
            return;
        }
        if (url == null || url.isEmpty()) {
            FunLog.d("openUserAgreement fail:url == null || url is empty");
            return;
        }
        openBrowser(activity, url);
    }

    public static void openBrowser(Context activity, String url) {
        // Any failure, such as ActivityNotFoundException when no installed app handles the URL, is
        // printed and swallowed, so callers get no signal that nothing opened.
        try {
            Uri privacy_uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, privacy_uri);
            activity.startActivity(intent);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


}
