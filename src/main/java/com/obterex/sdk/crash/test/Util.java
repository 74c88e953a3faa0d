/*
 * Puts an activity into immersive full-screen mode, turns a deep link's "json" query parameter
 * into a JSONObject, and supplies standalone RSA helpers. getParameters Base64-decodes and
 * RSA-decrypts that parameter through decryptByPrivate using the class's privateKey constant,
 * parses it, and keeps it only if its "token" differs from the token last saved in shared
 * preferences, which it then replaces. Each RSA helper Base64-decodes a key string, rebuilds the
 * key with KeyFactory and runs a single Cipher pass. The keystore helpers instead read keys from a
 * JKS file on disk.
 */
package com.obterex.sdk.crash.test;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class Util {
    /**
     * Applies three independent layers: notch cutout mode, the WindowCompat insets controller, and
     * legacy system UI visibility flags. Any exception is swallowed, so a failure leaves the
     * window partly configured rather than crashing the caller.
     */
    static void setFuLLScreen(Activity activity) {
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // The layoutInDisplayCutoutMode field only exists from API 28, so short-edges mode,
            // which lets content draw beside the cutout, is set only there.
            if (Build.VERSION.SDK_INT >= 28) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
            try {
                // A separate try means a failure in the compat calls still lets the legacy flag
                // path below run.
                WindowCompat.setDecorFitsSystemWindows(window, false);
                WindowCompat.getInsetsController(window, activity.findViewById(android.R.id.content)).hide(WindowInsetsCompat.Type.systemBars());
            } catch (Exception ignore) {
            }
            final View decorView = window.getDecorView();
            // Starts from the current flags, so on KitKat and later the existing bits are kept and
            // ORed with the immersive ones. At or below HONEYCOMB neither branch matches and the
            // current flags are simply re-applied.
            int uiOptions = decorView.getSystemUiVisibility();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                uiOptions = 8;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            // Copied into a final local because the anonymous listener below captures it.
            final int finalUiOptions = uiOptions;
            // re-apply the flags whenever the system bars become visible again
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    decorView.setSystemUiVisibility(finalUiOptions);
                }
            });
            decorView.setSystemUiVisibility(finalUiOptions);
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns an empty JSONObject when data or application is null, when decryption or parsing
     * throws, when "token" is missing, or when the token equals the stored one. Example: a first
     * call carrying token "a" returns the parsed object and stores "a"; a second call with "a"
     * returns empty. Only the most recent accepted token is kept.
     */
    static JSONObject getParameters(Uri data, Application application) {
        JSONObject jsonObject = new JSONObject();
        if (data != null && application != null) {
            String json = data.getQueryParameter("json");
            // With no "json" parameter, jsonObject stays empty, so the token check below takes the
            // "token is empty" path.
            if (!TextUtils.isEmpty(json)) {
                try {
                    json = decryptByPrivate(json, privateKey);
                    jsonObject = new JSONObject(json);
                } catch (Exception ignore) {
                    return jsonObject;
                }
            }
            String KEY = "token";
            String token = jsonObject.optString(KEY);
            if (TextUtils.isEmpty(token)) {
                jsonObject = new JSONObject();
                Log.e("sdk-log-crash", "token is empty");
            } else {
                // reject a token that was already used
                SharedPreferences sp = application.getSharedPreferences("sdk-log-crash", Context.MODE_PRIVATE);
                String token1 = sp.getString(KEY, "");
                if (token1.equals(token)) {
                    jsonObject = new JSONObject();
                    Log.e("sdk-log-crash", "token is repeat");
                } else {
                    // apply() writes to disk asynchronously but updates the in-memory preferences
                    // at once, so the next call already compares against this token.
                    sp.edit().putString(KEY, token).apply();
                }
            }
        }
        return jsonObject;
    }

    /**
     * 得到秘钥
     */
    private static KeyStore getKeyStore(String keyStorePath, String password) throws Exception {
        FileInputStream is = new FileInputStream(keyStorePath);
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(is, password.toCharArray());
        is.close();
        return ks;
    }

    private static PrivateKey getPrivateKey(String keyStorePath, String alias, String storePass, String keyPass) throws Exception {
        KeyStore ks = getKeyStore(keyStorePath, storePass);
        // getKey returns null when the alias has no key entry, and that null passes through the
        // cast unchanged.
        PrivateKey key = (PrivateKey) ks.getKey(alias, keyPass.toCharArray());
        return key;
    }

    private static PublicKey getPublicKey(String keyStorePath, String alias, String storePass) throws Exception {
        KeyStore ks = getKeyStore(keyStorePath, storePass);
        // getCertificate returns null for an unknown alias, so the next line then throws
        // NullPointerException.
        java.security.cert.Certificate cert = ks.getCertificate(alias);
        PublicKey key = cert.getPublicKey();
        return key;
    }

    /**
     * decryptByPrivate reads this as Base64 of PKCS#8-encoded key bytes.
     */
    private static final String privateKey = "YOUR_RSA_PRIVATE_KEY";


    /**
     * The input must be Base64 ciphertext. Decryption uses PKCS#1 v1.5 padding, and the plaintext
     * bytes become a String in the platform default charset.
     */
    public static String decryptByPrivate(String str, String privateKey) throws Exception {

        byte[] inputByte = Base64.decode(str.getBytes("UTF-8"), Base64.NO_WRAP);

        byte[] keyBytes = Base64.decode(privateKey.getBytes(), Base64.NO_WRAP);

        KeyFactory fac = KeyFactory.getInstance("RSA");


        RSAPrivateKey priKey = (RSAPrivateKey) fac.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        cipher.init(Cipher.DECRYPT_MODE, priKey);
        return new String(cipher.doFinal(inputByte));

    }

    /**
     * RSA公钥加密
     */
    public static String encryptBuPublic(String str, String publicKey) throws Exception {

        byte[] keyBytes = Base64.decode(publicKey.getBytes(), Base64.NO_WRAP);

        KeyFactory fac = KeyFactory.getInstance("RSA");

        RSAPublicKey pubKey = (RSAPublicKey) fac.generatePublic(new X509EncodedKeySpec(keyBytes));

        // The bare "RSA" transformation leaves mode and padding to the provider's default.
        Cipher cipher = Cipher.getInstance("RSA");

        cipher.init(Cipher.ENCRYPT_MODE, pubKey);

        // One doFinal call means str must fit a single RSA block. For example, a 2048-bit key with
        // PKCS#1 v1.5 padding accepts at most 256 - 11 = 245 bytes.
        return new String(Base64.encode(cipher.doFinal(str.getBytes("UTF-8")), Base64.NO_WRAP));


    }


    /**
     * Performs a public-key decryption of Base64 ciphertext with explicit PKCS#1 v1.5 padding. It
     * mirrors decryptByPrivate, with an X.509-encoded key in place of PKCS#8.
     */
    public static String decryptByPublic(String str, String publicKey) throws Exception {

        byte[] inputByte = Base64.decode(str.getBytes("UTF-8"), Base64.NO_WRAP);

        byte[] keyBytes = Base64.decode(publicKey.getBytes(), Base64.NO_WRAP);

        KeyFactory fac = KeyFactory.getInstance("RSA");

        RSAPublicKey priKey = (RSAPublicKey) fac.generatePublic(new X509EncodedKeySpec(keyBytes));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        cipher.init(Cipher.DECRYPT_MODE, priKey);

        return new String(cipher.doFinal(inputByte));

    }

    /**
     * RSA私钥加密
     */
    public static String encryptByPrivate(String str, String privateKey) throws Exception {

        // The private key string is decoded as PKCS#8 bytes. Otherwise the pipeline matches
        // encryptBuPublic.
        byte[] keyBytes = Base64.decode(privateKey.getBytes(), Base64.NO_WRAP);

        KeyFactory fac = KeyFactory.getInstance("RSA");


        RSAPrivateKey pubKey = (RSAPrivateKey) fac.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));

        Cipher cipher = Cipher.getInstance("RSA");

        cipher.init(Cipher.ENCRYPT_MODE, pubKey);

        return new String(Base64.encode(cipher.doFinal(str.getBytes("UTF-8")), Base64.NO_WRAP));

    }
}
