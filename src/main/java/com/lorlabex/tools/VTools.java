/*
 * Hands out unique view ids through the platform's generator.
 */
package com.lorlabex.tools;

import android.view.View;

/**
 * View helpers.
 */
public class VTools {

    /** A view id that no other generated id uses. */
    public static int getId() {
        return View.generateViewId();
    }
}
