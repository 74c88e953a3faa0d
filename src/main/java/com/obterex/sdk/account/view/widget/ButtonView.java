/*
 * Builds a clickable button with a background image, a centred label and a hidden loading spinner
 * layered in one RelativeLayout. A touch listener shrinks it slightly while it is pressed. The
 * first click through setOnButtonClickListener swaps the label for the spinning image via start.
 * The caller ends this with stop, which restores the label. isLoading is the state shared by the
 * listener and stop.
 */
package com.obterex.sdk.account.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.utils.AnimationUtils;
import com.obterex.sdk.img_loader.ImgLoader;

public class ButtonView extends RelativeLayout {

    private final FunSizeAdapter sizeAdapter;
    private TextView textView;
    private ImageView progressBar;
    /**
     * Set to true only by the click listener, and cleared by stop. It keeps repeated clicks from
     * restarting the animation.
     */
    private boolean isLoading = false;

    public ButtonView(Context context, String title, FunSizeAdapter sizeAdapter) {
        super(context);
        this.sizeAdapter = sizeAdapter;
        initView(title);
    }

    /**
     * createText must run before setText on the label. createLoadView adds the spinner last, so it
     * is drawn above the label in the RelativeLayout.
     */
    private void initView(String title) {
        isLoading = false;
        ImgLoader.load("android_asset://fp_res/fp__button.png").asDrawable().into(this);
        addClickScale(this);
        createText();
        textView.setText(title);
        createLoadView();
    }

    public void setText(String title) {
        if (textView != null) {
            textView.setText(title);
        }
    }

    public void setTextColor(@ColorInt int color) {

        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    public void setTextSize(int unit, float size) {


        if (textView != null) {
            textView.setTextSize(unit, size);
        }
    }

    private void createText() {
        textView = new TextView(getContext());
        textView.setId(FunResUtil.generateViewId());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams lpTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        addView(textView, lpTextView);

    }

    private void createLoadView() {
        progressBar = new ImageView(getContext());
        ImgLoader.load("android_asset://fp_res/fp__loading.png").asDrawable().into(progressBar);
        RelativeLayout.LayoutParams lpProgressBar =
                new RelativeLayout.LayoutParams(sizeAdapter.realSize(50f), sizeAdapter.realSize(50f));
        lpProgressBar.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The spinner starts GONE and only start makes it visible.
        progressBar.setVisibility(View.GONE);
        addView(progressBar, lpProgressBar);
    }


    /**
     * While a load is running, every click still reaches the listener and only the spinner start
     * is skipped. Callers that must not act twice have to check this themselves. With a null
     * listener, a click does nothing and shows no spinner.
     */
    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        setOnClickListener((v) -> {
            if (onButtonClickListener != null) {
                if (!isLoading) {
                    isLoading = true;
                    start();
                }
                onButtonClickListener.onClick(v);
            }
        });
    }


    /**
     * isLoading is not set here. If start is called directly, stop returns early and leaves the
     * spinner running until a click has set the flag.
     */
    public void start() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            ImgLoader.load("android_asset://fp_res/fp__loading.png").asDrawable().into(progressBar);
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(AnimationUtils.setAlphaAnimation(0f, 1f));
            animationSet.addAnimation(AnimationUtils.setRotateAnimation());
            progressBar.startAnimation(animationSet);
        }


        if (textView != null) {
            // The label is hidden at once, then given a fade-out animation while the spinner fades
            // in and rotates.
            textView.setVisibility(View.GONE);
            textView.startAnimation(AnimationUtils.setAlphaAnimation(1f, 0f));
        }

    }

    /**
     * This does nothing unless a click has started loading, so calling it more than once is
     * harmless.
     */
    public void stop() {
        if (!isLoading) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            // The rotation is cleared before the fade-out starts, so the two animations do not run
            // together.
            progressBar.clearAnimation();
            progressBar.startAnimation(AnimationUtils.setAlphaAnimation(1f, 0f));
        }

        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.startAnimation(AnimationUtils.setAlphaAnimation(0f, 1f));
        }

        isLoading = false;
    }

    private void addClickScale(@Nullable View view) {
        if (view == null) {
            return;
        }

        // Returning false leaves the event unhandled, so the click listener still fires. The view
        // scales to 0.95 on press and back to 1 on release or cancel, over 150 ms each way.
        view.setOnTouchListener((v, ev) -> {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(150).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                    break;
            }

            return false;
        });
    }

    public interface OnButtonClickListener {
        void onClick(View view);
    }
}
