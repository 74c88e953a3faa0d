/*
 * Holds a static check for the image loader; the private constructor keeps it from being
 * instantiated.
 */
package com.lorlabex.tools.imgloader;

import android.view.ViewGroup;

final class Util {

    private Util() {}

    /**
     * Each side is a fixed size or WRAP_CONTENT; MATCH_PARENT or no params is not valid.
     */
    static boolean isParamsValid(ViewGroup.LayoutParams params) {
        // A side of 0 fails too: width 200 with height 0 returns false.
        return params != null && (params.width > 0 || params.width == ViewGroup.LayoutParams.WRAP_CONTENT)
                && (params.height > 0 || params.height == ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
