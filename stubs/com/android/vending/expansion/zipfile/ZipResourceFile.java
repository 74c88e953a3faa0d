// Stand-in for the APK-expansion zip library: reads entries of the OBB zips with java.util.zip,
// a later file (the patch) taking precedence over an earlier one (the main).
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    private final List<ZipFile> zipFiles = new ArrayList<>();

    ZipResourceFile(List<File> files) throws IOException {
        for (File file : files) {
            zipFiles.add(new ZipFile(file));
        }
    }

    /** The entry's content, or null when no file holds it. */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (int i = zipFiles.size() - 1; i >= 0; i--) {
            ZipFile zipFile = zipFiles.get(i);
            ZipEntry entry = zipFile.getEntry(assetPath);
            if (entry != null) {
                return zipFile.getInputStream(entry);
            }
        }
        return null;
    }
}
