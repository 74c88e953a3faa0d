/*
 * Shows a full-screen overlay on top of the current activity's content and removes it again after
 * a delay, with optional show and cancel animations. A static list holds every instance that is
 * attached to a window; the attach and detach callbacks keep it up to date. Each `show` cancels
 * every listed instance before adding itself, so a new toast replaces the ones already on screen.
 * Subclasses supply the content, can set the animations, and can override the reference size used
 * to build `mSizeAdapter`.
 */
package com.milavia.sdk.base.widget.toast;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Toast view shown over the activity content
 */
public abstract class FunToastView extends LinearLayout {

    /**
     * Static and shared by all subclasses. Holds instances only from `onAttachedToWindow` until
     * `onDetachedFromWindow`.
     */
    private static final List<FunToastView> sCurrentList = new ArrayList<>(5);

    public static void clearBeforeToast() {
        if (sCurrentList.isEmpty()) {
            return;
        }
        // cancel() may detach the view, which removes it from sCurrentList
        for (FunToastView toast : new ArrayList<>(sCurrentList)) {
            if (toast != null) {
                toast.cancel();
            }
        }
    }

    protected FunSizeAdapter mSizeAdapter;
    private Animation mShowAnim;
    private Animation mCancelAnim;

    protected FunToastView(Context context) {
        super(context);
        // `initAxureSize` is overridable and runs from the superclass constructor, so an override
        // runs before the subclass's own fields are initialised.
        FunSizeAdapter.FPSize size = initAxureSize();
        mSizeAdapter = FunSizeAdapter.obtain(size.width, size.height);
    }

    protected FunSizeAdapter.FPSize initAxureSize() {
        // The default reference size passed to `FunSizeAdapter.obtain` is width 1334 and height
        // 750.
        return new FunSizeAdapter.FPSize(1334, 750);
    }

    public void show() {
        // Uses a default delay of 3000 for the scheduled `cancel`.
        show(3000);
    }

    public void show(long delay) {
        // Cancels every toast that is still attached before this one is added.
        clearBeforeToast();
        final ViewGroup vg = getActivityContentView();
        // -1 is `MATCH_PARENT`, so the toast covers the whole content frame.
        vg.addView(this, new ViewGroup.LayoutParams(-1, -1));
        if (mShowAnim != null) {
            startAnimation(mShowAnim);
        }
        // If a later `show` has already removed this view, the scheduled `cancel` finds no
        // `ViewGroup` parent and returns without doing anything.
        ThreadUtil.runOnUI(this::cancel, delay);
    }

    public void cancel() {
        final ViewParent parent = getParent();
        // Guards against a repeated `cancel`, for example one from `clearBeforeToast` followed by
        // the delayed one.
        if (!(parent instanceof ViewGroup)) {
            return;
        }

        final FunToastView imgToast = FunToastView.this;
        if (mCancelAnim == null) {
            ((ViewGroup) parent).removeView(imgToast);
        } else {

            // The listener removes the view when the cancel animation starts, not when it ends.
            imgToast.startAnimation(mCancelAnim);
            mCancelAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {
                    ((ViewGroup) parent).removeView(imgToast);
                }
            });
        }
    }

    /**
     * Must be set before `show`; when it is null, the toast appears without an animation.
     */
    protected void setShowAnimation(Animation mShowAnim) {
        this.mShowAnim = mShowAnim;
    }

    /**
     * When this is null, `cancel` removes the view immediately.
     */
    protected void setCancelAnimation(Animation mCancelAnim) {
        this.mCancelAnim = mCancelAnim;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sCurrentList.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        sCurrentList.remove(this);
    }

    private ViewGroup getActivityContentView() {
        // `android.R.id.content` is the activity's content frame. This requires
        // `FunSdk.getActivity()` to return a live activity.
        return (ViewGroup) FunSdk.getActivity().findViewById(android.R.id.content);
    }

}
