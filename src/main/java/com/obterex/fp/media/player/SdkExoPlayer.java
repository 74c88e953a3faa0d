/*
 * Shows one full-screen video player dialog at a time and reports how it closed to a single
 * registered listener as JSON. openVideo builds the player view and a non-cancelable dialog,
 * stores the dialog in sDialog as a guard against a second open, and leaves it to the view to show
 * the dialog once it reports ready. When the view calls back on close, handlePlayerClose dismisses
 * the dialog through closeVideo and then builds the report. sDialog and sPlayerListener are
 * static, so every caller shares the same dialog and the same listener.
 */
package com.obterex.fp.media.player;

import android.app.Activity;
import android.app.Dialog;
import android.widget.FrameLayout;

import com.obterex.fp.media.player.interfaces.PlayerListener;
import com.obterex.fp.media.player.model.VideoInfo;
import com.obterex.fp.media.player.utils.D;
import com.obterex.fp.media.player.views.FullScreenDialog;
import com.obterex.fp.media.player.views.MainPlayerView;

import org.json.JSONObject;

/**
 *
 * SDK 视频播放
 *
 */
public final class SdkExoPlayer {

    /**
     * Non-null from openVideo until the dialog is dismissed; it is set before the dialog is shown,
     * so a second openVideo during loading is also ignored.
     */
    private static Dialog sDialog = null;
    private static PlayerListener sPlayerListener = null;

    /**
     * 调试模式
     */
    public static void setDebugMode(boolean debug) {
        D.setDebug(debug);
    }

    /**
     * SDK 监听播放器的状态
     */
    public static void setSdkListener(PlayerListener listener) {
        sPlayerListener = listener;
    }

    /**
     * 打开视频播放界面
     *
     * @param url       视频链接
     * @param videoName 视频名
     * @param autoClose 播放完成后自动关闭播放界面
     * @param canClose  开启关闭按钮
     */
    public static void openVideo(Activity act,
                                 String url,
                                 String videoName,
                                 boolean autoClose,
                                 boolean canClose) {
        D.d("SdkExoPlayer.openVideo -> url:" + url + " n:" + videoName + " auto:" + autoClose + " can:" + canClose);

        // 正在播放
        if (sDialog != null) {
            // A second call while a dialog exists is dropped without any callback to the listener.
            return;
        }

        MainPlayerView mainPlayerView = new MainPlayerView(act);
        FullScreenDialog dialog = new FullScreenDialog(act);
        sDialog = dialog;

        // -1 is MATCH_PARENT for both width and height, so the player view fills the dialog.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        dialog.setContentView(mainPlayerView, params);
        // Clears the guard when a shown dialog is dismissed; closeVideo clears it as well.
        dialog.setOnDismissListener(dialogInterface -> {
            // The identity check keeps a dismissal of an older dialog from clearing the guard of a
            // newer one.
            if (sDialog == dialog) {
                sDialog = null;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // The dialog is not shown here; the view shows it when it reports ready.
        MainPlayerView.OnReadyCallback onReady = dialog::show;
        MainPlayerView.OnCloseCallback onClose = SdkExoPlayer::handlePlayerClose;
        VideoInfo videoInfo = new VideoInfo(url, videoName, canClose, autoClose);
        mainPlayerView.showAndPlay(videoInfo, onReady, onClose);
    }

    /**
     * 关闭视频播放界面
     */
    public static void closeVideo() {
        D.d("SdkExoPlayer.closeVideo");
        if (sDialog != null) {
            sDialog.dismiss();
            // A dialog closed before it was shown (an error while loading) calls no dismiss
            // listener, so the guard is cleared here too.
            sDialog = null;
        }
    }

    /**
     * 关闭播放界面，并上报回调
     */
    private static void handlePlayerClose(VideoInfo videoInfo, int closeReason, int errCode, String errMsg) {
        D.d("SdkExoPlayer.handlePlayerClose");

        // The dialog is dismissed first, so the screen closes even when no listener is set.
        closeVideo();
        if (sPlayerListener == null) return;

        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("type", "videoPlayOnClose");
            dataJson.put("reason", closeReason);
            dataJson.put("videoName", videoInfo.name);

            // 2: 因错误关闭，上报错误信息
            if (closeReason == 2) {
                dataJson.put("code", errCode);
                dataJson.put("message", errMsg);
            } else {
                // Any reason other than 2 reports code 0 and "ok", and errCode and errMsg are
                // ignored.
                dataJson.put("code", 0);
                dataJson.put("message", "ok");
            }

            sPlayerListener.onPostData(dataJson);
        } catch (Exception e) {
            // An exception from building the JSON or from the listener itself is only logged here
            // and not rethrown.
            D.w("SdkExoPlayer.onPlayerClose error", e);
        }
    }

}
