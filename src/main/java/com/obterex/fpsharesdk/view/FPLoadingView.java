/*
 * Shows a full-screen overlay with a spinning image and a "loading.." label over a tinted
 * background, and registers it with FunViewManager under a fixed group and view id. showView
 * builds and shows it on the UI thread with a fade-in. showViewAutoClose does the same and
 * schedules dismissView on a main-looper handler after the given delay. dismissView cancels any
 * pending auto-close and closes the overlay by its ids, not by instance, so it can be called from
 * anywhere.
 */
package com.obterex.fpsharesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.account.utils.AnimationUtils;
import com.obterex.sdk.img_loader.ImgLoader;

public class FPLoadingView extends FunViewGroup<FPLoadingView> {

    /**
     * Group and view id together identify this overlay to FunViewManager; dismissView closes
     * whatever is registered under this pair.
     */
    private final static String PAGE_GROUP = "fp_share";
    private final static String PAGE_ID = "fp_share_loading";


    /**
     * Bound to the main looper so the delayed auto-close always runs on the UI thread, whichever
     * thread called showViewAutoClose.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One shared runnable, so the handler can find and cancel a pending auto-close by reference.
     */
    private static Runnable autoCloseRunnable = new Runnable() {
        @Override
        public void run() {

            dismissView();
        }
    };

    public FPLoadingView(Context context) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The empty click listener makes the overlay consume taps, so views beneath it cannot be
        // touched while it is up.
        setOnClickListener(view -> {
            // 点击阻挡
        });
        super.setAxureSize(1332, 750);
        setGroupAndViewId(PAGE_GROUP, PAGE_ID);

        // 不允许手动关闭
        setCancelable(false);
        initView();
    }

    public static void showView() {
        ThreadUtil.runOnUI(() -> {
            FPLoadingView popupView = new FPLoadingView(FunSdk.getActivity());
            FunViewManager.showView(popupView);
            popupView.startAnimation(AnimationUtils.setAlphaAnimation(0f, 1f));
        });
    }

    public static void showViewAutoClose(long mills) {
        showView();
        // Removing the pending close before posting keeps at most one timer, timed from the latest
        // call.
        mainHandler.removeCallbacks(autoCloseRunnable);
        mainHandler.postDelayed(autoCloseRunnable, mills);
    }

    public static void dismissView() {
        // Cancelling first means a manual dismiss is not followed later by a stray timed close.
        mainHandler.removeCallbacks(autoCloseRunnable);
        ThreadUtil.runOnUI(() -> {
            FunViewManager.closeView(PAGE_GROUP, PAGE_ID);
        });
    }

    private void initView() {
        // Partially transparent black, so the screen behind stays visible but dimmed.
        setBackgroundColor(Color.parseColor("#30000000"));

        LinearLayout parent = new LinearLayout(getContext());
        parent.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lpLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.setLayoutParams(lpLayout);
        parent.setGravity(Gravity.CENTER);
        addView(parent);

        ImageView iv_loading = new ImageView(getContext());
        ImgLoader.load("android_asset://fp-share/fp__share_loading.png").asDrawable().into(iv_loading);
        iv_loading.startAnimation(AnimationUtils.setRotateAnimation());
        // The 80-unit size goes through the size adapter so the spinner scales with the screen.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                getSizeAdapter().realSize(80f), getSizeAdapter().realSize(80f));

        TextView tv_load_desc = new TextView(getContext());
        tv_load_desc.setTextColor(Color.WHITE);
        tv_load_desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        tv_load_desc.setText("loading..");
        tv_load_desc.setGravity(Gravity.CENTER);
        // Top padding from the size adapter separates the label from the spinner image above it.
        tv_load_desc.setPadding(0, getSizeAdapter().realSize(20f), 0, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                getSizeAdapter().realSize(200f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(iv_loading, layoutParams);
        parent.addView(tv_load_desc, lp);
    }

}
