/*
 * Draws a loading spinner made of an outer ring rotating continuously and an inner core that
 * squeezes horizontally to near zero and back. The animations are rebuilt and started whenever the
 * view attaches or becomes visible. They are cleared and dropped on detach or when hidden.
 * Repeated show and attach cycles therefore each restart from fresh animation objects.
 */
package com.lorlabex.common.view.impl;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGLoading;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

public final class KGLoadingImpl extends KGLoading {

    private ImageView iv_outside;
    private ImageView iv_center;

    private LinearInterpolator mRotateInterpolator;
    private LinearInterpolator mScaleInterpolator;
    private RotateAnimation    mRotateAnimation;
    private ScaleAnimation     mScaleAnimation;

    public KGLoadingImpl() {
        super(KGTools.getActivity());
    }

    public KGLoadingImpl(float scale) {
        super(KGTools.getActivity(), scale);
    }

    @Override
    public float calculateScale() { return UIUtil.calculateScale(new int[]{1280, 720}); }

    @Override
    protected void initView() {
        iv_outside = new ImageView(getContext());
        iv_outside.setScaleType(ImageView.ScaleType.FIT_XY);

        // At scale 1 the ring is 92 square and has no rule, so it sets the layout's wrap size. The
        // 70 core is centered inside it.
        int size_outside = realSize(92);

        RelativeLayout.LayoutParams lp_outside = new RelativeLayout.LayoutParams(size_outside, size_outside);
        addView(iv_outside, lp_outside);

        ImgLoader.load("android_asset://kg-common-view/sdk__loading.png").skipMemoryCache().size(size_outside).into(iv_outside);

        iv_center = new ImageView(getContext());
        iv_center.setScaleType(ImageView.ScaleType.FIT_XY);

        int size_center = realSize(70);

        RelativeLayout.LayoutParams lp_center = new RelativeLayout.LayoutParams(size_center, size_center);
        lp_center.addRule(CENTER_IN_PARENT);
        addView(iv_center, lp_center);

        ImgLoader.load("android_asset://kg-common-view/sdk__loading_center.png").skipMemoryCache().size(size_center).into(iv_center);

        // The interpolators are created once and reused by every restart in initAnimationAndStart.
        mRotateInterpolator = new LinearInterpolator();
        mScaleInterpolator = new LinearInterpolator();
    }

    private void initAnimationAndStart() {
        // A repeat count of −1 equals Animation.INFINITE: a full turn every 800 ms about the
        // ring's center.
        mRotateAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(mRotateInterpolator);
        mRotateAnimation.setRepeatCount(-1);
        mRotateAnimation.setFillAfter(false);
        mRotateAnimation.setDuration(800);
        iv_outside.startAnimation(mRotateAnimation);

        // Only X scales, from 1 to 0.01, and REVERSE brings it back, so each squeeze and return
        // takes 2 × 500 ms.
        mScaleAnimation = new ScaleAnimation(1f, 0.01f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mScaleAnimation.setInterpolator(mScaleInterpolator);
        mScaleAnimation.setRepeatCount(-1);
        mScaleAnimation.setRepeatMode(Animation.REVERSE);
        mScaleAnimation.setFillAfter(false);
        mScaleAnimation.setDuration(500);
        iv_center.startAnimation(mScaleAnimation);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Any running animations are cancelled before new ones replace them.
        if (mRotateAnimation != null) { mRotateAnimation.cancel(); }
        if (mScaleAnimation != null) { mScaleAnimation.cancel(); }

        initAnimationAndStart();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing the image's animation stops it, and nulling the field marks it as gone for the
        // next restart.
        if (mRotateAnimation != null) {
            iv_outside.clearAnimation();
            mRotateAnimation = null;
        }
        if (mScaleAnimation != null) {
            iv_center.clearAnimation();
            mScaleAnimation = null;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // VISIBLE restarts both animations. Any other visibility clears them the same way
        // detaching does.
        if (visibility == View.VISIBLE) {
            if (mRotateAnimation != null) { mRotateAnimation.cancel(); }
            if (mScaleAnimation != null) { mScaleAnimation.cancel(); }

            initAnimationAndStart();
        } else {
            if (mRotateAnimation != null) {
                iv_outside.clearAnimation();
                mRotateAnimation = null;
            }
            if (mScaleAnimation != null) {
                iv_center.clearAnimation();
                mScaleAnimation = null;
            }
        }
    }

}
