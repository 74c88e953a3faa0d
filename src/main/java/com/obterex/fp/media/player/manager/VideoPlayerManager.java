/*
 * Creates the single manager lazily; the private constructor builds its state through init().
 */
package com.obterex.fp.media.player.manager;

/**
 * The one video manager of the app: the video views share its player.
 */
public final class VideoPlayerManager extends BaseVideoManager {

    private static VideoPlayerManager sInstance;

    private VideoPlayerManager() {
        init();
    }

    /**
     * synchronized, so two threads making the first call cannot both create an instance.
     */
    public static synchronized VideoPlayerManager def() {
        if (sInstance == null) {
            sInstance = new VideoPlayerManager();
        }
        return sInstance;
    }

    /**
     * Drops the view that listens and releases the player.
     */
    public void releaseAllVideos() {
        // Once the listener is cleared, isCurrentMediaListener is false for every view, so no view
        // acts as the holder afterwards.
        setListener(null);
        releaseMediaPlayer();
    }
}
