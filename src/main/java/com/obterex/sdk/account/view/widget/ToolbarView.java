/*
 * Builds a fixed-height toolbar with a centred bold title, a close icon at the end and an optional
 * back icon at the start. The icons forward clicks to listeners set later through the two setters.
 * Closing also hides the soft keyboard.
 */
package com.obterex.sdk.account.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunTvUtil;
import com.obterex.sdk.img_loader.ImgLoader;

public class ToolbarView extends RelativeLayout {

    /**
     * Both listeners may stay null, and then a click only does the built-in work.
     */
    private View.OnClickListener closedListener;
    private OnClickListener backListener;

    public ToolbarView(Context context, String titleName, FunSizeAdapter funSizeAdapter, boolean showBack) {
        super(context);
        init(context, titleName, funSizeAdapter, showBack);
    }

    public void init(Context context, String titleName, FunSizeAdapter funSizeAdapter,
                     boolean showBack) {

        // The root params are set here, so a parent that adds this view without params keeps the
        // scaled 90-unit height.
        ViewGroup.LayoutParams lpRoot =
                new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
                        , funSizeAdapter.realSize(90f));
        setLayoutParams(lpRoot);

        TextView tvName = new TextView(context);
        tvName.setTextColor(Color.parseColor("#FF001111"));
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, funSizeAdapter.realSizeF(30f));
        tvName.setGravity(Gravity.CENTER);
        tvName.setTypeface(Typeface.DEFAULT_BOLD);
        LayoutParams lpName =
                new LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
        lpName.addRule(CENTER_IN_PARENT);
        // The 90-unit margins on each side match the close icon's 90-unit box, so the title stays
        // centred and clear of both icons.
        lpName.setMargins(funSizeAdapter.realSize(90f), 0, funSizeAdapter.realSize(90f), 0);
        addView(tvName, lpName);
        FunTvUtil.autoFitMoreLine(tvName, titleName, lpName.width, lpName.height);

        ImageView imgClose = new ImageView(context);
        ImgLoader.load("android_asset://fp_res/fp__toolbar_close.png").into(imgClose);
        LayoutParams lpImgClose =
                new LayoutParams(funSizeAdapter.realSize(90f), funSizeAdapter.realSize(90f));
        // The padding of 30 on each side of the 90-unit box leaves a 30 by 30 area for the close
        // image, and the whole box stays tappable.
        imgClose.setPadding(funSizeAdapter.realSize(30f), funSizeAdapter.realSize(30f), funSizeAdapter.realSize(30f), funSizeAdapter.realSize(30f));
        lpImgClose.addRule(CENTER_VERTICAL);
        lpImgClose.addRule(ALIGN_PARENT_END);
        imgClose.setOnClickListener(view -> {
            if (closedListener != null) {
                closedListener.onClick(view);
            }

            // The keyboard is hidden after the listener runs, using the close icon's window token.
            hideKeyBoard(imgClose);
        });
        addView(imgClose, lpImgClose);

        // Without showBack, no back icon exists, so a listener passed to setOnBackListener is
        // stored but never called.
        if (showBack) {
            ImageView imgBack = new ImageView(context);
            // autoMirrored flips the arrow for right-to-left layouts, and the start-based margin
            // below follows the same direction.
            ImgLoader.load("android_asset://fp_res/fp__back.png").autoMirrored().into(imgBack);
            LayoutParams lpImgBack =
                    new LayoutParams(funSizeAdapter.realSize(20f), funSizeAdapter.realSize(33f));
            lpImgBack.addRule(CENTER_VERTICAL);
            lpImgBack.addRule(ALIGN_START);
            lpImgBack.setMarginStart(funSizeAdapter.realSize(33f));
            imgBack.setOnClickListener(view -> {
                if (backListener != null) {
                    backListener.onClick(view);
                }
            });
            addView(imgBack, lpImgBack);
        }
    }

    private void hideKeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, and then there is no keyboard to hide.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void setOnBackListener(OnClickListener onBackListener) {
        this.backListener = onBackListener;
    }

    public void setOnClosedListener(OnClickListener onCloseListener) {
        this.closedListener = onCloseListener;
    }
}
