// Stand-in for the APK-expansion zip library (Google's play-apk-expansion zip_file, not served):
// finds the app's main and patch OBB files as io/IOUtils asks for them.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    /**
     * Opens main.&lt;mainVersion&gt;.&lt;pkg&gt;.obb and patch.&lt;patchVersion&gt;.&lt;pkg&gt;.obb
     * found in the app's OBB dir; null when neither exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String packageName = ctx.getPackageName();
        File obbDir = ctx.getObbDir();
        List<File> files = new ArrayList<>();
        // Unlike the library, a version of 0 or less is not skipped; its file name is still looked
        // for.
        File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
        if (main.isFile()) {
            files.add(main);
        }
        File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
        if (patch.isFile()) {
            files.add(patch);
        }
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }
}
