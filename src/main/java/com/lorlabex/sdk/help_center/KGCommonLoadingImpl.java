/*
 * A loading spinner view that shows a bundled image and keeps it rotating while shown. Visibility
 * changes and window attachment both drive the animation. Becoming visible or attached cancels any
 * existing rotation and starts a new one. Hiding or detaching clears the rotation from the view
 * and drops the reference.
 */
package com.lorlabex.sdk.help_center;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.lorlabex.common.view.KGLoading;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

public class KGCommonLoadingImpl extends KGLoading {
    private Animation mAnimation;
    private LinearInterpolator mInterpolator;

    public KGCommonLoadingImpl() {
        super(KGTools.getActivity());
    }

    public KGCommonLoadingImpl(float scale) {
        super(KGTools.getActivity(), scale);
    }

    @Override
    public float calculateScale() {
        // Scale is taken against a 1136x640 reference size.
        return UIUtil.calculateScale(new int[]{1136, 640});
    }

    @Override
    protected void initView() {
        ImgLoader.load("android_asset://kg-common/sdk__loading.png")
                .asDrawable()
                .skipMemoryCache()
                .size(realSize(30f))
                .into(this);
        // The interpolator is built once and reused by every new rotation.
        mInterpolator = new LinearInterpolator();
    }

    private void initAnimationAndStart() {
        // Rotates 0 to 359 degrees around the view's center. It repeats indefinitely (repeat count
        // -1) with a period of 800 ms.
        mAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, .5f);
        mAnimation.setRepeatCount(-1);
        mAnimation.setInterpolator(mInterpolator);
        mAnimation.setFillAfter(false);
        mAnimation.setDuration(800L);

        this.startAnimation(mAnimation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is always measured as a fixed 25 dp square; the parent's measure specs are
        // ignored.
        int w = UIUtil.dp2px(getContext(), 25f);

        setMeasuredDimension(w, w);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            if (mAnimation != null) {
                // The previous animation is cancelled before it is replaced, so only one rotation
                // runs.
                mAnimation.cancel();
            }
            initAnimationAndStart();
        } else {
            if (mAnimation != null) {
                // clearAnimation detaches the rotation from the view; nulling the field records
                // that none is installed.
                clearAnimation();
                mAnimation = null;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAnimation != null) {
            mAnimation.cancel();
        }
        initAnimationAndStart();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimation != null) {
            clearAnimation();
            mAnimation = null;
        }
    }
}
