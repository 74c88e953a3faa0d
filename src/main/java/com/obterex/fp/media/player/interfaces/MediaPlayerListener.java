/*
 * Lists the events the view sees. Unlike IMediaPlayer's listeners, these carry no player, because
 * the manager has only one listener at a time.
 */
package com.obterex.fp.media.player.interfaces;

/**
 * The player's events as the video manager hands them to its view, on the main thread.
 */
public interface MediaPlayerListener {

    void onPrepared();

    void onPlayerReady();

    void onAutoComplete();

    void onBufferingUpdate(int percent);

    void onSeekComplete();

    void onError(int what, String extra);

    void onInfo(int what, int extra);

    void onVideoSizeChanged();

    void onBackFullscreen();
}
