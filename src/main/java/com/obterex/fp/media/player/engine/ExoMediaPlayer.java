/*
 * Adapts ExoPlayer to the AbsMediaPlayer interface. The constructor fixes track selection, the
 * starting bandwidth estimate and buffer sizes. setDataSource only builds a MediaSource, either
 * HLS or progressive, read through a disk cache. prepareAsync attaches the listeners and prepares
 * that source. The player's state, size and error events then come back as the base class's notify
 * calls. Callers need to set a source before prepareAsync, and the wrapped player cannot be used
 * after release.
 */
package com.obterex.fp.media.player.engine;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obterex.fp.media.player.utils.CacheUtils;
import com.obterex.fp.media.player.utils.D;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.FileDescriptor;
import java.util.Map;

public class ExoMediaPlayer extends AbsMediaPlayer {

    /**
     * One ExoPlayer per wrapper, created in the constructor and released by release.
     */
    private final SimpleExoPlayer exoPlayer;
    private final Context context;

    /**
     * Both listeners stay null until the first prepareAsync creates them.
     */
    private VideoListener videoListener;
    private PlayerEventListener eventListener;

    /**
     * Set once initPlayerListener has run, so that later prepares re-register the same listener
     * objects instead of making new ones.
     */
    private boolean isInitPlayerListener = false;
    private MediaSource mediaSource;

