/*
 * Names the fit mode. getShowType always returns the default, which is the only mode defined.
 */
package com.obterex.fp.media.player.utils;

/**
 * How a video is fitted to its view.
 */
public final class VideoType {

    /** The whole video, its aspect ratio kept. */
    public static final int SCREEN_TYPE_DEFAULT = 0;

    public static int getShowType() {
        return SCREEN_TYPE_DEFAULT;
    }
}
