/*
 * Shows a modal error dialog: a dimmed full-screen layer holding a centered white rounded card
 * with a fixed title, the caller's message and a confirm button. showView switches to the UI
 * thread, builds the dialog against the current SDK activity and hands it to FunViewManager. The
 * button closes the dialog through the same group and page ids that the constructor sets. All
 * sizes are given in a 1332x750 design space and scaled by funSizeAdapter.
 */
package com.obterex.sdk.account.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.img_loader.ImgLoader;

public class FPDialog extends FunViewGroup<FPDialog> {
    private static final String PAGE_ID = "fp-dialog";

    /**
     * Obtained for the same 1332x750 base passed to setAxureSize, so the realSize values here line
     * up with the group's own scaling.
     */
    FunSizeAdapter funSizeAdapter;
    public FPDialog(Context context, String content) {
        super(context);
        super.setAxureSize(1332,750);
        // These ids must match the closeView call in the button listener, or the button cannot
        // find this dialog to close it.
        setGroupAndViewId("fp-user-center", PAGE_ID);
        funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
        setCancelable(true);
        // Runs last because building the views needs funSizeAdapter, which is assigned just above.
        initView(content);
    }

    public static void showView(String content) {
        // View creation is posted to the UI thread, so this method can be called from any thread
        // and returns before the dialog appears.
        ThreadUtil.runOnUI(() -> {
            FPDialog view = new FPDialog(FunSdk.getActivity(), content);
            FunViewManager.showView(view);
        });
    }

    private void initView(String content) {
        // ARGB color with alpha 0x90 (about 56% opaque black) dims the screen behind the card.
        setBackgroundColor(Color.parseColor("#90000000"));

        // 组白色弹窗
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setPadding(funSizeAdapter.realSize(34),
                funSizeAdapter.realSize(30),
                funSizeAdapter.realSize(34),
                funSizeAdapter.realSize(30));
        // The card width is fixed at 580 design units, and its height follows the content.
        RelativeLayout.LayoutParams lpGroup = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(580),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpGroup.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(linearLayout, lpGroup);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(funSizeAdapter.realSize(30));
        drawable.setColor(Color.parseColor("#FFFFFFFF"));
        drawable.setStroke(funSizeAdapter.realSize(2), Color.BLACK);
        linearLayout.setBackground(drawable);

        // 组弹窗标题
        TextView titleTxt = new TextView(getContext());
        titleTxt.setText(FunResUtil.getString("fp_account_ui__dialog_title_error"));
        titleTxt.setGravity(Gravity.CENTER);
        titleTxt.setTextColor(Color.parseColor("#FF001111"));
        titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        linearLayout.addView(titleTxt, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 组弹窗内容
        TextView contentTxt = new TextView(getContext());
        contentTxt.setPadding(0, funSizeAdapter.realSize(50), 0, 0);
        contentTxt.setGravity(Gravity.CENTER);
        contentTxt.setText(content);
        contentTxt.setTextColor(Color.parseColor("#FF666666"));
        contentTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        linearLayout.addView(contentTxt);

        // 组弹窗按钮
        TextView nextBtn = new TextView(getContext());
        RelativeLayout.LayoutParams lpNextBtn = new RelativeLayout.LayoutParams(funSizeAdapter.realSize(231),
                funSizeAdapter.realSize(81));
        lpNextBtn.topMargin = funSizeAdapter.realSize(40);
        nextBtn.setGravity(Gravity.CENTER);
        nextBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The button art is loaded from the app's assets by ImgLoader and applied to the text view
        // as a drawable.
        ImgLoader.load("android_asset://fp_res/fp__button.png")
                .asDrawable()
                .into(nextBtn);
        nextBtn.setText(FunResUtil.getString("fp_account_ui__dialog_i_know"));
        nextBtn.setTextColor(Color.parseColor("#FFFFFFFF"));
        linearLayout.addView(nextBtn, lpNextBtn);
        nextBtn.setOnClickListener(v -> {
            FunViewManager.closeView("fp-user-center", PAGE_ID);
        });
    }
}
