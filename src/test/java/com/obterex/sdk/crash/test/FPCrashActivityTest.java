package com.obterex.sdk.crash.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorlabex.sos.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w732dp-h412dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FPCrashActivityTest {

    @Test
    public void aCrashLinkOpensTheToolWhichRefusesIt() throws Exception {
        UnityHost.start(new Intent());
        // A well-formed link for this app, its params encrypted with a key the app does not hold
        // (the app's own key is a placeholder): the tool opens, acts on nothing and closes.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        // Standard Base64 can contain '+' and '/'; appendQueryParameter percent-encodes them so
        // the value survives the query string.
        String json = Base64.getEncoder().encodeToString(
                cipher.doFinal("{\"action\":\"crash_view\",\"token\":\"t-1\"}".getBytes("UTF-8")));
        Uri link = Uri.parse("fpcrashtest://" + UnityHost.launcher.getPackageName()).buildUpon()
                .appendQueryParameter("json", json).build();

        // System.out is swapped only around the launch and is restored in finally, so a failure
        // cannot leave later output going into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            UnityHost.launcher.startActivity(new Intent(Intent.ACTION_VIEW, link));
            UnityHost.settle();
        } finally {
            System.setOut(out);
        }
        // Echoes the captured text to the real output so it still appears in the test log.
        System.out.print(printed);
        // The two lines must be adjacent, so nothing was printed between the activity's start and
        // its finish.
        assertTrue(printed.toString(), printed.toString().contains("started FPCrashActivity\nfinished FPCrashActivity"));
        assertEquals(UnityHost.launcher, UnityHost.top());
        assertNull(UnityHost.launcher.findViewById(R.id.fp__crash_test));
        // No token in the crash log preferences shows that the rejected params were never acted
        // on.
        assertFalse(UnityHost.launcher.getSharedPreferences("sdk-log-crash", Context.MODE_PRIVATE).contains("token"));
    }
}
