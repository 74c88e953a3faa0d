/*
 * A one-method callback through which a closing window passes back its result.
 */
package com.lorlabex.tools.widget;

/**
 * Told when a native window closes; the argument is what the window reports (itself, or the
 * choice made in it).
 */
public interface OnKGViewClosedListener {

    void onClosed(Object result);
}
