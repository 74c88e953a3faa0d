/*
 * Builds a dialog that covers the whole screen with a black fullscreen theme, keeps the screen on
 * while it is shown, and stretches its window to fill the screen.
 */
package com.obterex.fp.media.player.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog over the whole screen, black behind its content, without a title or status bar.
 */
public class FullScreenDialog extends Dialog {

    public FullScreenDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Window window = getWindow();
        // getWindow() can return null, so the flags and the layout are applied only when a window
        // exists.
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
