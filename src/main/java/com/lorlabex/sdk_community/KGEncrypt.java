/*
 * Computes an HMAC-SHA256 of a UTF-8 input under a UTF-8 secret and returns either the raw bytes
 * or a single-line Base64 string built from them.
 */
package com.lorlabex.sdk_community;

import android.util.Base64;

import com.lorlabex.tools.KGLog;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KGEncrypt {
    public static String hmacSHA256Encrypt(String secret, String input) {
        return Base64.encodeToString(hmacSHA256EncryptToBytes(secret, input), Base64.NO_WRAP);
    }

    /**
     * Any failure, including a null secret or null input, is logged and yields an empty array, so
     * hmacSHA256Encrypt then returns an empty string.
     */
    public static byte[] hmacSHA256EncryptToBytes(String secret, String input) {
        byte[] encryptKey = {};
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(Charset.forName("UTF-8")), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            encryptKey = sha256_HMAC.doFinal(input.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            KGLog.w("KGEncrypt", "[KGEncrypt|encodeHmacSHA256Bytes] calculate failure: " + input, e);
        }
        return encryptKey;
    }
}
