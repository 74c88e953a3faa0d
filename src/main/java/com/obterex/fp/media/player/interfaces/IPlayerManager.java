/*
 * Sits between the video manager and one IMediaPlayer engine. initVideoPlayer and showDisplay take
 * their input in Message.obj. The other methods mirror the engine's controls and add speed, mute,
 * preload and release state.
 */
package com.obterex.fp.media.player.interfaces;

import android.content.Context;
import android.os.Message;

/**
 * Owns the player engine of the video manager: builds it for each video and passes commands to it.
 */
public interface IPlayerManager {

    IMediaPlayer getMediaPlayer();

    /** message.obj is the video's PlayerModel. */
    void initVideoPlayer(Context context, Message message);

    /** message.obj is the Surface to show, or null to detach it. */
    void showDisplay(Message message);

    void setNeedMute(boolean mute);

    void setVolume(float left, float right);

    void releaseSurface();

    void release();

    int getBufferedPercentage();

    long getNetSpeed();

    void setSpeedPlaying(float speed, boolean soundTouch);

    void setSpeed(float speed, boolean isChange);

    void start();

    void stop();

    void pause();

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    void seekTo(long time);

    long getCurrentPosition();

    long getDuration();

    void preLoad(Context context, String url);

    void stopPreLoad(String url);

    boolean isReleased();
}
