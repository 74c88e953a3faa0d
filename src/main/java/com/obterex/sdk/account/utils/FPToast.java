/*
 * Shows short messages as custom toast views built on FunToastView. Each public method posts to
 * the UI thread, creates a fresh toast for the current SDK activity, fills it through makeToast or
 * makeTopToast, and shows it. Both builders return the toast itself, so show can be chained. The
 * centered variant is a white rounded box with a success or failure icon beside the text. The top
 * variant is a plain dark text strip held for five seconds. All sizes pass through the inherited
 * mSizeAdapter.
 */
package com.obterex.sdk.account.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.toast.FunToastView;
import com.obterex.sdk.img_loader.ImgLoader;

public final class FPToast extends FunToastView {

    /**
     * Same as show(msg, true): the message is shown with the success icon.
     */
    public static void show(String msg) {
        ThreadUtil.runOnUI(() -> {
            FPToast funToast = new FPToast(FunSdk.getActivity());
            funToast.makeToast(msg, true).show();
        });
    }

    public static void show(String msg, boolean isSuccess) {
        ThreadUtil.runOnUI(() -> {
            FPToast funToast = new FPToast(FunSdk.getActivity());
            funToast.makeToast(msg, isSuccess).show();
        });
    }

    public static void showTop(CharSequence msg) {
        ThreadUtil.runOnUI(() -> {
            FPToast funToast = new FPToast(FunSdk.getActivity());
            // Uses an explicit 5000 ms duration, unlike the other variants, which use show's
            // default.
            funToast.makeTopToast(msg).show(5000L);
        });
    }

    /**
     * The toast fills its parent and centers its content, which places the makeToast box in the
     * middle of the screen.
     */
    private FPToast(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private FunToastView makeToast(String msg, boolean isSuccess) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setGravity(Gravity.CENTER);
        addView(linearLayout);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(mSizeAdapter.realSize(30));
        drawable.setColor(Color.parseColor("#FFFFFFFF"));
        drawable.setStroke(mSizeAdapter.realSize(2), Color.BLACK);
        linearLayout.setBackground(drawable);
        linearLayout.setPadding(mSizeAdapter.realSize(190),
                mSizeAdapter.realSize(36),
                mSizeAdapter.realSize(190),
                mSizeAdapter.realSize(36));

        ImageView icon = new ImageView(getContext());
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(mSizeAdapter.realSize(47),
                mSizeAdapter.realSize(47));
        lpIcon.setMarginEnd(mSizeAdapter.realSize(17));

        // Picks the icon asset by outcome. The icon sits before the text with a 17-unit end
        // margin, which moves to the other side in RTL.
        if (isSuccess) {
            ImgLoader.load("android_asset://fp_res/fp__toast_icon.png")
                    .into(icon);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__toast_closed.png")
                    .into(icon);
        }
        linearLayout.addView(icon, lpIcon);

        TextView tvToast = createTextView();
        // Overrides the white default from createTextView, because this text sits on a white
        // background.
        tvToast.setTextColor(Color.parseColor("#FF001111"));
        linearLayout.addView(tvToast, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvToast.setText(msg);
        // Replaces createTextView's pixel-scaled size with a fixed 15 dp.
        tvToast.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        return this;
    }

    private FunToastView makeTopToast(CharSequence msg) {
        TextView tvToast = createTextView();
        // Alpha 178 of 255 gives roughly 70% opaque black behind the white text.
        tvToast.setBackgroundColor(Color.argb(178, 0, 0, 0));

        int paddingHor = mSizeAdapter.realSize(20);
        int paddingVer = mSizeAdapter.realSize(120);

        tvToast.setPadding(paddingHor, paddingVer, paddingHor, paddingVer);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top gravity overrides the toast's vertical centering, so the strip sits at the top.
        params.gravity = Gravity.TOP;

        addView(tvToast, params);
        tvToast.setText(msg);
        tvToast.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSizeAdapter.realSizeF(30));
        return this;
    }

    private TextView createTextView() {
        TextView tvToast = new TextView(getContext());
        // Caps text wrapping at three quarters of the screen width; for example, 810 px when
        // scWidth returns 1080.
        tvToast.setMaxWidth(3 * mSizeAdapter.scWidth() / 4);
        tvToast.setIncludeFontPadding(false);
        tvToast.setTextColor(Color.WHITE);
        tvToast.setGravity(Gravity.CENTER);
        tvToast.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSizeAdapter.realSizeF(30));
        return tvToast;
    }
}
