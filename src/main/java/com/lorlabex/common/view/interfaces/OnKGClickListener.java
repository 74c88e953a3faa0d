/*
 * Delivers a control click along with its owning window, typed as T so handlers need no cast.
 */
package com.lorlabex.common.view.interfaces;

import android.view.View;

import com.lorlabex.tools.widget.INativeWindow;

/**
 * A click on a control of a native window, with the window it belongs to.
 */
public interface OnKGClickListener<T extends INativeWindow> {

    void onClick(T window, View v);
}
