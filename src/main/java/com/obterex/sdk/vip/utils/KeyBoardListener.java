/*
 * Detects the soft keyboard on each global layout pass by comparing the window's visible frame
 * with the decor view's height, then reports changes to one listener. Registering attaches the
 * layout observer, and unregistering detaches it and drops the listener. The last measured height
 * is kept in a static field that all instances share. Callbacks fire only when the state flips
 * between shown and hidden.
 */
package com.obterex.sdk.vip.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.milavia.sdk.base.log.FunLog;

public class KeyBoardListener {
    /**
     * Holds the height in pixels from the last show event. It is not reset when the keyboard
     * hides.
     */
    public static int keyboardHeight = 0;

    /**
     * 接口
     */
    public interface OnKeyBoardChangeListener {
        public void keyBoardShow(int height);

        public void keyBoardHide(int height);
    }

    private View rootView;

    /**
     * 上一次布局变化时键盘是否可见
     */
    boolean isVisiableForLast = false;
    /**
     * 回调
     */
    private OnKeyBoardChangeListener mKeyBoardChangeListener;

    /**
     * 构造
     */
    public KeyBoardListener(Activity context) {
        this.rootView = context.getWindow().getDecorView();
    }

    /**
     * A later call replaces the stored callback.
     */
    private void setKeyBoardChangeListener(OnKeyBoardChangeListener listener) {
        this.mKeyBoardChangeListener = listener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                mGlobalLayoutListener);
    }

    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener =
            () -> {
                //  判断窗口可见区域大小
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                //  如果Window可见区域高度小于根视图高度的80%，则表示软键盘显示中，否则软键盘为隐藏状态。
                int displayHight = r.bottom - r.top;
                int hight = rootView.getHeight();

                // Example: a root of 2000 and a visible height of 1400 gives a ratio of 0.7, below
                // 0.8, so the keyboard counts as shown with a height of 600. A root height of 0
                // gives a non-finite ratio, which counts as hidden.
                boolean isVisiable = (double) displayHight / hight < 0.8;
                if (isVisiableForLast != isVisiable) {
                    if (isVisiable) {
                        keyboardHeight = hight - displayHight;
                        FunLog.i("F+Sdk", "KeyBoardListener - " + keyboardHeight);
                        if (mKeyBoardChangeListener != null) {
                            mKeyBoardChangeListener.keyBoardShow(keyboardHeight);
                        }
                    } else {
                        if (mKeyBoardChangeListener != null) {
                            // Hide always reports 0, whatever the earlier height was.
                            mKeyBoardChangeListener.keyBoardHide(0);
                        }
                        FunLog.i("F+Sdk", "KeyBoardListener - keyBoardHide");
                    }
                }
                // Updated on every pass, so repeated passes in the same state stay silent.
                isVisiableForLast = isVisiable;
            };

    public void registerKeyBoardChangeListener(OnKeyBoardChangeListener listener) {
        this.setKeyBoardChangeListener(listener);
    }

    /**
     * 注销Layout变化事件
     */
    public void unRegisterKeyBoardChangeListener() {
        // The callback is cleared along with removing the observer, so any pass still in flight
        // reports nothing.
        this.mKeyBoardChangeListener = null;
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(
                mGlobalLayoutListener);
    }
}
