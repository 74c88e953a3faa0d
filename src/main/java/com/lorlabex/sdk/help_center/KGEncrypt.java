/*
 * Computes an HMAC-SHA256 over the UTF-8 bytes of a value, keyed by the UTF-8 bytes of secretKey,
 * and returns either the raw 32-byte digest or its Base64 text without line breaks.
 */
package com.lorlabex.sdk.help_center;

import android.util.Base64;

import com.lorlabex.tools.KGLog;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KGEncrypt {

    public static String hmacSHA256Encrypt(String secretKey, String value) {
        KGLog.i("[sdk-log-help]", "[from-unity|hmacSHA256Encrypt] ", value);
        return Base64.encodeToString(hmacSHA256EncryptToBytes(secretKey, value), Base64.NO_WRAP);
    }

    public static byte[] hmacSHA256EncryptToBytes(String secretKey, String value) {
        byte[] bytes;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret = new SecretKeySpec(secretKey.getBytes(Charset.forName("UTF-8")), "HmacSHA256");
            mac.init(secret);
            byte[] digest = mac.doFinal(value.getBytes(Charset.forName("UTF-8")));
            bytes = digest;
        } catch (Exception e) {
            KGLog.w("KGEncrypt", "[KGEncrypt|encodeHmacSHA256Bytes] calculate failure: " + value, e);
            bytes = new byte[0];
        }
        return bytes;
    }

}
