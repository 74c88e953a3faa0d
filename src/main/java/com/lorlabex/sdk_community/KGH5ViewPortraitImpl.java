/*
 * Shows a web page in a portrait screen, with sizes scaled from a 1280 by 720 design. While
 * attached it reports orientation value 2 through callbackSetOrientation, and on detach it reports
 * 1. It adds a square close button at the top right, pushed down by the notch height. The page can
 * later switch that button's icon or hide it through changeCloseMode. When loading fails it shows
 * a one-button hint window.
 */
package com.lorlabex.sdk_community;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

public final class KGH5ViewPortraitImpl extends KGH5View {

    /**
     * Created in initCloseView; changeCloseMode uses it, so it must only run after the close view
     * exists.
     */
    private ImageView   iv_close;
    /**
     * Last mode that changeCloseMode acted on, so a repeated mode is skipped; it starts as null.
     */
    private String      lastMode;

    public KGH5ViewPortraitImpl(@NonNull Activity activity, @NonNull String openUrl) {
        super(activity, openUrl);
    }

    @Override
    public float calculateScale() {
        // The scale comes from UIUtil with the 1280 by 720 design size as reference.
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    public float realSizeF(float sizeFloat) {
        // Pure multiply, with no rounding; for example, with SCALE 1.5 a size of 20 gives 30.0.
        return SCALE * sizeFloat;
    }

    @Override
    protected void setParentContainerBackground() {
        this.setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        // Paired with the value 1 sent in onDetached, so the reported orientation is reset when
        // the view goes away.
        callbackSetOrientation(2);
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        callbackSetOrientation(1);
    }

    @Override
    protected void initCloseView(@NonNull Context context, int notchHeight) {
        iv_close = new ImageView(context);
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        // Width and height are both 35 design units, so the icon area is square.
        int h = realSize(35);
        int w = h;
        RelativeLayout.LayoutParams lp_close = new RelativeLayout.LayoutParams(w, h);
        lp_close.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp_close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // The notch height is already in pixels, so only the 27 design units are scaled; if
        // realSize(27) gives 40 and the notch is 80, the top margin is 120.
        int topMargin = notchHeight + realSize(35 - 8);
        lp_close.setMargins(0, topMargin, realSize(21), 0);

        addView(iv_close, lp_close);
        // The button starts with the dark icon, loaded at the button's pixel size and without
        // memory cache.
        ImgLoader.load("android_asset://kg-community/" + "sdk__web_portrait_dark_close.png")
                .skipMemoryCache()
                .size(w)
                .asBitmap()
                .into(iv_close);

        iv_close.setOnClickListener(v -> closeCurrentWindow());
    }

    /**
     * Left empty, so the button stays visible here; it is hidden only by the "hide" mode of
     * changeCloseMode.
     */
    @Override
    protected void hideCloseView() {
        // Do nothing...
    }

    @Override
    protected void loadFailedHintView() {
        // The hint uses the community window group, so closing that group also closes this hint;
        // both buttons just close the hint.
        KGHintView.create()
                  .setWindowGroupId(KGCommunity.GROUP_VIEW_ID)
                  .setWindowId(KGHintView.class.getName())

                  .setTitleText(UIUtil.getString(getContext(), "kg_community__note"))
                  .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                  .setFirstBtnText(UIUtil.getString(getContext(), "kg_community__confirm"))
                  .setMessage(UIUtil.getString(getContext(), "kg_community__load_failed"))
                  .setMessageGravity(Gravity.CENTER)

                  .setFirstBtnClickListener((window, view) -> window.closeCurrentWindow())
                  .setCloseBtnClickListener((window, view) -> window.closeCurrentWindow())
                  .show();
    }

    @Override
    protected boolean overrideUrlLoading(WebView view, Uri uri, String formatUrl, String originUrl) {
        // Returning false for every URL means this view intercepts no navigation.
        return false;
    }

    @Override
    protected void changeCloseMode(String mode) {
        // Empty or unchanged modes are ignored, so sending "dark" twice reloads nothing; an
        // unknown mode matches no case but is still stored as lastMode.
        if (!TextUtils.isEmpty(mode) && !mode.equals(lastMode)) {
            switch (mode) {
                case "light":
                    iv_close.setVisibility(View.VISIBLE);
                    ImgLoader.load("android_asset://kg-community/" + "sdk__web_portrait_light_close.png")
                            .into(iv_close);
                    break;
                case "dark":
                    iv_close.setVisibility(View.VISIBLE);
                    ImgLoader.load("android_asset://kg-community/" + "sdk__web_portrait_dark_close.png")
                            .into(iv_close);
                    break;
                // "show" only restores visibility and keeps whichever icon was last loaded.
                case "show":
                    iv_close.setVisibility(View.VISIBLE);
                    break;
                case "hide":
                    iv_close.setVisibility(View.GONE);
                    break;
            }

            lastMode = mode;
        }
    }

}
