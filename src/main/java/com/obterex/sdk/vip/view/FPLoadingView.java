/*
 * Full-screen loading overlay with a spinning image in its center, registered in the fp_vip_popup
 * group under its own page id. showView and dismissView are static and post their work to the UI
 * thread, so WebView callbacks can call them. Dismissing closes by group and id, so no reference
 * to the shown instance is needed, and closing the whole group also removes it.
 */
package com.obterex.sdk.vip.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.img_loader.ImgLoader;
import com.obterex.sdk.account.utils.AnimationUtils;

public class FPLoadingView extends FunViewGroup<FPLoadingView> {
    /**
     * Used both to register the view and to close it in dismissView, so both places stay in step
     * through this one constant.
     */
    private static final String PAGE_ID = "fp_fp_vip_popup_loading";

    public FPLoadingView(Context context) {
        super(context);
        // Set before initView, which sizes the spinner with getSizeAdapter.
        setAxureSize(1332, 750);
        setGroupAndViewId("fp_vip_popup", PAGE_ID);
        setCancelable(false);
        initView();
    }

    /**
     * Each call builds a new overlay and fades it in from alpha 0 to 1.
     */
    public static void showView() {
        ThreadUtil.runOnUI(() -> {
            FPLoadingView view = new FPLoadingView(FunSdk.getActivity());
            FunViewManager.showView(view);
            view.startAnimation(AnimationUtils.setAlphaAnimation(0f, 1f));
        });
    }

    public static void dismissView() {
        ThreadUtil.runOnUI(() -> FunViewManager.closeView("fp_vip_popup", PAGE_ID));
    }

    private void initView() {
        setClickable(false);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lpLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(lpLayout);
        layout.setGravity(Gravity.CENTER);
        addView(layout);

        ImageView loadingView = new ImageView(getContext());
        ImgLoader.load("android_asset://fp_vip_popup/fp__cms_loading.png").asDrawable().into(loadingView);
        // The rotation starts on the image itself; the view that holds it fades in separately in
        // showView.
        loadingView.startAnimation(AnimationUtils.setRotateAnimation());
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(getSizeAdapter().realSize(50), getSizeAdapter().realSize(50));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(loadingView, layoutParams);
    }
}
