/*
 * Drives one ExoMediaPlayer for the base manager. initVideoPlayer creates the engine if absent,
 * loads the url, headers and loop flag from the PlayerModel, then reports success. release tears
 * the engine down and nulls it, so the next init builds a new one. A release flag blocks surface
 * and mute changes until the next init clears it. preLoad separately runs an HLS download on a
 * cached thread pool that is cancelled after 300 KiB, with downloaders kept per url in CacheUtils
 * so stopPreLoad can cancel them.
 */
package com.obterex.fp.media.player.manager;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Message;
import android.view.Surface;

import com.obterex.fp.media.player.engine.ExoMediaPlayer;
import com.obterex.fp.media.player.interfaces.IMediaPlayer;
import com.obterex.fp.media.player.interfaces.IPlayerManager;
import com.obterex.fp.media.player.model.PlayerModel;
import com.obterex.fp.media.player.utils.CacheUtils;
import com.obterex.fp.media.player.utils.D;
import com.google.android.exoplayer2.offline.DownloaderConstructorHelper;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloader;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlayerManager extends BasePlayerManager {

    private ExoMediaPlayer   mediaPlayer;
    private ExecutorService  threadPool;
    /**
     * Set by release and cleared by initVideoPlayer; showDisplay and setNeedMute leave the engine
     * alone while it is true.
     */
    private boolean          release;
    /**
     * Last surface given through showDisplay; releaseSurface only drops this reference.
     */
    private Surface          surface;

    /**
     * Records the last start, pause or stop command. isPlaying() ignores it and asks the engine
     * instead.
     */
    private boolean          isPlaying  = false;

    @Override
    public IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * message.obj must be a PlayerModel, otherwise the cast throws to the caller. Data-source and
     * looping errors are caught, so the ready listener and initSuccess are still set up.
     */
    @Override
    public void initVideoPlayer(Context context, Message message) {
        // Created only when absent, so a new ExoMediaPlayer is built after each release. The
        // thread pool is made once and kept.
        if (mediaPlayer == null) {
            mediaPlayer = new ExoMediaPlayer(context);
        }

        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        release = false;

        PlayerModel playerModel = (PlayerModel) message.obj;
        try {
            mediaPlayer.setDataSource(context, Uri.parse(playerModel.url), playerModel.headData);

            mediaPlayer.setLooping(playerModel.isLooping);
        } catch (Exception exception) {
            D.w("PlayerManager.initVideoPlayer error", exception);
        }
        mediaPlayer.setOnPlayerReadyListener(VideoPlayerManager.def());

        initSuccess(playerModel);
    }

    /**
     * A null obj detaches the surface from a live engine. A non-null obj is remembered and
     * attached only if it is valid and the engine is not released. The engine is then paused
     * whenever the last command was not start.
     */
    @Override
    public void showDisplay(Message msg) {
        if (msg.obj == null && mediaPlayer != null && !release) {
            mediaPlayer.setSurface(null);
            return;
        }
        if (msg.obj != null) {
            surface = (Surface) msg.obj;
        } else {
            return;
        }
        if (mediaPlayer != null && surface.isValid() && !release) {
            mediaPlayer.setSurface(surface);
        }
        if (!isPlaying) {
            pause();
        }
    }

    @Override
    public void setNeedMute(boolean mute) {
        try {
            if (mediaPlayer == null || release) {
                return;
            }
            // Mute maps to volume 0 on both channels, otherwise full volume 1.
            mediaPlayer.setVolume(mute ? 0: 1, mute ? 0 : 1);
        } catch (Exception e) {
            D.w("PlayerManager.setNeedMute error", e);
        }
    }

    @Override
    public void setVolume(final float left, final float right) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left, right);
        }
    }

    @Override
    public void releaseSurface() {
        if (surface != null) {
            surface = null;
        }
    }

    /**
     * Does nothing when already released. Nulling mediaPlayer makes isReleased true and makes
     * every getter return 0 or false.
     */
    @Override
    public void release() {
        if (mediaPlayer == null) {
            return;
        }
        release = true;
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public int getBufferedPercentage() {
        return mediaPlayer == null ? 0 : (int) mediaPlayer.getBufferedPercentage();
    }

    @Override
    public long getNetSpeed() {
        return mediaPlayer == null ? 0 : mediaPlayer.getNetSpeed();
    }

    @Override
    public void setSpeedPlaying(float speed, boolean soundTouch) {

    }

    @Override
    public void setSpeed(float speed, boolean isChange) {
    }

    @Override
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();

            isPlaying = true;
        }

    }

    @Override
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();

            isPlaying = false;
        }

    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();

            isPlaying = false;
        }
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer == null ? 0 : mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer == null ? 0 : mediaPlayer.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying() ;
    }

    @Override
    public void seekTo(long time) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(time);
        }
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    @Override
    public void preLoad(Context context, String url) {
        // Builds an HTTP-backed source factory and gets the shared cache, then runs the download
        // on the pool instead of the caller's thread.
        String userAgent = Util.getUserAgent(context, "SdkExoPlayer");
        DefaultDataSourceFactory originalDataSourceFactory = new DefaultDataSourceFactory(context,
                                                             new DefaultHttpDataSourceFactory(userAgent));
        final Cache simpleCache = CacheUtils.getSimpleCacheInstance(context);
        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        threadPool.execute(()->doCache(url, simpleCache, originalDataSourceFactory));
    }

    /**
     * Cancels and unregisters the downloader stored for url, if there is one.
     */
    @Override
    public void stopPreLoad(String url) {
        HlsDownloader hlsDownloader = CacheUtils.getHlsDownloader(url);
        if (hlsDownloader != null) {
            hlsDownloader.cancel();
            CacheUtils.removeHlsDownloader(url);
        }
    }

    @Override
    public boolean isReleased() {
        return mediaPlayer == null;
    }

    /**
     * Downloads the start of an HLS stream into the cache and cancels once enough bytes are stored.
     */
    private void doCache(String url, Cache simpleCache, DefaultDataSourceFactory originalDataSourceFactory) {
        // Reuses a downloader already registered for this url. Otherwise it creates one limited to
        // the single stream key (0, 0) and registers it, so stopPreLoad can find it.
        HlsDownloader toFinishHlsDownloader = CacheUtils.getHlsDownloader(url);
        if (toFinishHlsDownloader == null) {
            StreamKey streamKey = new StreamKey(0,0);
            List<StreamKey> toPrefetch = Collections.singletonList(streamKey);
            DownloaderConstructorHelper constructorHelper
                            = new DownloaderConstructorHelper(simpleCache, originalDataSourceFactory);
            toFinishHlsDownloader = new HlsDownloader(Uri.parse(url), toPrefetch, constructorHelper);
            CacheUtils.addHlsDownloader(url, toFinishHlsDownloader);
        }
        HlsDownloader finalToFinishHlsDownloader = toFinishHlsDownloader;
        try {
            toFinishHlsDownloader.download((contentLength, bytesDownloaded, percentDownloaded) -> {
                // 2048 * 150 = 307200 bytes, that is 300 KiB. Once progress reaches it, the
                // download is cancelled.
                if (bytesDownloaded >= 2048 * 150) {
                    D.d("[PlayerManager.doCache.onProgress] preLoad finish " + bytesDownloaded / 1024);
                    finalToFinishHlsDownloader.cancel();
                }
            });
        } catch (Exception exception) {
            // A failure from download is caught here and does not leave the pool task.
            D.w("PlayerManager.doCache.onProgress error", exception);
        }
    }

    /**
     * Used by BaseVideoManager.getPlayManager; each call returns a new instance.
     */
    public static IPlayerManager create() {
        return new PlayerManager();
    }
}
