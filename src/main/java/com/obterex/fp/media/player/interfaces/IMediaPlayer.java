/*
 * Defines the engine contract that the video stack programs against, modelled on the platform
 * MediaPlayer. It covers data sources, the prepareAsync/start/pause/stop lifecycle, position and
 * buffering queries, audio and surface output, and one listener of each kind. Most callbacks pass
 * the player itself, so one listener can serve several engines and tell them apart.
 */
package com.obterex.fp.media.player.interfaces;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.util.Map;

/**
 * A MediaPlayer-like player engine, with its listeners.
 */
public interface IMediaPlayer {

    void setDisplay(SurfaceHolder holder);

    void setDataSource(Context context, Uri uri);

    void setDataSource(Context context, Uri uri, Map<String, String> headers);

    void setDataSource(FileDescriptor fd);

    void setDataSource(String path);

    String getDataSource();

    /**
     * Preparing is asynchronous: readiness comes back through the listener set with
     * setOnPreparedListener, not on return.
     */
    void prepareAsync();

    void start();

    void stop();

    void pause();

    void setScreenOnWhilePlaying(boolean screenOn);

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    /**
     * Positions and durations are in milliseconds, held as long.
     */
    void seekTo(long msec);

    long getCurrentPosition();

    long getBufferedPercentage();

    long getDuration();

    /** Bytes per second the app has received since the last call. */
    long getNetSpeed();

    void release();

    void reset();

    void setVolume(float leftVolume, float rightVolume);

    int getAudioSessionId();

    void setAudioStreamType(int streamtype);

    void setLooping(boolean looping);

    boolean isLooping();

    void setSurface(Surface surface);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnPlayerReadyListener(OnPlayerReadyListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnErrorListener {
        /**
         * what and extra identify the error. Here extra is a String, unlike the int extra of
         * OnInfoListener.
         */
        boolean onError(IMediaPlayer mp, int what, String extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    /**
     * Unlike the other listeners, this one gets no player argument. AbsMediaPlayer fires it only
     * when the player is ready and set to play.
     */
    interface OnPlayerReadyListener {
        void onPlayerReady();
    }
}
