/*
 * A fixed-size square view that shows the loading drawable as its background and spins it
 * endlessly while it is visible and attached. A new RotateAnimation is built each time the view
 * becomes visible or is attached, after cancelling any earlier one. mAnimation is reset to null
 * when the view is hidden or detached, so null means nothing is spinning.
 */
package com.lorlabex.tools.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.lorlabex.tools.R;
import com.lorlabex.tools.UIUtil;

@Deprecated
public class KGLoading2 extends View {

    private LinearInterpolator mInterpolator;
    private Animation mAnimation;

    public KGLoading2(Context context) {
        super(context);
        init();
    }

    public KGLoading2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KGLoading2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.setBackgroundResource(R.drawable.kg_tools__loading);
        this.mInterpolator = new LinearInterpolator();
    }

    private void initAnimationAndStart() {
        // Rotates from 0 to 359 degrees around the view's centre (type 1 is RELATIVE_TO_SELF at
        // 0.5). It repeats forever (-1) at 800 ms per turn with a linear pace.
        this.mAnimation = new RotateAnimation(0.0F, 359.0F, 1, 0.5F, 1, 0.5F);
        this.mAnimation.setRepeatCount(-1);
        this.mAnimation.setInterpolator(this.mInterpolator);
        this.mAnimation.setFillAfter(false);
        this.mAnimation.setDuration(800L);
        this.startAnimation(this.mAnimation);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports a 25 dp square.
        int size = UIUtil.dp2px(this.getContext(), 25.0F);
        this.setMeasuredDimension(size, size);
    }

    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // 0 is View.VISIBLE. Cancelling first keeps two animations from overlapping, and any other
        // visibility stops the spin.
        if (visibility == 0) {
            if (this.mAnimation != null) {
                this.mAnimation.cancel();
            }

            this.initAnimationAndStart();
        } else if (this.mAnimation != null) {
            this.clearAnimation();
            this.mAnimation = null;
        }

    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.mAnimation != null) {
            this.mAnimation.cancel();
        }
        this.initAnimationAndStart();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.mAnimation != null) {
            this.clearAnimation();
            this.mAnimation = null;
        }
    }
}
