/*
 * Hashing, HMAC-SHA256, AES-CBC and Base64 helpers over UTF-8 strings. Digests come out as
 * lowercase hex through bytes2HexStr, while HMAC and AES results are Base64 with NO_WRAP. Each
 * method catches failures, logs them through FunLog and returns an empty string or empty byte
 * array instead of throwing, so callers must treat empty output as failure. Decryption takes
 * Base64 text as bytes, decodes it, and then decrypts with the same key string and IV used for
 * encryption.
 */
package com.milavia.sdk.base.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.milavia.sdk.base.log.FunLog;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class FunEncrypt {

    /**
     * 计算字符串 MD5 值
     *
     * @param str
     * @return
     */
    public static String md5(final String str) {
        // Null or empty input returns "" without hashing, so md5("") is "" rather than the digest
        // of the empty string.
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        String md5Str;
        try {
            MessageDigest msgdigest = MessageDigest.getInstance("MD5");
            // Encoding as UTF-8 first makes the same text give the same hex on any device's
            // default charset.
            final byte[] digest = msgdigest.digest(str.getBytes(FunIOUtil.UTF8_CHARSET));
            md5Str = bytes2HexStr(digest);
        } catch (Exception e) {
            FunLog.w("[FunEncrypt|md5] create md5 failed: " + str, e);
            md5Str = "";
        }
        return md5Str;
    }

    /**
     * 计算字符串 hash 值
     */
    public static String hash(final String algorithm, final String strMessage) {
        String value;
        try {
            // The algorithm is any name MessageDigest accepts, such as "SHA-256". An unknown name
            // or a null message throws, is caught, and yields "". Unlike md5, empty text is hashed
            // normally.
            MessageDigest md = MessageDigest.getInstance(algorithm);

            final byte[] encoded = strMessage.getBytes(FunIOUtil.UTF8_CHARSET);
            md.update(encoded);

            value = bytes2HexStr(md.digest());
        } catch (Exception e) {
            FunLog.w("[FunEncrypt|hash] calculate failure; algorithm: " + algorithm + " & input: " + strMessage, e);
            value = "";
        }
        return value;
    }

    public static String bytes2HexStr(byte[] bytes) {
        final String hexStr = "0123456789abcdef";

        // Each byte becomes exactly two characters, so a 16-byte MD5 digest gives 32 characters.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // The & 0x0f strips sign extension. For byte 0xAB (-85), b >> 4 is -6, masked to 10 giving
        // 'a', and the low nibble 11 gives 'b', so the result is "ab".
        for (byte b : bytes) {
            // hex needs to be two digits
            sb.append(hexStr.charAt((b >> 4) & 0x0f)).append(hexStr.charAt(b & 0x0f));
        }
        return sb.toString();
    }

    /**
     * 计算字符串 HmacSHA256 值
     *
     * @param secret
     * @param text
     * @return
     */
    public static String hmacSHA256Encrypt(final String secret, final String text) {
        // If the HMAC fails, the empty array encodes to "", which signals the failure.
        return Base64.encodeToString(hmacSHA256EncryptToBytes(secret, text), Base64.NO_WRAP);
    }

    /**
     * 计算字符串 HmacSHA256 值
     *
     * @param secret
     * @param text
     * @return
     */
    public static byte[] hmacSHA256EncryptToBytes(final String secret, final String text) {
        byte[] encodedBytes;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            // The key is the UTF-8 bytes of secret, and HMAC accepts a key of any length.
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(FunIOUtil.UTF8_CHARSET), "HmacSHA256");
            sha256_HMAC.init(secretKey);

            final byte[] encoded = text.getBytes(FunIOUtil.UTF8_CHARSET);

            encodedBytes = sha256_HMAC.doFinal(encoded);
        } catch (Exception e) {
            FunLog.w("[FunEncrypt|encodeHmacSHA256Bytes] calculate failure: " + text, e);
            encodedBytes = new byte[0];
        }
        return encodedBytes;
    }

    /**
     * AES-CBC 加密
     *
     * @param keyStr
     * @param iv
     * @param valueStr
     * @return
     */
    public static String aesCBCEncrypt(final String keyStr, final byte[] iv, final String valueStr) {

        // Base64 of the raw ciphertext; this is "" when encryption failed.
        return Base64.encodeToString(aesCBCEncryptToBytes(keyStr, iv, valueStr), Base64.NO_WRAP);
    }

    /**
     * AES-CBC 解密
     *
     * @param keyStr
     * @param iv
     * @return
     */
    public static String aesCBCDecrypt(final String keyStr, final byte[] iv, final byte[] encrypted) {
        byte[] decoded;
        try {
            // The input is Base64 text, not ciphertext; malformed Base64 returns "" before any
            // decryption is tried.
            decoded = Base64.decode(encrypted, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            FunLog.w("[FunEncrypt|aesCBCDecrypt] base64 decode failure", e);
            return "";
        }
        // A decryption failure gives an empty array, so this returns "".
        return new String(aesCBCDecryptToBytes(keyStr, iv, decoded), FunIOUtil.UTF8_CHARSET);
    }

    public static byte[] aesCBCEncryptToBytes(final String keyStr, final byte[] iv, final String valueStr) {
        byte[] bytes;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // AES accepts only 16, 24 or 32 key bytes, so the UTF-8 form of keyStr must have one
            // of those lengths. For example, 16 ASCII characters select AES-128. The iv must be 16
            // bytes, or init throws and the catch returns an empty array.
            SecretKeySpec key = new SecretKeySpec(keyStr.getBytes(FunIOUtil.UTF8_CHARSET), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

            final byte[] encBytes = valueStr.getBytes(FunIOUtil.UTF8_CHARSET);

            // PKCS5 padding rounds up to the next multiple of 16: a 5-byte value gives 16 bytes of
            // ciphertext, and a 16-byte value gives 32.
            bytes = cipher.doFinal(encBytes);
        } catch (Exception e) {
            FunLog.w("[FunEncrypt|encodeAesCBCBytes] failure: " + valueStr, e);
            bytes = new byte[0];
        }
        return bytes;
    }

    public static byte[] aesCBCDecryptToBytes(final String keyStr, final byte[] iv, final byte[] decryptBytesAfterBase64Decode) {
        byte[] bytes;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            SecretKeySpec key = new SecretKeySpec(keyStr.getBytes(FunIOUtil.UTF8_CHARSET), "AES");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            // This expects raw ciphertext; a wrong key, wrong IV or bad padding throws and is
            // turned into an empty array.
            bytes = cipher.doFinal(decryptBytesAfterBase64Decode);
        } catch (Exception e) {
            FunLog.w("[FunEncrypt|encodeAesCBCBytes] failure: " + new String(decryptBytesAfterBase64Decode, FunIOUtil.UTF8_CHARSET), e);
            bytes = new byte[0];
        }
        return bytes;
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Invalid Base64 returns "" instead of throwing.
     */
    public static String base64Decode(byte[] bytes) {
        try {
            return new String(Base64.decode(bytes, Base64.NO_WRAP), FunIOUtil.UTF8_CHARSET);
        } catch (IllegalArgumentException e) {
            FunLog.w("[FunEncrypt|base64Decode] base64 decode failure", e);
            return "";
        }
    }
}
