/*
 * An immutable request for one full-screen video. MainPlayerView reads it to decide whether to
 * show the close button and whether finishing the video closes the player.
 */
package com.obterex.fp.media.player.model;

/**
 * The video Unity asked for: its URL and name, whether the player shows a close button, and
 * whether it closes by itself at the end.
 */
public class VideoInfo {

    public final String url;
    public final String name;
    public final boolean canClose;
    public final boolean autoClose;

    public VideoInfo(String url, String name, boolean canClose, boolean autoClose) {
        this.url = url;
        this.name = name;
        this.canClose = canClose;
        this.autoClose = autoClose;
    }
}
