/*
 * Shows a non-cancelable loading overlay: a translucent layer with a white rounded box holding a
 * spinning grey indicator image. showView and dismissView both hop to the UI thread. dismissView
 * closes by the fp-user-center group id and this page id, so it needs no reference to the shown
 * instance. FPBindEmailView and FPBindPhoneView wrap their code requests with it.
 */
package com.obterex.sdk.account.presenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.account.utils.AnimationUtils;
import com.obterex.sdk.img_loader.ImgLoader;

public class FPLoadingView extends FunViewGroup<FPLoadingView> {
    private static final String PAGE_ID = "fp_usercenter_loading";

    public FPLoadingView(Context context) {
        super(context);
        super.setAxureSize(1332, 750);
        setGroupAndViewId("fp-user-center", PAGE_ID);
        // Layout direction follows FunLanguageUtils.isLTR, which mirrors the overlay for
        // right-to-left languages.
        if (FunLanguageUtils.isLTR()) {
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else {
            setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        // With setCancelable(false), the overlay is left for dismissView to close.
        setCancelable(false);
        initView();
    }

    public static void showView() {
        ThreadUtil.runOnUI(() -> {
            FPLoadingView view = new FPLoadingView(FunSdk.getActivity());
            FunViewManager.showView(view);
            // Each call creates a new overlay and fades it in from alpha 0 to 1.
            view.startAnimation(AnimationUtils.setAlphaAnimation(0f, 1f));
        });
    }

    public static void dismissView() {
        ThreadUtil.runOnUI(() -> FunViewManager.closeView("fp-user-center", PAGE_ID));
    }

    private void initView() {
        // #30000000 is black at alpha 0x30 (48 of 255, about 19 %), a lighter dim than the bind
        // dialogs' #90000000.
        setBackgroundColor(Color.parseColor("#30000000"));

        RelativeLayout layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams lpLayout = new RelativeLayout.LayoutParams(-2, -2);
        lpLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(lpLayout);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Corner radius, padding and indicator size are design values converted through
        // getSizeAdapter().realSize.
        drawable.setCornerRadius(getSizeAdapter().realSize(20f));
        drawable.setColor(Color.parseColor("#FFFFFFFF"));
        layout.setBackground(drawable);
        layout.setPadding(getSizeAdapter().realSize(50f), getSizeAdapter().realSize(50f), getSizeAdapter().realSize(50f), getSizeAdapter().realSize(50f));
        addView(layout);

        ImageView loadingView = new ImageView(getContext());
        ImgLoader.load("android_asset://fp_res/fp__loading_grey.png").asDrawable().into(loadingView);
        // The rotation animation from AnimationUtils keeps the indicator image spinning.
        loadingView.startAnimation(AnimationUtils.setRotateAnimation());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getSizeAdapter().realSize(80f), getSizeAdapter().realSize(80f));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(loadingView, layoutParams);
    }
}
