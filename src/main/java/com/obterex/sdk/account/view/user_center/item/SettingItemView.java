/*
 * Builds one horizontal settings row in code: an icon, a bold title, a flexible spacer and a
 * trailing arrow, on a card background. Every size goes through the FunSizeAdapter created first
 * in the constructor, so it must exist before initView runs. setData then fills the row from a
 * SettingData, which SettingAdapter does on every bind.
 */
package com.obterex.sdk.account.view.user_center.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.img_loader.ImgLoader;

public class SettingItemView extends LinearLayout {

    private final FunSizeAdapter funSizeAdapter;
    private ImageView ivIcon;
    private TextView tvTitle;
    private ImageView ivArrow;

    public SettingItemView(Context context) {
        super(context);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // All later sizes are design values passed through this adapter by realSize and realSizeF,
        // so the field must be set before the layout params below and before initView.
        funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
        // The row's height and its margins on all four sides are scaled values, so every row in
        // the list gets the same size.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, realSize(121));
        lp.setMargins(realSize(24), realSize(12), realSize(24), realSize(12));
        setLayoutParams(lp);
        initView();
    }

    private void initView() {
        Context context = getContext();

        ivIcon = new ImageView(context);
        LayoutParams lpIcon = new LayoutParams(realSize(32), realSize(32));
        lpIcon.setMarginStart(realSize(32));
        addView(ivIcon, lpIcon);

        tvTitle = new TextView(context);
        // The size is given in pixels from realSizeF, so the text scales with the same adapter as
        // the layout, not with the user's font setting.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(24));
        tvTitle.setTextColor(Color.parseColor("#111111"));
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        LayoutParams lpTitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTitle.setMarginStart(realSize(11));
        addView(tvTitle, lpTitle);

        // Spacer that pushes the arrow to the end
        View view = new View(context);
        LayoutParams lpView = new LayoutParams(0, 1);
        lpView.weight = 1;
        addView(view, lpView);

        ivArrow = new ImageView(context);
        LayoutParams lpArrow = new LayoutParams(realSize(11), realSize(17));
        lpArrow.setMarginStart(realSize(10));
        lpArrow.setMarginEnd(realSize(41));
        addView(ivArrow, lpArrow);

        setBackgroundResource(FunResUtil.getDrawable("fp_user_center__card"));
    }

    /**
     * The arrow is made INVISIBLE rather than GONE when showRight is false, so it keeps its
     * margins and the title and spacer stay put. SettingAdapter always passes true.
     */
    public void setData(SettingData settingData, boolean showRight) {
        tvTitle.setText(settingData.title);
        ImgLoader.load(settingData.icon).asDrawable().into(ivIcon);
        ivArrow.setVisibility(showRight ? View.VISIBLE : View.INVISIBLE);
    }


    private int realSize(int size) {
        return funSizeAdapter.realSize(size);
    }

    private float realSizeF(int size) {
        return funSizeAdapter.realSizeF(size);
    }
}
