/*
 * Detects the soft keyboard by comparing the window's visible display frame with the decor view
 * height on every global layout, and reports only transitions between shown and hidden. Callbacks
 * go to the listener passed to registerKeyBoardChangeListener, which also attaches the layout
 * listener; unRegisterKeyBoardChangeListener detaches it.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyNewBoardListener {

    /**
     * Starts false, so a first layout with no keyboard reports nothing.
     */
    boolean isVisiableForLast = false;

    private View rootView;

    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    private OnKeyBoardChangeListener mKeyBoardChangeListener;

    /**
     * Static, so all instances share it; it holds the height from the most recent show and is not
     * reset on hide.
     */
    public static int keyboardHeight = 0;

    public KeyNewBoardListener(Activity activity) {

        rootView = activity.getWindow().getDecorView();

        mGlobalLayoutListener = () -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int displayHight = r.bottom - r.top;
            int hight = rootView.getHeight();
            boolean isVisiable;
            // The keyboard counts as shown when under 80% of the view is visible: 1400 / 2000 =
            // 0.7 gives keyboardHeight 600. Before layout hight is 0, so the ratio is Infinity or
            // NaN, and the keyboard counts as hidden.
            if ((double) displayHight / hight < 0.8) {
                isVisiable = true;
            } else {
                isVisiable = false;
            }
            if (isVisiableForLast != isVisiable) {
                if (isVisiable) {
                    keyboardHeight = hight - displayHight;
                    KGLog.i("[sdk-log]", "KeyBoardListener - " + keyboardHeight);
                    if (mKeyBoardChangeListener != null) {
                        mKeyBoardChangeListener.keyBoardShow(keyboardHeight);
                    }
                } else {
                    if (mKeyBoardChangeListener != null) {
                        mKeyBoardChangeListener.keyBoardHide(0);
                    }
                    KGLog.i("[sdk-log]", "KeyBoardListener - keyBoardHide");
                }
            }
            isVisiableForLast = isVisiable;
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

        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);

    }

    public interface OnKeyBoardChangeListener {

        public void keyBoardShow(int height);

        public void keyBoardHide(int height);

    }

}
