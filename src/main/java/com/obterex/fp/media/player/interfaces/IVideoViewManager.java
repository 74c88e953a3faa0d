/*
 * Defines the shared manager that video views talk to. It has one MediaPlayerListener at a time,
 * and that listener receives the player's events. The manager wraps its IPlayerManager to prepare
 * a URL, attach a Surface, report video size and network speed, and manage the cache.
 */
package com.obterex.fp.media.player.interfaces;

import android.content.Context;
import android.view.Surface;

import java.io.File;
import java.util.Map;

/**
 * What a video view asks of the shared video manager: the player's commands and state, and the
 * listener that receives its events.
 */
public interface IVideoViewManager {

    /**
     * Views compare this with themselves to tell whether they currently hold the player.
     */
    MediaPlayerListener listener();

    void setListener(MediaPlayerListener listener);

    void prepare(String url, Map<String, String> mapHeadData, boolean loop, float speed, boolean cache, File cachePath);

    IPlayerManager getPlayer();

    int getBufferedPercentage();

    void releaseMediaPlayer();

    void setCurrentVideoHeight(int currentVideoHeight);

    void setCurrentVideoWidth(int currentVideoWidth);

    int getCurrentVideoWidth();

    int getCurrentVideoHeight();

    void setDisplay(Surface holder);

    void releaseSurface(Surface surface);

    boolean isCacheFile();

    void clearCache(Context context, File cachePath, String url);

    long getNetSpeed();

    void setSpeed(float speed, boolean isChange);

    void setSpeedPlaying(float speed, boolean soundTouch);

    void start();

    void stop();

    void pause();

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    void seekTo(long time);

    long getCurrentPosition();

    long getDuration();

    void setPlayerInitSuccessListener(IPlayerInitSuccessListener listener);

    VideoProgressListener getVideoProgressListener();
}
