/*
 * Reports playback progress in one call that carries both percentages and both times.
 */
package com.obterex.fp.media.player.interfaces;

/**
 * Playback progress: percent played, percent buffered, position and duration in ms.
 */
public interface VideoProgressListener {

    void onProgress(int progress, int secProgress, int currentPosition, int duration);
}
