/*
 * An immutable description of one video to prepare. The player manager receives it as message.obj
 * in initVideoPlayer.
 */
package com.obterex.fp.media.player.model;

import java.io.File;
import java.util.Map;

/**
 * One video to prepare: its URL and request headers, looping, speed and caching.
 */
public class PlayerModel {

    public final String url;
    public final Map<String, String> headData;
    public final boolean isLooping;
    /**
     * The playback rate, where 1f is normal speed; BaseVideoView always prepares at 1f.
     */
    public final float speed;
    public final boolean isCache;
    public final File cachePath;

    public PlayerModel(String url, Map<String, String> headData, boolean isLooping, float speed, boolean isCache, File cachePath) {
        this.url = url;
        this.headData = headData;
        this.isLooping = isLooping;
        this.speed = speed;
        this.isCache = isCache;
        this.cachePath = cachePath;
    }
}
