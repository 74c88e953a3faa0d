/*
 * Builds one horizontal account card entirely in code: an icon, a bold title, a stretching gap, a
 * grey subtitle and a trailing arrow. Every size and margin goes through realSize or realSizeF.
 * setData is the only way content gets in; it fills the texts and icon and shows or hides the
 * arrow.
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

public class AccountItemView extends LinearLayout {
    private final FunSizeAdapter funSizeAdapter;
    private ImageView ivIcon;
    private ImageView ivArrow;
    private TextView tvTitle;
    private TextView tvSubtitle;

    public AccountItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Every design value below goes through this adapter, obtained from 1332 and 750, before
        // it becomes a pixel size or margin.
        funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, realSize(121));
        layoutParams.setMargins(
                realSize(24), realSize(12), realSize(24), realSize(12));
        setLayoutParams(layoutParams);
        initView();
    }

    private void initView() {
        Context context = getContext();
        ivIcon = new ImageView(context);
        LayoutParams lpIcon = new LayoutParams(realSize(35), realSize(36));
        lpIcon.setMarginStart(realSize(40));
        addView(ivIcon, lpIcon);

        tvTitle = new TextView(context);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(24));
        tvTitle.setTextColor(Color.parseColor("#333333"));
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);

        LayoutParams lpTitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTitle.setMarginStart(realSize(16));
        addView(tvTitle, lpTitle);

        View view = new View(context);
        // Zero width with weight 1 makes this empty view take all leftover width. That pushes the
        // subtitle and arrow to the far end whatever the title length.
        LayoutParams lpView = new LayoutParams(0, 1);
        lpView.weight = 1;
        addView(view, lpView);

        tvSubtitle = new TextView(context);
        tvSubtitle.setTextColor(Color.parseColor("#999999"));
        tvSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(24));
        LayoutParams lpSubtitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(tvSubtitle, lpSubtitle);

        ivArrow = new ImageView(context);
        LayoutParams lpArrow = new LayoutParams(realSize(11), realSize(17));
        lpArrow.setMarginStart(realSize(10));
        lpArrow.setMarginEnd(realSize(41));
        addView(ivArrow, lpArrow);

        // The arrow image comes from the app's assets and stays fixed for the card's lifetime;
        // only its visibility changes later.
        ImgLoader.load("android_asset://fp_res/fp__arrow.png").asDrawable().autoMirrored().into(ivArrow);
        setBackgroundResource(FunResUtil.getDrawable("fp_user_center__card"));
    }

    public void setData(AccountData accountData, boolean isCanOpen) {
        tvTitle.setText(accountData.title);
        ImgLoader.load(accountData.icon).asDrawable().into(ivIcon);
        tvSubtitle.setText(accountData.subtitle);
        // INVISIBLE rather than GONE keeps the arrow's space and margins, so the subtitle stays in
        // the same place whether or not the row can open.
        ivArrow.setVisibility(isCanOpen ? VISIBLE : INVISIBLE);
    }

    private int realSize(int size) {
        return this.funSizeAdapter.realSize(size);
    }

    private float realSizeF(int size) {
        return this.funSizeAdapter.realSizeF(size);
    }
}
