/*
 * Reads the packaged channel string and, when HumeSDK is on the classpath, that SDK's channel,
 * caching each in a static field. An empty string means not yet read, so a lookup that yields
 * empty or null runs again on the next call.
 */
package com.milavia.sdk.base.utils;

import android.content.Context;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.walle.WalleChannelReader;

public class FunChannelReader {

    private static String subChannelCode = "";
    private static String ttChannelCode = "";

    /**
     * 获取多渠道打包信息
     *
     * @return 多渠道信息
     */
    public static String getSubChannelCode() {
        // 已缓存则不再重复读取
        if (subChannelCode.isEmpty()) {
            subChannelCode = WalleChannelReader.getChannel(FunSdk.getAppContext());
        }

        if (subChannelCode == null) {
            subChannelCode = "";
        }
        return subChannelCode;
    }

    /**
     * 获取头条渠道号，未集成 HumeSDK 时返回空串
     *
     * @return 头条渠道号
     */
    public static String getTTChannelCode() {
        // 已缓存则不再重复读取
        if (ttChannelCode.isEmpty()) {
            try {
                // Probing for the class first lets the method return "" and skip the reflective
                // call when HumeSDK is absent.
                Class.forName("com.bytedance.hume.readapk.HumeSDK");
            } catch (ClassNotFoundException e) {
                return ttChannelCode;
            }

            Class<?>[] sParams = new Class<?>[]{Context.class};
            Object[] values = new Object[]{FunSdk.getAppContext()};
            // Reflection lets this code compile without HumeSDK; a null result is turned into an
            // empty string below.
            ttChannelCode = (String)FunReflect.callStatic("com.bytedance.hume.readapk.HumeSDK", "getChannel", sParams, values);
        }

        if (ttChannelCode == null) {
            ttChannelCode = "";
        }
        return ttChannelCode;
    }
}
