/*
 * Detects the soft keyboard appearing and disappearing from changes in the height of the window's
 * visible display frame, and reports them through OnKeyBoardChangeListener. The constructor builds
 * the global layout listener, registerKeyBoardChangeListener attaches it, and
 * unRegisterKeyBoardChangeListener detaches it.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

@Deprecated
public class KeyBoardListener {

    private View rootView;

    /**
     * Last accepted visible height. It starts at 0, so the first layout reports keyBoardHide with
     * the full height, for example 1920.
     */
    private int rootViewVisibleHeight;

    private Rect rect;

    private OnKeyBoardChangeListener mKeyBoardChangeListener;

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    public KeyBoardListener(Activity activity) {
        rect = new Rect();
        rootView = activity.getWindow().getDecorView();

        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rect.setEmpty();
                rootView.getWindowVisibleDisplayFrame(rect);
                int visibleHeight = rect.height();
                if (rootViewVisibleHeight == visibleHeight) {
                    return;
                }

                // Only changes over 200 px count: shrinking from 1920 to 1120 reports
                // keyBoardShow(800) and stores 1120. Smaller changes leave the stored height as it
                // is, so later frames are measured against the old baseline.
                if (rootViewVisibleHeight - visibleHeight > 200) {
                    if (mKeyBoardChangeListener != null) {
                        mKeyBoardChangeListener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }

                if (visibleHeight - rootViewVisibleHeight > 200) {
                    if (mKeyBoardChangeListener != null) {
                        mKeyBoardChangeListener.keyBoardHide(visibleHeight - rootViewVisibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                }

            }
        };
    }

    private void setKeyBoardChangeListener(OnKeyBoardChangeListener mKeyBoardChangeListener) {
        this.mKeyBoardChangeListener = mKeyBoardChangeListener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    public void registerKeyBoardChangeListener(OnKeyBoardChangeListener mKeyBoardChangeListener) {
        setKeyBoardChangeListener(mKeyBoardChangeListener);
    }

    public void unRegisterKeyBoardChangeListener() {
        mKeyBoardChangeListener = null;
        // removeOnGlobalLayoutListener exists from API 16; older releases only have the deprecated
        // name.
        if (Build.VERSION.SDK_INT >= 16) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        } else {
            //noinspection deprecation
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
        }
    }

    public interface OnKeyBoardChangeListener {

        public void keyBoardShow(int height);

        public void keyBoardHide(int height);

    }

}
