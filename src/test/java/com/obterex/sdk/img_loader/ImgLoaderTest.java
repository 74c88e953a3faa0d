/*
 * Loads images through ImgLoader into a 6 by 4 ImageView. It loads one image from the app's assets
 * and one uploaded to UnityHost.server using FunUploadSDKTest's helpers. The same URL is loaded
 * again after the server stops, which can only succeed from the disk cache.
 */
package com.obterex.sdk.img_loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorlabex.sos.UnityHost;
import com.milavia.sdk.base.FunSdk;
import com.obterex.sdk.upload.FunUploadSDKTest;
import com.obterex.sdk.upload.bean.FPUploadFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgLoaderTest {

    private static Bitmap load(String path) throws Exception {
        ImageView view = new ImageView(UnityHost.launcher);
        // The PNGs from FunUploadSDKTest.png are 6 by 4 as well, so pixel (3, 2) lies inside the
        // image.
        view.setLayoutParams(new ViewGroup.LayoutParams(6, 4));
        ImgLoader.load(path).into(view);
        // settle runs before the drawable is read, since into() may not have set it yet.
        UnityHost.settle();
        // A failed load gives null here rather than a ClassCastException.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void assetAndServerImagesLoadAndTheSecondLoadComesFromTheDiskCache() throws Exception {
        UnityHost.start(new Intent());
        FunSdk.setActivity(UnityHost.launcher);
        assertNotNull(load("android_asset://kg-common-view/sdk__pop_close.png"));

        FunUploadSDKTest.init();
        String url = ((FPUploadFile) FunUploadSDKTest.upload(
                FunUploadSDKTest.png("green.png", Color.GREEN).getPath()).get(0)).getUrl();
        assertEquals(Color.GREEN, load(url).getPixel(3, 2));

        UnityHost.server.stop();
        // With the server stopped, only a cached copy can still give green.
        assertEquals(Color.GREEN, load(url).getPixel(3, 2));
    }
}
