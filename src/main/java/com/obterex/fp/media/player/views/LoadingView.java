/*
 * Turns a ProgressBar into an endless spinner by making it indeterminate, so it shows activity
 * without showing a value.
 */
package com.obterex.fp.media.player.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinner shown while a video loads or buffers.
 */
public class LoadingView extends ProgressBar {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
