package com.lorlabex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lorlabex.sos.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The asset and OBB helpers Unity's C# calls, on the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
public class IOUtilsTest {

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void assetsAreFoundListedAndCopiedOut() throws Exception {
        Activity activity = UnityHost.start(new Intent());
        assertTrue(IOUtils.AssetExist(activity, "KGTwitterConfig.json"));
        assertFalse(IOUtils.AssetExist(activity, "no-such.json"));

        ArrayList<String> files = IOUtils.GetAllFilesInApk(activity, "kg-common-view");
        Collections.sort(files);
        assertEquals(9, files.size());
        assertEquals("kg-common-view/sdk__line_hor.png", files.get(0));

        File out = new File(activity.getFilesDir(), "unpacked/config/twitter.json");
        assertTrue(IOUtils.UnzipAssets(activity, "KGTwitterConfig.json", out.getPath()));
        try (InputStream asset = activity.getAssets().open("KGTwitterConfig.json")) {
            assertEquals(new Scanner(asset, "UTF-8").useDelimiter("\\A").next(), text(out));
        }
        assertFalse(IOUtils.UnzipAssets(activity, "no-such.json", out.getPath()));
    }

    @Test
    public void obbEntriesAreFoundAndCopiedOut() throws Exception {
        Activity activity = UnityHost.start(new Intent());
        ShadowEnvironment.addExternalDir("sdcard");
        File obbDir = activity.getObbDir();
        obbDir.mkdirs();
        zip(new File(obbDir, "main.5200.com.lorlabex.sos.obb"), "data/level1.txt", "main level", "data/intro.txt", "hello");
        zip(new File(obbDir, "patch.5201.com.lorlabex.sos.obb"), "data/level1.txt", "patched level");

        assertTrue(IOUtils.AssetExistInOBB(activity, 5200, 5201, "data/intro.txt"));
        assertFalse(IOUtils.AssetExistInOBB(activity, 5200, 5201, "data/none.txt"));
        assertFalse(IOUtils.AssetExistInOBB(activity, 5199, 5199, "data/intro.txt"));

        File out = new File(activity.getFilesDir(), "obb/data/level1.txt");
        assertTrue(IOUtils.UnzipOBBAssets(activity, 5200, 5201, "data/level1.txt", out.getPath()));
        assertEquals("patched level", text(out));
        assertFalse(IOUtils.UnzipOBBAssets(activity, 5200, 0, "data/none.txt", out.getPath()));
        assertFalse(IOUtils.UnzipOBBAssets(activity, 5199, 0, "data/level1.txt", out.getPath()));
    }

    private static void zip(File file, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }
}
