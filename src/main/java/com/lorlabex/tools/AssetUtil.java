/*
 * Reads a text asset into one string, joining lines with newlines and trimming both ends.
 */
package com.lorlabex.tools;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetUtil {

    public static String getAssetsJsonConfig(Context context, String name) {

        AssetManager am = context.getAssets();
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(am.open(name)));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {

            KGLog.w("[sdk-log]", "[getAssetsJsonConfig]==> read config failed", e);
            // Any partial content is dropped, so a failed read returns an empty string.
            sb.setLength(0);
        } finally {

            KGTools.closeIO(br);
        }

        // The trim removes the newline added after the last line, so the lines "a" and "b" give
        // "a\nb".
        return sb.toString().trim();
    }
}
