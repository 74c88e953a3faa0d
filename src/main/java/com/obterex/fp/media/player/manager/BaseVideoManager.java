/*
 * Adapts one player engine for view-facing callers. Prepare, release and surface-release are
 * packed into Messages and handled in send order on a main-looper Handler. Start, pause, seek and
 * the getters go straight to the IPlayerManager when one exists, and the getters fall back to 0 or
 * false when none does. Engine callbacks are re-posted to the main thread and forwarded to a
 * weakly held MediaPlayerListener, which is skipped once collected. init must run before any
 * message is sent, and initContext must run before a prepare is handled, since initVideo passes
 * context to the engine.
 */
package com.obterex.fp.media.player.manager;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.obterex.fp.media.player.interfaces.IMediaPlayer;
import com.obterex.fp.media.player.interfaces.IPlayerInitSuccessListener;
import com.obterex.fp.media.player.interfaces.IPlayerManager;
import com.obterex.fp.media.player.interfaces.IVideoViewManager;
import com.obterex.fp.media.player.interfaces.MediaPlayerListener;
import com.obterex.fp.media.player.interfaces.VideoProgressListener;
import com.obterex.fp.media.player.model.PlayerModel;
import com.obterex.fp.media.player.utils.D;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class BaseVideoManager implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener,
                                                  IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnSeekCompleteListener,
                                                  IMediaPlayer.OnErrorListener, IMediaPlayer.OnVideoSizeChangedListener,
                                                  IMediaPlayer.OnInfoListener, IMediaPlayer.OnPlayerReadyListener,
                                                  IVideoViewManager {

    /**
     * Highest buffering percent reported since the last release. onBufferingUpdate never reports
     * below it, and HANDLER_RELEASE resets it to 0.
     */
    protected int                                 bufferPoint;
    /**
     * Application context stored by initContext and handed to the engine when a prepare message is
     * handled.
     */
    protected Context                             context;
    protected IPlayerManager                      playerManager;
    protected IPlayerInitSuccessListener          mPlayerInitSuccessListener;
    /**
     * Last known video size. It is zeroed at every prepare and refreshed from the player in
     * onVideoSizeChanged.
     */
    protected int                                 currentVideoWidth   = 0;
    protected int                                 currentVideoHeight  = 0;
    /**
     * Held weakly so this manager does not keep a listener alive; listener() yields null once it
     * has been collected.
     */
    protected WeakReference<MediaPlayerListener>  listener;
    protected WeakReference<VideoProgressListener> progressListener;
    protected Handler                             mainHandler;

    /**
     * Message codes read by MediaHandler. HANDLER_SET_DISPLAY only reaches the handler if a caller
     * sends it, because setDisplay passes its message straight to the player manager.
     */
    protected final static int                    HANDLER_PREPARE         = 0;
    protected final static int                    HANDLER_SET_DISPLAY     = 1;
    protected final static int                    HANDLER_RELEASE         = 2;
    protected final static int                    HANDLER_RELEASE_SURFACE = 3;

    /**
     * Remembered mute choice, reapplied during each prepare after the engine is rebuilt, and reset
     * to false on release.
     */
    protected boolean                             needMute            = false;

    /**
     * Must run before prepare, releaseMediaPlayer or releaseSurface, because sendMessage
     * dereferences mainHandler.
     */
    protected void init() {
        mainHandler   = new MediaHandler(Looper.getMainLooper());
        playerManager = getPlayManager();
    }

    /**
     * Creates the PlayerManager lazily under a lock on this. The field is never cleared
     * afterwards, so later prepares release and reuse the same instance.
     */
    protected IPlayerManager getPlayManager() {
        if (playerManager == null) {
            synchronized(this) {
                if (playerManager == null) {
                    playerManager = PlayerManager.create();
                }
            }
        }
        return playerManager;
    }

    @Override
    public MediaPlayerListener listener() {
        return listener == null ? null : listener.get();
    }

    @Override
    public void setListener(MediaPlayerListener listener) {
        if (listener == null) {
            this.listener = null;
        } else {
            this.listener = new WeakReference<>(listener);
        }
    }

    /**
     * A null or empty url is ignored. Otherwise all options are bundled into a PlayerModel and
     * queued, so the setup runs later on the main looper in initVideo.
     */
    @Override
    public void prepare(final String url, final Map<String, String> mapHeadData, final boolean loop, final float speed,
                        final boolean pCache, final File cachePath) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Message message = Message.obtain();

        message.what = HANDLER_PREPARE;

        message.obj = new PlayerModel(url, mapHeadData, loop, speed, pCache, cachePath);

        sendMessage(message);
    }

    @Override
    public IPlayerManager getPlayer() {
        return playerManager;
    }

    @Override
    public int getBufferedPercentage() {
        return playerManager == null ? 0 : playerManager.getBufferedPercentage();
    }

    /**
     * Queued rather than run directly, so it executes after any prepare already waiting in the
     * queue.
     */
    @Override
    public void releaseMediaPlayer() {
        Message message = Message.obtain();

        message.what = HANDLER_RELEASE;

        sendMessage(message);
    }

    @Override
    public void setCurrentVideoHeight(int currentVideoHeight) {
        this.currentVideoHeight = currentVideoHeight;
    }

    @Override
    public void setCurrentVideoWidth(int currentVideoWidth) {
        this.currentVideoWidth = currentVideoWidth;
    }

    @Override
    public int getCurrentVideoWidth() {
        return currentVideoWidth;
    }

    @Override
    public int getCurrentVideoHeight() {
        return currentVideoHeight;
    }

    /**
     * Unlike the other commands, this message is not queued. It goes straight to the player
     * manager on the caller's thread and is dropped when no player manager exists.
     */
    @Override
    public void setDisplay(Surface holder) {
        Message message = Message.obtain();

        message.what = HANDLER_SET_DISPLAY;
        message.obj  = holder;

        showDisplay(message);
    }

    private void showDisplay(Message message) {
        if (playerManager != null) {
            playerManager.showDisplay(message);
        }
    }

    /**
     * Queued like release; the handler only clears the engine's surface reference when surface is
     * non-null.
     */
    @Override
    public void releaseSurface(Surface surface) {
        Message message = Message.obtain();

        message.what = HANDLER_RELEASE_SURFACE;
        message.obj  = surface;

        sendMessage(message);
    }

    @Override
    public boolean isCacheFile() {
        return false;
    }

    @Override
    public void clearCache(Context context, File cachePath, String url) {

    }

    @Override
    public long getNetSpeed() {
        return playerManager == null ? 0 : playerManager.getNetSpeed();
    }

    @Override
    public void setSpeed(float speed, boolean isChange) {
        if (playerManager != null) {
            playerManager.setSpeed(speed, isChange);
        }
    }

    @Override
    public void setSpeedPlaying(float speed, boolean soundTouch) {
        if (playerManager != null) {
            playerManager.setSpeedPlaying(speed, soundTouch);
        }
    }

    @Override
    public void start() {
        if (playerManager != null) {
            playerManager.start();
        } else {
            D.w("BaseVideoManager.start: playerManager is null");
        }
    }

    @Override
    public void stop() {
        if (playerManager != null) {
            playerManager.stop();
        }
    }

    @Override
    public void pause() {
        if (playerManager != null) {
            playerManager.pause();
        }
    }

    @Override
    public int getVideoWidth() {
        return playerManager == null ? 0 : playerManager.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return playerManager == null ? 0 : playerManager.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return playerManager != null && playerManager.isPlaying();
    }

    @Override
    public void seekTo(long time) {
        if (playerManager != null) {
            playerManager.seekTo(time);
        }
    }

    @Override
    public long getCurrentPosition() {
        return playerManager == null ? 0 : playerManager.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return playerManager == null ? 0 : playerManager.getDuration();
    }

    @Override
    public void setPlayerInitSuccessListener(IPlayerInitSuccessListener playerInitSuccessListener) {
        mPlayerInitSuccessListener = playerInitSuccessListener;
    }

    @Override
    public VideoProgressListener getVideoProgressListener() {
        return progressListener == null ? null : progressListener.get();
    }

    /**
     * Engine callbacks may arrive off the main thread, so each one is posted to mainHandler and
     * re-reads the weak listener when it runs.
     */
    @Override
    public void onPrepared(IMediaPlayer mp) {
        mainHandler.post(() -> {
            if (listener() != null) {
                listener().onPrepared();
            }
        });
    }

    @Override
    public void onPlayerReady() {
        MediaPlayerListener listener = listener();
        if (listener == null) {
            return;
        }
        // Delivered after a 25 ms delay (150 / 6). The listener is captured strongly here, so it
        // stays reachable until the post runs.
        mainHandler.postDelayed(listener::onPlayerReady, 150 / 6);
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        D.d("BaseVideoManager.onCompletion");
        mainHandler.post(() -> {
            if (listener() != null) {
                listener().onAutoComplete();
            }
        });
    }

    /**
     * Keeps reported progress from going backwards. With bufferPoint at 60, an update of 40
     * reports 60 again, while 75 is reported and becomes the new bufferPoint.
     */
    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        mainHandler.post(() -> {
            MediaPlayerListener listener = listener();
            if (listener == null) {
                return;
            }
            if (percent > bufferPoint) {
                listener.onBufferingUpdate(percent);
                bufferPoint = percent;
            } else {
                listener.onBufferingUpdate(bufferPoint);
            }
        });
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        mainHandler.post(() -> {
            if (listener() != null) {
                listener().onSeekComplete();
            }
        });
    }

    /**
     * Size is read from mp rather than from the width and height arguments. It is stored before
     * posting, so the listener reads the new values.
     */
    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        currentVideoWidth = mp.getVideoWidth();
        currentVideoHeight = mp.getVideoHeight();

        mainHandler.post(() -> {
            if (listener() != null) {
                listener().onVideoSizeChanged();
            }
        });
    }

    /**
     * Returning true marks the error as handled. initVideo also calls this with a null player when
     * setup throws.
     */
    @Override
    public boolean onError(IMediaPlayer mp, int what, String extra) {
        mainHandler.post(() -> {
            if (listener() != null) {
                listener().onError(what, extra);
            }
        });

        return true;
    }

    /**
     * Posts the info code and extra to the listener and likewise returns true.
     */
    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        mainHandler.post(() -> {
            if (listener() != null) {
                listener().onInfo(what, extra);
            }
        });

        return true;
    }

    protected void sendMessage(Message message) {
        mainHandler.sendMessage(message);
    }

    /**
     * Keeps the application context rather than the one passed in, so an Activity given here is
     * not retained.
     */
    public void initContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Bound to the main looper, so queued commands execute one at a time in the order they were
     * sent.
     */
    private class MediaHandler extends Handler {

        MediaHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case HANDLER_PREPARE:
                    initVideo(message);
                    break;
                case HANDLER_SET_DISPLAY:
                    D.d("BaseVideoManager.MediaHandler.handleMessage: HANDLER_SET_DISPLAY");
                    break;
                // After releasing the engine, clears the buffering high-water mark and the mute
                // choice so the next clip starts from zero and unmuted.
                case HANDLER_RELEASE:
                    D.d("BaseVideoManager.MediaHandler.handleMessage: HANDLER_RELEASE");
                    if (playerManager != null) {
                        playerManager.release();
                    }

                    bufferPoint = 0;

                    setNeedMute(false);
                    break;
                case HANDLER_RELEASE_SURFACE:
                    D.d("BaseVideoManager.MediaHandler.handleMessage: HANDLER_RELEASE_SURFACE");
                    releaseSurface(message);
                    break;
            }
        }
    }

    /**
     * Zeroes the stored size, releases any previous engine, then has the same player manager build
     * a fresh one from the PlayerModel in message.obj. The mute choice is reapplied only after
     * initVideoPlayer, once the new engine exists and is no longer flagged as released.
     */
    private void initVideo(Message message) {
        D.d("BaseVideoManager.initVideo");
        try {
            currentVideoWidth  = 0;
            currentVideoHeight = 0;
            if (playerManager != null) {
                playerManager.release();
            }
            playerManager = getPlayManager();
            if (playerManager instanceof BasePlayerManager) {
                ((BasePlayerManager) playerManager).setPlayerInitSuccessListener(mPlayerInitSuccessListener);
            }
            playerManager.initVideoPlayer(context, message);
            setNeedMute(needMute);

            // Every engine event is routed back to this manager, and the routing is set up before
            // prepareAsync so the prepared callback cannot be missed.
            IMediaPlayer mediaPlayer = playerManager.getMediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.prepareAsync();
        } catch (Exception exception) {
            // Any setup failure is turned into MEDIA_ERROR_UNKNOWN for the listener, with the
            // exception text as extra.
            D.w("BaseVideoManager.initVideo error", exception);
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, String.valueOf(exception));
        }
    }

    private void releaseSurface(Message message) {
        // Only the player manager's stored surface reference is dropped; a null message.obj skips
        // it.
        if (playerManager != null && message.obj != null) {
            playerManager.releaseSurface();
        }
    }

    /**
     * Stores the flag even when no player manager exists, so it is applied at the next prepare.
     */
    public void setNeedMute(final boolean mute) {
        needMute = mute;
        if (playerManager != null) {
            playerManager.setNeedMute(mute);
        }
    }
}
