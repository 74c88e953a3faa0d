// Stand-in for ExoPlayer 2.11's SimpleExoPlayer (exoplayer-core 2.11, not served by Maven Central): a
// player that draws nothing. prepare loads the media on a worker thread (buffering), then is ready
// with the media's duration and video size, or reports a source error (idle); while ready and
// playWhenReady it plays, its position following the clock, and ends (or, with REPEAT_MODE_ONE,
// starts over) when the position reaches the duration. Listeners are called on the main thread.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final Runnable reachEnd = this::reachEnd;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private Surface surface;
    /** Bumped by prepare, stop and release, so a load that finishes later is dropped. */
    private int generation;
    private long durationMs;
    /** The position when playing last started or stopped, and the clock at that moment. */
    private long positionMs;
    private long positionClock;

    private SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        int load = ++generation;
        positionMs = 0;
        durationMs = 0;
        setState(STATE_BUFFERING);
        new Thread(() -> {
            try {
                long[] media = mediaSource.load();
                handler.post(() -> {
                    if (load == generation) {
                        ready(media);
                    }
                });
            } catch (IOException | RuntimeException e) {
                handler.post(() -> {
                    if (load == generation) {
                        setState(STATE_IDLE);
                        ExoPlaybackException error = new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e);
                        for (Player.EventListener listener : listeners) {
                            listener.onPlayerError(error);
                        }
                    }
                });
            }
        }, "ExoPlayer:Loader").start();
    }

    private void ready(long[] media) {
        durationMs = media[0];
        if (media[1] > 0 && media[2] > 0) {
            for (VideoListener listener : videoListeners) {
                listener.onVideoSizeChanged((int) media[1], (int) media[2], 0, 1f);
            }
        }
        setState(STATE_READY);
        renderFirstFrame();
    }

    private void renderFirstFrame() {
        if (surface != null && state == STATE_READY) {
            for (VideoListener listener : videoListeners) {
                listener.onRenderedFirstFrame();
            }
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        positionClock = SystemClock.uptimeMillis();
        this.playWhenReady = playWhenReady;
        changed(wasPlaying);
    }

    private void setState(int state) {
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        positionClock = SystemClock.uptimeMillis();
        this.state = state;
        changed(wasPlaying);
    }

    /** Tells the listeners of the new state and schedules the end of the media while it plays. */
    private void changed(boolean wasPlaying) {
        handler.removeCallbacks(reachEnd);
        if (isPlaying()) {
            handler.postDelayed(reachEnd, Math.max(0, durationMs - positionMs));
        }
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        if (wasPlaying != isPlaying()) {
            for (Player.EventListener listener : listeners) {
                listener.onIsPlayingChanged(isPlaying());
            }
        }
    }

    private void reachEnd() {
        if (repeatMode == REPEAT_MODE_ONE) {
            // The restart is a seek to 0, so listeners get onPlayerStateChanged, where the library
            // keeps the ready state and reports a position discontinuity instead.
            seekTo(0);
        } else {
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    }

    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    public long getCurrentPosition() {
        if (!isPlaying()) {
            return positionMs;
        }
        return Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - positionClock);
    }

    public long getDuration() {
        // Before a load finishes this is 0, where the library returns C.TIME_UNSET for an unknown
        // duration.
        return durationMs;
    }

    public int getBufferedPercentage() {
        // Always 100 or 0 here, where the library reports how much of the media is actually
        // buffered.
        return state == STATE_READY || state == STATE_ENDED ? 100 : 0;
    }

    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, Math.min(positionMs, durationMs));
        positionClock = SystemClock.uptimeMillis();
        if (state == STATE_ENDED) {
            // A seek after the end returns straight to ready, where the library passes through
            // buffering first.
            setState(STATE_READY);
        } else {
            changed(isPlaying());
        }
    }

    public void stop() {
        stop(false);
    }

    /** With reset, the position goes back to 0 as well. */
    public void stop(boolean reset) {
        generation++;
        setState(STATE_IDLE);
        if (reset) {
            positionMs = 0;
            durationMs = 0;
        }
    }

    public void release() {
        generation++;
        handler.removeCallbacks(reachEnd);
        listeners.clear();
        videoListeners.clear();
        state = STATE_IDLE;
        surface = null;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        renderFirstFrame();
    }

    public void addListener(Player.EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.addIfAbsent(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    public static final class Builder {

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
        }

        /**
         * The meter, track selector and load control given to these setters are ignored, where the
         * library's player uses them for loading and track choice.
         */
        public Builder setBandwidthMeter(BandwidthMeter bandwidthMeter) {
            return this;
        }

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }
}
