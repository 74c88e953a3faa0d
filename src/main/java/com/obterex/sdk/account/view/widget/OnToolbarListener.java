/*
 * Callback a page gives its toolbar so it hears the close button.
 */
package com.obterex.sdk.account.view.widget;

/**
 * The close button of a page's toolbar.
 */
public interface OnToolbarListener {
    void onToolbarClosed();
}
