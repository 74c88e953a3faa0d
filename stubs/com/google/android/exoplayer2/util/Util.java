// Stand-in for ExoPlayer 2.11's Util (exoplayer-core 2.11, not served by Maven Central).
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

public final class Util {

    private Util() {
    }

    /** The content type from the extension given, or else from the URI's path. */
    public static int inferContentType(Uri uri, String overrideExtension) {
        String name = overrideExtension != null && !overrideExtension.isEmpty()
                ? "." + overrideExtension : String.valueOf(uri.getLastPathSegment());
        // Lower-cases with the device's default locale, unlike ExoPlayer's Util, which lower-cases
        // with Locale.US.
        name = name.toLowerCase();
        if (name.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (name.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (name.endsWith(".ism") || name.endsWith(".isml") || String.valueOf(uri.getPath()).toLowerCase().matches(".*\\.ism(l)?/manifest(\\(.+\\))?")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }

    /** "<app>/<version> (Linux;Android <release>) ExoPlayerLib/2.11.8". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            versionName = "?";
        }
        // The library version is fixed at 2.11.8 here, while ExoPlayer takes it from its
        // ExoPlayerLibraryInfo.
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.11.8";
    }
}
