/*
 * Exposes entry points for Unity. Open and close calls are posted to the Android main thread
 * before they reach SdkExoPlayer, and each close report goes back to a named Unity game object as
 * a JSON string.
 */
package com.obterex.fp.media.player.bridge;

import android.os.Handler;
import android.os.Looper;

import com.obterex.fp.media.player.SdkExoPlayer;
import com.obterex.fp.media.player.utils.D;
import com.unity3d.player.UnityPlayer;

/**
 * SDK Unity Bridge
 */
public final class SdkPlayerBridge {

    /**
     * Name of the Unity object that receives callbacks; the listener reads it on each report, so
     * the latest setGameObject wins.
     */
    private static String GAME_OBJECT = null;

    /**
     * 设置 SDK 监听对象
     */
    public static void setGameObject(String gameObject) {
        D.i("SdkPlayerBridge.setGameObject.from-unity: " + gameObject);
        SdkPlayerBridge.GAME_OBJECT = gameObject;
        SdkExoPlayer.setSdkListener(data -> {
            String dataJson = data.toString();
            D.i("SdkPlayerBridge.to-unity: " + dataJson);
            UnityPlayer.UnitySendMessage(SdkPlayerBridge.GAME_OBJECT, "FPSDKStreamMediaCallback", dataJson);
        });
    }

    public static void openVideo(String url, String videoName, boolean autoClose, boolean closeEnable) {
        // Dialog and view creation must run on the UI thread, so the call is posted there and
        // returns before the player opens.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> SdkExoPlayer.openVideo(UnityPlayer.currentActivity, url, videoName, autoClose, closeEnable));
    }

    public static void closeVideo() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(SdkExoPlayer::closeVideo);
    }
}
