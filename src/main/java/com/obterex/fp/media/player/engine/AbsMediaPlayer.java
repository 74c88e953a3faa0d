/*
 * Keeps one listener of each kind and hands the engine's events to it, and measures the app's
 * download rate. Each setter replaces the stored listener, and the matching protected notify
 * method, called by a subclass, forwards the event with this player as the source. Every notify
 * method checks for null, so an event with no listener is dropped rather than failing. getNetSpeed
 * keeps the previous traffic sample in two fields and measures from it on each call.
 */
package com.obterex.fp.media.player.engine;

import android.net.TrafficStats;
import android.os.Process;
import android.os.SystemClock;

import com.obterex.fp.media.player.interfaces.IMediaPlayer;

/**
 * Keeps an engine's listeners and hands its events to them.
 */
public abstract class AbsMediaPlayer implements IMediaPlayer {

    /**
     * One slot per event kind: a second setter call replaces the first listener, and null turns
     * the event off.
     */
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnPlayerReadyListener onPlayerReadyListener;

    /**
     * -1 marks that no sample has been taken yet, so the first getNetSpeed call reports 0 and only
     * records a baseline.
     */
    private long lastRxBytes = -1;
    private long lastRxTime;

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnPlayerReadyListener(OnPlayerReadyListener listener) {
        onPlayerReadyListener = listener;
    }

    @Override
    public long getNetSpeed() {
        // TrafficStats counts bytes received by the whole app's uid, so other traffic in the
        // process is included in the rate.
        long rxBytes = TrafficStats.getUidRxBytes(Process.myUid());
        long now = SystemClock.elapsedRealtime();
        // When per-uid counting is unsupported the stored sample is left as it was and 0 is
        // reported.
        if (rxBytes == TrafficStats.UNSUPPORTED) {
            return 0;
        }
        // Bytes per second since the previous call; multiplying before dividing keeps precision.
        // Example: 50,000 more bytes over 500 ms gives 50,000 × 1000 / 500 = 100,000. Equal
        // timestamps answer 0 instead of dividing by zero.
        long speed = lastRxBytes < 0 || now == lastRxTime ? 0 : (rxBytes - lastRxBytes) * 1000 / (now - lastRxTime);
        // The sample is stored on each call, so the gap between two calls is the window the next
        // rate is measured over.
        lastRxBytes = rxBytes;
        lastRxTime = now;
        return speed;
    }

    protected void notifyOnPrepared() {
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
    }

    /**
     * The player is ready; it is told to the listener only when it is also about to play.
     */
    protected void notifyOnPlayerReady(boolean playWhenReady) {
        // A ready event with playWhenReady false is dropped, not kept for later.
        if (playWhenReady && onPlayerReadyListener != null) {
            onPlayerReadyListener.onPlayerReady();
        }
    }

    protected void notifyOnCompletion() {
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    protected void notifyOnBufferingUpdate(int percent) {
        if (onBufferingUpdateListener != null) {
            onBufferingUpdateListener.onBufferingUpdate(this, percent);
        }
    }

    protected void notifyOnSeekComplete() {
        if (onSeekCompleteListener != null) {
            onSeekCompleteListener.onSeekComplete(this);
        }
    }

    protected void notifyOnInfo(int what, int extra) {
        if (onInfoListener != null) {
            onInfoListener.onInfo(this, what, extra);
        }
    }

    protected void notifyOnError(int what, String extra) {
        if (onErrorListener != null) {
            onErrorListener.onError(this, what, extra);
        }
    }

    protected void notifyOnVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
        if (onVideoSizeChangedListener != null) {
            onVideoSizeChangedListener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
        }
    }
}
