/*
 * Methods a window object must offer so a manager can add it, pass it back presses, and find and
 * close it by group and identifier. Flags for back-press pass-through, cancelling, clearing and
 * detachment have matching getters; setWindowGroupAndId sets both names in one call.
 */
package com.lorlabex.tools.widget;

import android.view.View;

/**
 * A native window shown over the game. KGWindowManager keeps them in a stack and closes them by
 * group, identifier or class.
 */
public interface INativeWindow {

    View getRealView();

    void setIsAddToWindowManager(boolean isAdd);

    void setOnCloseCurrentWindow(Runnable runnable);

    void onBackPressed();

    void closeCurrentWindow();

    void setWindowGroup(String workGroup);

    String getWindowGroup();

    void setWindowIdentifier(String windowIdentifier);

    String getWindowIdentifier();

    void setWindowGroupAndId(String workGroup, String windowIdentifier);

    void setBackPressedThrough(boolean isThrough);

    boolean isBackPressedThrough();

    void setCancelable(boolean cancelable);

    boolean isCancelable();

    boolean isDetached();

    void setCanClear(boolean canClear);

    boolean isCanClear();
}
