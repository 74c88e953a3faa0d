/*
 * Builds ready-to-start view animations: a 400 ms fade, an endless spin, and slides that move a
 * view into or out of sight vertically or horizontally. Each call creates a new Animation, so
 * callers can run several on separate views at once. Vertical slides move by the absolute pixel
 * height from DensityUtils.getScreenHeight. Horizontal slides use fractions of the parent's width,
 * so they adapt to the container. The two right-side slides read FunLanguageUtils.isLTR() at call
 * time and mirror their direction for right-to-left layouts.
 */
package com.obterex.sdk.account.utils;

import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.milavia.sdk.base.utils.FunLanguageUtils;

public class AnimationUtils {
    /**
     * Fades between the given alpha values, where 0 is transparent and 1 is opaque; for example,
     * 0f to 1f fades a view in over 400 ms.
     */
    public static Animation setAlphaAnimation(float from, float to) { // 透明动画
        Animation alphaAnimation = new AlphaAnimation(from, to);
        alphaAnimation.setDuration(400);
        return alphaAnimation;
    }

    public static Animation setRotateAnimation() { //旋转动画
        // Pivot type 1 is Animation.RELATIVE_TO_SELF, so 0.5f on both axes spins the view about
        // its own center.
        Animation alphaAnimation = new RotateAnimation(0, 360, 1, 0.5f , 1,0.5f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        // A linear speed and infinite repeats give a steady spinner that turns once per second
        // until the caller cancels or clears it.
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        return alphaAnimation;
    }

    public static Animation inFromTopAnimation(Context activity) { // 由上而下
        // Starts one screen height above the view's laid-out position and ends at its normal
        // place; on a 1920 px tall screen it starts at -1920 px.
        Animation inFromTop = new TranslateAnimation(0, 0, -DensityUtils.getScreenHeight(activity), 0);
        // Fill-after keeps the final offset once the animation ends, so the out variants leave the
        // view drawn off screen.
        inFromTop.setFillAfter(true);
        inFromTop.setDuration(500);
        inFromTop.setRepeatMode(Animation.INFINITE);
        return inFromTop;
    }

    public static Animation outToTopAnimation(Context activity) { //由下而上
        Animation outToTop = new TranslateAnimation(0, 0, 0, -DensityUtils.getScreenHeight(activity));
        outToTop.setFillAfter(true);
        outToTop.setDuration(500);
        outToTop.setRepeatMode(Animation.INFINITE);
        return outToTop;
    }

    public static Animation inFromBottomAnimation(Context activity) { // 由下而上
        Animation inFromBottom = new TranslateAnimation(0, 0, DensityUtils.getScreenHeight(activity), 0);
        inFromBottom.setFillAfter(true);
        inFromBottom.setDuration(500);
        inFromBottom.setRepeatMode(Animation.RESTART);
        return inFromBottom;
    }

    public static Animation outToBottomAnimation(Context activity) { //由上而下
        Animation outToBottom = new TranslateAnimation(0, 0, 0, DensityUtils.getScreenHeight(activity));
        outToBottom.setFillAfter(true);
        outToBottom.setDuration(500);
        outToBottom.setRepeatMode(0);
        return outToBottom;
    }

    public static Animation inFromLeftAnimation() { //由左向右进入
        // RELATIVE_TO_PARENT values are fractions of the parent's size, so -1.0f starts the view
        // one full parent width to the left.
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.0f , Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(500);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    public static Animation outToLeftAnimation() {// 向左退出
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT, 0.0f , Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(1000);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    public static Animation inFromRightAnimation() {// 由右向左出现（RTL 时由左向右）
        // Under LTR the view enters from one parent width to the right; otherwise it enters from
        // the left, which matches where the layout's end side is.
        if (FunLanguageUtils.isLTR()) {
            Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            inFromRight.setDuration(500);
            inFromRight.setInterpolator(new AccelerateDecelerateInterpolator());
            return inFromRight;
        } else {
            Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            inFromRight.setDuration(500);
            inFromRight.setInterpolator(new AccelerateDecelerateInterpolator());
            return inFromRight;
        }
    }

    public static Animation outToRightAnimation() {// 向右退出（RTL 时向左）
        if (FunLanguageUtils.isLTR()) {
            Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f , Animation.RELATIVE_TO_PARENT, 0.0f);
            // This exit takes 300 ms, shorter than the 500 ms entry slides.
            outtoRight.setDuration(300);
            outtoRight.setInterpolator(new AccelerateInterpolator());
            return outtoRight;
        } else {
            Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f , Animation.RELATIVE_TO_PARENT, 0.0f);
            outtoRight.setDuration(300);
            outtoRight.setInterpolator(new AccelerateInterpolator());
            return outtoRight;
        }
    }
}