    /**
     * Wall-clock time of the last prepare, used only to log the time to the first frame.
     */
    private long prepareTime;
    /**
     * Width already scaled by the pixel aspect ratio; both sizes are set on each size change and
     * reset to 0 by release.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public ExoMediaPlayer(final Context context) {
        super();

        this.context = context;

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        // Caps tracks at 1080 wide by 1920 high and picks the highest bitrate the device supports
        // within that cap, rather than adapting to bandwidth.
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters()
                .buildUpon()
                .setMaxVideoSize(1080, 1920)
                .setForceHighestSupportedBitrate(true).build();
        trackSelector.setParameters(parameters);

        // Starts with an estimate of 490000 bits per second for the given network type, until
        // measured throughput replaces it.
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(context)
                .setInitialBitrateEstimate(4, 490000)
                .build();

        // Keeps 15 to 50 seconds buffered, starts playback once 1 second is buffered, and resumes
        // after a stall once 2.5 seconds are buffered.
        LoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 50000, 1000, 2500)
                .createDefaultLoadControl();

        exoPlayer = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context))
                .setBandwidthMeter(bandwidthMeter)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        exoPlayer.setVideoSurface(holder.getSurface());
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IllegalArgumentException, SecurityException, IllegalStateException {
        // Only builds the source; nothing is loaded until prepareAsync.
        mediaSource = createMediaSource(uri, null);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IllegalArgumentException, SecurityException, IllegalStateException {
        // The headers are not used, so requests carry only the default HTTP settings.
        mediaSource = createMediaSource(uri, null);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IllegalArgumentException, IllegalStateException {

    }

    @Override
    public void setDataSource(String path) throws IllegalArgumentException, SecurityException, IllegalStateException {
        // The path is parsed as a URI and then handled the same way as the Uri overloads.
        mediaSource = createMediaSource(Uri.parse(path), null);
    }

    @Override
    public String getDataSource() {
        // Returns an empty string rather than the source that was set.
        return "";
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // The first call creates and attaches the listeners; later calls remove them before adding
        // them again, which keeps each one registered once.
        if (!isInitPlayerListener) {
            initPlayerListener();
        } else {
            D.d("ExoMediaPlayer.prepareAsync addListener");
            exoPlayer.removeListener(eventListener);
            exoPlayer.addListener(eventListener);
            exoPlayer.removeVideoListener(videoListener);
            exoPlayer.addVideoListener(videoListener);
        }

        exoPlayer.prepare(mediaSource);
        // Taken after prepare is called; onRenderedFirstFrame measures the elapsed time from here.
        prepareTime = System.currentTimeMillis();
    }

    @Override
    public void start() throws IllegalStateException {
        D.d("ExoMediaPlayer.start");
        // Only asks to play; the picture starts once enough is buffered to reach the ready state.
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void stop() throws IllegalStateException {
        D.d("ExoMediaPlayer.stop");
        // Unlike reset, stop(false) keeps the media source and position.
        exoPlayer.stop();
    }

    @Override
    public void pause() throws IllegalStateException {
        D.d("ExoMediaPlayer.pause");
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {

    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public boolean isPlaying() {
        // ExoPlayer reports true only while it is actually playing, so this is false while
        // buffering even after start.
        return exoPlayer.isPlaying();
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        exoPlayer.seekTo(msec);
    }

    @Override
    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public long getBufferedPercentage() {
        // ExoPlayer gives an estimate from 0 to 100.
        return exoPlayer.getBufferedPercentage();
    }

    @Override
    public long getDuration() {
        // Returns ExoPlayer's unset time constant while the duration is not known yet.
        return exoPlayer.getDuration();
    }

    @Override
    public void release() {
        D.d("ExoMediaPlayer.release");
        // Listeners are removed before release so no callback reaches the base class afterwards.
        exoPlayer.removeVideoListener(videoListener);
        exoPlayer.removeListener(eventListener);
        exoPlayer.release();
        videoWidth = videoHeight = 0;
    }

    @Override
    public void reset() {
        D.d("ExoMediaPlayer.reset");
        // stop(true) also drops the media source and position, so playback needs another
        // prepareAsync.
        exoPlayer.stop(true);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {

    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void setAudioStreamType(int streamtype) {

    }

    @Override
    public void setLooping(boolean looping) {
        // REPEAT_MODE_ONE replays the current item without end, so STATE_ENDED and the completion
        // callback do not occur while it is on.
        exoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    @Override
    public boolean isLooping() {
        // Returns false whatever setLooping was given.
        return false;
    }

    @Override
    public void setSurface(Surface surface) {
        D.d("ExoMediaPlayer.setSurface");
        exoPlayer.setVideoSurface(surface);
    }

    private void initPlayerListener() {
        D.d("ExoMediaPlayer.initPlayerListener");
        // Both listeners are kept in fields so that prepareAsync and release can remove the same
        // objects later.
        eventListener = new PlayerEventListener();
        videoListener = new VideoListener() {
            @Override
            public void onSurfaceSizeChanged(int w, int h) {

            }

            @Override
            public void onVideoSizeChanged(int w, int h, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                // Scales the width to its display size, for example 1280 × 0.75 = 960; the base
                // class is then told the ratio is 1/1, because it is already applied.
                videoWidth = (int) (w * pixelWidthHeightRatio);
                videoHeight = h;
                notifyOnVideoSizeChanged((int) (w * pixelWidthHeightRatio), h, 1, 1);
            }

            @Override
            public void onRenderedFirstFrame() {
                // For example, a first frame 1500 ms after prepareAsync is logged as 1.5 seconds.
                long useTime = System.currentTimeMillis() - prepareTime;
                D.i("ExoMediaPlayer.initPlayerListener.onRenderedFirstFrame: time is(s) " + useTime / 1000f);
                // STATE_READY also calls notifyOnPrepared, so one prepare can produce this
                // notification more than once.
                notifyOnPrepared();
            }
        };

        exoPlayer.removeListener(eventListener);
        exoPlayer.addListener(eventListener);
        exoPlayer.removeVideoListener(videoListener);
        exoPlayer.addVideoListener(videoListener);
        isInitPlayerListener = true;
    }

    private MediaSource createMediaSource(Uri uri, String overrideExtension) {
        // ExoPlayer infers the type from the URI path, for example .m3u8 gives HLS;
        // overrideExtension is null at every call site here.
        int type = Util.inferContentType(uri, overrideExtension);
        DataSource.Factory dataSourceFactory = buildDataSourceFactory(true, uri.toString());
        switch (type) {
            // SmoothStreaming and DASH fall through to the throw, so setDataSource throws for them
            // and only HLS and progressive sources are built.
            case C.TYPE_SS:
                // SmoothStreaming
            case C.TYPE_DASH:
                // DASH
                throw new IllegalStateException("Unsupported type: " + type);
            case C.TYPE_HLS:
                // HLS
                D.d("ExoMediaPlayer.createMediaSource.TYPE_HLS: " + uri);
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                // Other
                D.d("ExoMediaPlayer.createMediaSource.TYPE_OTHER: " + uri);
                // Progressive covers single-file media such as an mp4.
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private DataSource.Factory buildDataSourceFactory(boolean useExtensions, String url) {
        // Combines the app's name, "SdkExoPlayer" and the library version into the HTTP
        // User-Agent.
        String agent = Util.getUserAgent(context, "SdkExoPlayer");
        // DefaultDataSourceFactory reads local file, asset and content URIs directly and passes
        // http and https to the HTTP factory.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                context,
                new DefaultHttpDataSourceFactory(agent));

        // Called with true from createMediaSource, so every source reads through the shared disk
        // cache.
        if (useExtensions) {
            Cache cache = CacheUtils.getSimpleCacheInstance(context);
            // FLAG_IGNORE_CACHE_ON_ERROR makes reads bypass the cache and go upstream after a
            // cache error, instead of failing playback.
            return () -> new CacheDataSourceFactory(
                    cache, dataSourceFactory, CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR).createDataSource();
        } else {
            return dataSourceFactory;
        }
    }

    /**
     * Turns ExoPlayer state changes and errors into the base class's prepared, ready, completion
     * and error notifications.
     */
    private class PlayerEventListener implements Player.EventListener {

        public PlayerEventListener() {
            D.d("ExoMediaPlayer.PlayerEventListener.<init>");
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                // READY fires on every move into the ready state, including after a seek or a
                // stall, and each time it repeats both notifications with the current
                // playWhenReady.
                case Player.STATE_READY:
                    D.d("ExoMediaPlayer.PlayerEventListener.onPlayerStateChanged: STATE_READY -> " + playWhenReady);
                    notifyOnPrepared();
                    notifyOnPlayerReady(playWhenReady);
                    break;

                case Player.STATE_ENDED:
                    D.d("ExoMediaPlayer.PlayerEventListener.onPlayerStateChanged: STATE_ENDED");
                    notifyOnCompletion();
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            D.w("ExoMediaPlayer.PlayerEventListener.onPlayerError");
            // The ExoPlaybackException type is passed as the error code, together with its
            // message.
            notifyOnError(error.type, error.getMessage());
        }
    }
}
