/*
 * Checks FunEncrypt's AES-CBC round trip and its HMAC-SHA256 output, in hex and in Base64.
 */
package com.milavia.sdk.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunEncryptTest {

    /**
     * The key and IV are both 16 ASCII characters, the AES block size.
     */
    private static final String KEY = "0123456789abcdef";
    private static final byte[] IV = "fedcba9876543210".getBytes(FunIOUtil.UTF8_CHARSET);

    @Test
    public void aesCbcRoundTripsAndAWrongKeyGivesEmpty() {
        String encrypted = FunEncrypt.aesCBCEncrypt(KEY, IV, "{\"uid\":\"玩家 1\"}");
        // The text is 18 UTF-8 bytes, since each Chinese character takes 3. Encrypted, that makes
        // two 16-byte blocks, 32 bytes, which Base64 writes as 44 characters.
        assertEquals(44, encrypted.length());
        assertEquals("{\"uid\":\"玩家 1\"}", FunEncrypt.aesCBCDecrypt(KEY, IV, encrypted.getBytes(FunIOUtil.UTF8_CHARSET)));
        // Decrypting with another 16-byte key must not give the text back.
        assertNotEquals("{\"uid\":\"玩家 1\"}", FunEncrypt.aesCBCDecrypt("fedcba9876543210", IV, encrypted.getBytes(FunIOUtil.UTF8_CHARSET)));
        // A 5-byte key is not an AES key length, and encryption then returns "" instead of
        // throwing.
        assertEquals("", FunEncrypt.aesCBCEncrypt("short", IV, "x"));
    }

    @Test
    public void hmacSha256MatchesTheKnownVector() {
        String text = "The quick brown fox jumps over the lazy dog";
        // Both forms come from one 32-byte digest: 64 hex characters, or 44 Base64 characters
        // ending in one "=".
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                FunEncrypt.bytes2HexStr(FunEncrypt.hmacSHA256EncryptToBytes("key", text)));
        assertEquals("97yD9DBThCSxMpjmqm+xQ+9NWaFJRhdZl0edvC0aPNg=", FunEncrypt.hmacSHA256Encrypt("key", text));
    }
}
