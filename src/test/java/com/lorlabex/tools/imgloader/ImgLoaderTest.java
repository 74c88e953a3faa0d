/*
 * Writes an 8x8 red PNG to the activity's cache directory, loads it with ImgLoader into an
 * ImageView and checks that a BitmapDrawable of the same size and colour arrives. The activity is
 * made current in KGTools first. The main looper is idled in a polling loop so the loader's result
 * can reach the view.
 */
package com.lorlabex.tools.imgloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorlabex.tools.KGTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgLoaderTest {

    @Test
    public void loadsFileIntoImageView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.setCurrentActivity(activity);
        File png = new File(activity.getCacheDir(), "red.png");
        Bitmap src = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        FileOutputStream fos = new FileOutputStream(png);
        src.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();

        ImageView imageView = new ImageView(activity);
        // Fixed 8-pixel layout params match the source image, which is why a loaded width of 8 is
        // expected.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(8, 8));
        ImgLoader.load(png.getPath()).into(imageView);

        // Decoding runs on the loader's threads, then the result is posted to the main looper.
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds, sleeping 10 ms per round; on timeout the assertion below
        // fails instead of the test hanging.
        while (imageView.getDrawable() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(imageView.getDrawable() instanceof BitmapDrawable);
        Bitmap loaded = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        assertEquals(8, loaded.getWidth());
        // (4,4) is the centre of the 8x8 image, so a red pixel there shows the decoded content
        // arrived, not just a bitmap of the right size.
        assertEquals(Color.RED, loaded.getPixel(4, 4));
    }
}
