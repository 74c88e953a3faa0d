/*
 * Uploads PNG files through FunUploadSDK to the upload module of UnityHost.server and checks what
 * the listener receives. Its static helpers are also used by other tests. init sets up the SDK and
 * the server's key, and png writes a 6 by 4 image of one color into the cache dir. upload runs
 * uploadFiles and returns the listener's results once UnityHost.settle has run.
 */
package com.obterex.sdk.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.lorlabex.sos.UnityHost;
import com.obterex.sdk.upload.bean.FPUploadFile;

import gameserver.UploadModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FunUploadSDKTest {

    /** Uploads paths and answers what the listener got: the stored files, or "fail: msg". */
    public static List<Object> upload(String... paths) throws Exception {
        // On success the list holds FPUploadFile objects, and on failure a single "fail: " string,
        // so callers tell the two apart by type.
        List<Object> result = new ArrayList<>();
        FunUploadSDK.getInstance().uploadFiles(Arrays.asList(paths), new FunUploadListener() {
            @Override
            public void process(double percent) {
            }

            @Override
            public void onComplete(List<FPUploadFile> files) {
                result.addAll(files);
            }

            @Override
            public void onFail(String msg) {
                result.add("fail: " + msg);
            }
        });
        // The list is read only after settle, since the listener answers later.
        UnityHost.settle();
        return result;
    }

    /** The upload config of the stand-in server's storage, signed with its api key. */
    public static void init() {
        UploadModule.apiKey("upload-api-key");
        // The server URL is the /upload path of UnityHost.server, the same prefix the stored
        // files' URLs must start with.
        FunUploadSDK.getInstance().init(UnityHost.launcher, new FunUploadSDK.Builder()
                .setServerUrl(UnityHost.server.baseUrl() + "/upload").setApiKey("upload-api-key")
                .setAppId("app-1").setFpId("fp-1").setStorage("s3").setUserId("u-1").setServerId("sid-1")
                .setGameId("g-1").setChannel("google").setLang("en"));
    }

    public static File png(String name, int color) throws Exception {
        File file = new File(UnityHost.launcher.getCacheDir(), name);
        // 6 by 4 pixels in ARGB_8888, all one color, so any pixel read back must equal that color.
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the file decodes to the exact
            // color.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void twoImagesAreStoredAndAMissingFileFails() throws Exception {
        UnityHost.start(new Intent());
        init();
        File red = png("red.png", Color.RED);
        File blue = png("blue.png", Color.BLUE);

        // Results keep the order of the paths given: red, then blue.
        List<Object> stored = upload(red.getPath(), blue.getPath());
        assertEquals(2, stored.size());
        FPUploadFile first = (FPUploadFile) stored.get(0);
        assertEquals("red.png", first.getName());
        assertEquals("image/png", first.getType());
        assertTrue(first.getUrl().startsWith(UnityHost.server.baseUrl() + "/upload/"));
        assertEquals("blue.png", ((FPUploadFile) stored.get(1)).getName());
        // The stored file is fetched back from its URL and must match the local file byte for
        // byte.
        try (InputStream in = new URL(first.getUrl()).openStream()) {
            assertTrue(Arrays.equals(Files.readAllBytes(red.toPath()), in.readAllBytes()));
        }

        // A path with no file behind it gives one failure string and no stored files.
        List<Object> failed = upload(new File(red.getParent(), "gone.png").getPath());
        assertEquals(1, failed.size());
        assertTrue(failed.get(0) instanceof String);
    }
}
