/*
 * Gives the community web view a background image, a close button at the top right, no extra URL
 * routes and a failure dialog, with sizes scaled from a 1280x720 design.
 */
package com.lorlabex.sdk_community;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

public final class KGH5ViewImpl extends KGH5View {

    /**
     * Set during the super constructor through initCloseView; it has no initializer, so the
     * assignment survives after super() returns.
     */
    private ImageView iv_close;

    public KGH5ViewImpl(Activity context, String url) {
        super(context, url);
    }

    @Override
    public float calculateScale() {
        // Scale relative to a 1280x720 design size; the result becomes SCALE and drives realSize.
        return (float) UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    public float realSizeF(float i) {
        // Same as realSize but without truncation, e.g. SCALE 1.5 gives 15.0 for 10.
        return (float) (i * SCALE);

    }

    @Override
    protected void setParentContainerBackground() {
        // Added before the loader and the transparent web view, so it stays underneath both.
        ImageView iv_bg = new ImageView(getContext());
        iv_bg.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams lp_bg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(iv_bg, lp_bg);
        ImgLoader.load("android_asset://kg-community/sdk__web_bg.jpg").asDrawable().skipMemoryCache().into(iv_bg);
    }

    @Override
    protected boolean overrideUrlLoading(WebView view, Uri uri, String url, String path) {
        // Returning false lets the WebView load every URL the base router doesn't handle.
        return false;
    }

    @Override
    protected void initCloseView(Context context, int statusBarH) {
        iv_close = new ImageView(context);
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);

        // An 80-by-80 design square with 10 of padding, e.g. SCALE 0.5 gives 40 px and 5 px; the
        // right margin adds statusBarH so the button clears a side cutout.
        int size = realSize(80);
        int padding = realSize(10);
        iv_close.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams lp_close = new RelativeLayout.LayoutParams(size, size);
        lp_close.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp_close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp_close.setMargins(0, 0, realSize(10) + statusBarH, 0);
        addView(iv_close, lp_close);
        ImgLoader.load("android_asset://kg-common-view/sdk__pop_close.png")
                .skipMemoryCache().size(size).asBitmap().into(iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
    }

    @Override
    protected void hideCloseView() {
        // Reached only once, because the base class nulls its loader on the first call.
        removeView(iv_close);
    }

    @Override
    protected void loadFailedHintView() {
        // Opens a separate hint window in the same group after the caller has closed this one;
        // both the confirm and close buttons just dismiss it.
        KGHintView.create()
                .setWindowGroupId(KGCommunity.GROUP_VIEW_ID)
                .setWindowId(KGHintView.class.getName())
                .setTitleText(UIUtil.getString(getContext(), "kg_community__note"))
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(UIUtil.getString(getContext(), "kg_community__confirm"))
                .setMessage(UIUtil.getString(getContext(), "kg_community__load_failed"))
                .setMessageGravity(Gravity.CENTER)
                .setFirstBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView window, View view) {
                        window.closeCurrentWindow();
                    }
                })
                .setCloseBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView window, View view) {
                        window.closeCurrentWindow();
                    }
                })
                .show();
    }
}
