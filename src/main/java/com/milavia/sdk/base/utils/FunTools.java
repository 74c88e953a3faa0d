/*
 * Computes the MD5 digest of a string and returns it as lowercase hexadecimal. Null or empty
 * input, or a missing MD5 provider, gives "".
 */
package com.milavia.sdk.base.utils;

import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FunTools {
    /**
     * 获取MD5
     */
    public static String getMd5ByString(String text) {
        if(TextUtils.isEmpty(text)){
            return "";
        }
        try {
            //1.获得MD5摘要算法的 MessageDigest对象
            MessageDigest md = MessageDigest.getInstance("MD5");
            //2.使用指定的字节更新摘要
            md.update(text.getBytes());
            //3.获得摘要
            byte[] md5 = md.digest();
            char[] chars = new char[]{'0', '1', '2', '3', '4', '5',
                    '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            //4.把摘要转换成十六进制的字符串形式
            final StringBuilder sb = new StringBuilder(md5.length * 2);
            // Each byte becomes two hex digits, high nibble first, so the 16-byte digest yields 32
            // characters. The masks keep negative bytes from indexing below zero.
            for (byte b : md5) {
                sb.append(chars[(b & 0xf0) >>> 4]);
                sb.append(chars[b & 0x0f]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            FunLog.e("BaseInfoHelper", "Failed to getMD5!", e);
            return "";
        }
    }
}
