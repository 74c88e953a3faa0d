/*
 * Builds a vertical, centred empty-state view with an image and a message. The static showEmpty
 * helpers only create the view and set its layout params. The caller must add it to a parent.
 */
package com.obterex.sdk.account.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.img_loader.ImgLoader;

public class EmptyView extends LinearLayout implements View.OnClickListener {

    private final FunSizeAdapter sizeAdapter;

    public EmptyView(Context context, FunSizeAdapter sizeAdapter) {
        super(context);
        this.sizeAdapter = sizeAdapter;
        initView();
    }

    /**
     * Called from the constructor, so an override in a subclass runs before that subclass's own
     * fields are initialised.
     */
    protected void initView() {
        Context context = getContext();

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView ivErr = new ImageView(context);
        LayoutParams lpErr =
                new LayoutParams(sizeAdapter.realSize(384f), sizeAdapter.realSize(300f));
        addView(ivErr, lpErr);
        ImgLoader.load("android_asset://fp_res/fp__network_empty.png").asDrawable().into(ivErr);
        TextView tvMsg = new TextView(context);
        tvMsg.setText(FunResUtil.getString("fp_account_ui__network_empty"));
        // The text size is raw pixels, not scaled through sizeAdapter, unlike the image and the
        // margin.
        tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
        tvMsg.setTextColor(Color.parseColor("#FF999999"));
        LayoutParams lpMsg = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lpMsg.setMargins(0, sizeAdapter.realSize(43f), 0, 0);
        addView(tvMsg, lpMsg);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The default box is 384 by 370 design units. The image takes 300 and the margin 43, which
     * leaves 27 for the message line.
     */
    public static EmptyView showEmpty(Context context, FunSizeAdapter sizeAdapter) {
        return showEmpty(
                context,
                sizeAdapter,
                new MarginLayoutParams(
                        sizeAdapter.realSize(384f),
                        sizeAdapter.realSize(370f)
                ));
    }

    public static EmptyView showEmpty(Context context, FunSizeAdapter sizeAdapter,
                                      ViewGroup.LayoutParams lp) {
        EmptyView err = new EmptyView(context, sizeAdapter);
        err.setLayoutParams(lp);
        return err;
    }
}
