/*
 * Wraps a SimpleVideoView and a close button in a black full-screen frame and maps the video's
 * events onto one OnCloseCallback. showAndPlay wires the button and the video callbacks to a
 * shared close method, sets up the URL and starts playback. close releases the video and reports
 * only once, whichever comes first: the button, completion or an error.
 */
package com.obterex.fp.media.player.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obterex.fp.media.player.model.VideoInfo;

/**
 * The full-screen player: the video, and a close button when the video may be closed. It reports
 * when the video starts playing, and closes with a reason: 0 the player closed it, 1 it played to
 * the end (autoClose), 2 it failed, with the player's error.
 */
public class MainPlayerView extends FrameLayout {

    public static final int REASON_CLOSED = 0;
    public static final int REASON_COMPLETED = 1;
    public static final int REASON_ERROR = 2;

    public interface OnReadyCallback {
        void onReady();
    }

    public interface OnCloseCallback {
        void onClose(VideoInfo videoInfo, int reason, int errCode, String errMsg);
    }

    private final SimpleVideoView videoView;
    private final TextView closeButton;
    /**
     * Set by the first close; any later button tap, completion or error is ignored.
     */
    private boolean closed;

    public MainPlayerView(Activity activity) {
        super(activity);
        setBackgroundColor(Color.BLACK);
        videoView = new SimpleVideoView(activity);
        addView(videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        closeButton = new TextView(activity);
        closeButton.setText("\u2715");
        closeButton.setContentDescription("Close");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(22);
        closeButton.setGravity(Gravity.CENTER);
        // This converts 48 dp to pixels. At a density of 3 the button is 144 px square, with a
        // margin of 144 / 3 = 48 px from the top and the right edge.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(size, size, Gravity.TOP | Gravity.END);
        lp.topMargin = lp.rightMargin = size / 3;
        addView(closeButton, lp);
    }

    public void showAndPlay(VideoInfo videoInfo, OnReadyCallback onReady, OnCloseCallback onClose) {
        // A button set to GONE still gets its click listener, but the user cannot tap it.
        closeButton.setVisibility(videoInfo.canClose ? VISIBLE : GONE);
        closeButton.setOnClickListener(v -> close(videoInfo, onClose, REASON_CLOSED, 0, null));
        videoView.setSimpleCallback(new SimpleVideoView.OnCallback() {
            @Override
            public void onReady() {
                onReady.onReady();
            }

            @Override
            public void onComplete() {
                // Without autoClose, a finished video stays on screen and nothing is reported.
                if (videoInfo.autoClose) {
                    close(videoInfo, onClose, REASON_COMPLETED, 0, null);
                }
            }

            @Override
            public void onError(int type, String extra) {
                // The player's error type and extra are passed on as errCode and errMsg.
                close(videoInfo, onClose, REASON_ERROR, type, extra);
            }
        });
        // setUp resets the view to state 0 with the new URL, and startPlay then starts the video
        // from the beginning.
        videoView.setUp(videoInfo.url);
        videoView.startPlay();
    }

    /** Stops the video and reports the close once. */
    private void close(VideoInfo videoInfo, OnCloseCallback onClose, int reason, int errCode, String errMsg) {
        if (closed) {
            return;
        }
        closed = true;
        // The video is released before onClose runs, so the owner is told after the release has
        // been requested.
        videoView.release();
        onClose.onClose(videoInfo, reason, errCode, errMsg);
    }
}
