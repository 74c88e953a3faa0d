/*
 * Builds the concrete help-center web window on top of KGFAQView, supplying its background, close
 * controls, load-failure dialog, link handling and click handling. initCloseView creates both a
 * standalone close button and a toolbar (back, close, icon, title), then shows only the one that
 * matches isFaqV2. overrideUrlLoading either renames the toolbar title or opens a second stacked
 * view through KGHelpCenter. Clicks and back navigation go to KGHelpCenter, which tracks open
 * views in its shared currentWeb list. overrideUrlLoading and onClick read fields that
 * initCloseView sets, so initCloseView has to run first.
 */
package com.lorlabex.sdk.help_center;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.Request;
import com.lorlabex.tools.imgloader.transgorm.TransformBitmap;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;

public final class KGFAQViewImpl extends KGFAQView implements View.OnClickListener {

    /**
     * Standalone close button used when isFaqV2 is false; hideCloseView removes only this view.
     */
    private ImageView iv_close;

    /**
     * Toolbar row and its back and close buttons, shown only when isFaqV2 is true.
     */
    private RelativeLayout rlToolbar;
    private ImageView      ivBack;
    private ImageView      ivClose;

    /**
     * Title label that starts as "FAQ" and is renamed by "/page" links in overrideUrlLoading.
     */
    private TextView tvTitle;

    public KGFAQViewImpl(Activity activity, String openUrl, boolean needHead) {
        super(activity, openUrl, needHead);
    }

    @Override
    public float calculateScale() {
        // Passes the 1280 by 720 pair to UIUtil.calculateScale and returns its result unchanged.
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    protected void setParentContainerBackground(ImageView iv_bg) {
        // The loaded background skips the loader's memory cache, and the transform below turns it
        // into a fixed 842 by 485 bitmap whatever the source size.
        ImgLoader.load("android_asset://kg-help-center/sdk__window_bg.jpg")
                .skipMemoryCache()
                .transformBitmap(new TransformBitmap() {
                    @Override
                    public Bitmap transform(Request request, Bitmap loadBitmap) {
                        Bitmap result = null;
                        // A failed load arrives as null and yields null. Otherwise the source is
                        // recycled once the scaled copy exists, so the source must not be used
                        // after this transform.
                        if(loadBitmap != null) {
                            result = Bitmap.createScaledBitmap(loadBitmap, 842, 485, true);
                            loadBitmap.recycle();
                        }
                        return result;
                    }
                })
                .into(iv_bg);
    }

    /**
     * Both close variants are always built; only their visibility depends on isFaqV2. menuW is
     * added to the close button's right margin in raw pixels, without realSize.
     */
    @Override
    protected void initCloseView(Context context, int menuW, boolean isFaqV2) {
        // Standalone close button
        iv_close = new ImageView(context);
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        // 80 design units square with 10 units of padding on every side, which leaves a 60-unit
        // drawing area for the close icon.
        int iv_close_w_h = realSize(80);
        int iv_close_p = realSize(10);
        iv_close.setPadding(iv_close_p, iv_close_p, iv_close_p, iv_close_p);
        RelativeLayout.LayoutParams lp_iv_close = new RelativeLayout.LayoutParams(iv_close_w_h, iv_close_w_h);
        lp_iv_close.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp_iv_close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The right margin is realSize(10) plus menuW. With menuW of 0, the button sits 10 scaled
        // units from the parent's right edge.
        lp_iv_close.setMargins(0, 0, realSize(10) + menuW, 0);
        addView(iv_close, lp_iv_close);

        setBgDrawable(iv_close);
        ImgLoader.load("android_asset://kg-common-view/sdk__pop_close.png")
                .skipMemoryCache()
                .size(iv_close_w_h)
                .asBitmap()
                .into(iv_close);
        // A click on this button goes to onClick, which closes every tracked help-center view.
        iv_close.setOnClickListener(this);

        // FAQ-V2 toolbar
        rlToolbar = new RelativeLayout(context);
        rlToolbar.setId(VTools.getId());
        // -1 is MATCH_PARENT, so the toolbar spans the full width at 61 scaled units high, pinned
        // to the top.
        RelativeLayout.LayoutParams lpRlToolbar = new RelativeLayout.LayoutParams(-1, realSize(61));
        lpRlToolbar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(rlToolbar, lpRlToolbar);
        ImgLoader.load("android_asset://kg-help-center/sdk__web_toolbar_bg.png")
                .asDrawable()
                .transformDrawable(new TransformTo9Patch(SCALE) {
                    @Override
                    public int[] getDivX(int width) {
                        return new int[]{width / 2, width / 2 + 1};
                    }
                    @Override
                    public int[] getDivY(int height) {
                        return new int[]{height / 2, height / 2 + 1};
                    }
                })
                .into(rlToolbar);

        ivBack = new ImageView(context);
        // ivBack needs an id because the title icon is positioned RIGHT_OF it.
        ivBack.setId(VTools.getId());
        ivBack.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams lpIvBack = new RelativeLayout.LayoutParams(realSize(81), realSize(62));
        lpIvBack.addRule(RelativeLayout.CENTER_VERTICAL);
        lpIvBack.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlToolbar.addView(ivBack, lpIvBack);
        ivBack.setOnClickListener(this);
        setBgDrawable(ivBack);
        ImgLoader.load("android_asset://kg-help-center/sdk__web_back.png")
                .skipMemoryCache()
                .size(lpIvBack.width, lpIvBack.height)
                .asDrawable()
                .into(ivBack);

        ivClose = new ImageView(context);
        RelativeLayout.LayoutParams lpIvClose = new RelativeLayout.LayoutParams(realSize(79), realSize(58));
        lpIvClose.addRule(RelativeLayout.CENTER_VERTICAL);
        lpIvClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpIvClose.rightMargin = realSize(20);
        rlToolbar.addView(ivClose, lpIvClose);
        ivClose.setOnClickListener(this);
        setBgDrawable(ivClose);
        ImgLoader.load("android_asset://kg-help-center/sdk__web_close.png")
                .skipMemoryCache()
                .size(iv_close_w_h)
                .asDrawable()
                .into(ivClose);

        ImageView icon = new ImageView(context);
        // The icon needs an id because the title text is positioned RIGHT_OF it.
        icon.setId(VTools.getId());
        RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(realSize(38), realSize(41));
        lpIcon.addRule(RelativeLayout.CENTER_VERTICAL);
        lpIcon.addRule(RelativeLayout.RIGHT_OF, ivBack.getId());
        lpIcon.leftMargin = realSize(22);
        rlToolbar.addView(icon, lpIcon);
        ImgLoader.load("android_asset://kg-help-center/sdk__web_title_icon.png")
                .asDrawable()
                .into(icon);

        tvTitle = new TextView(context);
        tvTitle.setTextColor(Color.parseColor("#DBD7CC"));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
        tvTitle.setText("FAQ");
        // -2 is WRAP_CONTENT, so the label grows with whatever title a "/page" link sets.
        RelativeLayout.LayoutParams lpTvTitle = new RelativeLayout.LayoutParams(-2, -2);
        lpTvTitle.addRule(RelativeLayout.CENTER_VERTICAL);
        lpTvTitle.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        lpTvTitle.leftMargin = realSize(32);
        rlToolbar.addView(tvTitle, lpTvTitle);

        // Exactly one of the two close controls is visible, chosen by isFaqV2.
        if(isFaqV2) {
            rlToolbar.setVisibility(View.VISIBLE);
            iv_close.setVisibility(View.GONE);
        } else {
            rlToolbar.setVisibility(View.GONE);
            iv_close.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void hideCloseView() {
        this.removeView(iv_close);
    }

    @Override
    protected void loadFailedHintView() {
        // The hint opens in the help center's window group. Both its confirm button and its close
        // button close only the hint, leaving the FAQ view open.
        KGLog.i(KGHelpCenter._TAG, "[KGFAQViewImpl|loadFailedHintView]==> show failed hint view");
        KGHintView.create()
                .setWindowGroupId(KGHelpCenter.GROUP_VIEW_ID)
                .setWindowId(KGHintView.class.getName())
                .setTitleText(UIUtil.getString(getContext(), "kg_help__note"))
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(UIUtil.getString(getContext(), "kg_help__confirm"))
                .setMessage(UIUtil.getString(getContext(), "kg_help__load_failed"))
                .setMessageGravity(Gravity.CENTER)
                .setFirstBtnClickListener(new OnKGClickListener<KGHintView>(){
                    @Override
                    public void onClick(KGHintView v, View targetView) {
                        v.closeCurrentWindow();
                    }
                })
                .setCloseBtnClickListener(new OnKGClickListener<KGHintView>(){
                            @Override
                            public void onClick(KGHintView v, View targetView) {
                                v.closeCurrentWindow();
                            }
                        }
                )
                .show();
    }

    @Override
    protected boolean overrideUrlLoading(WebView view, Uri uri, String urlDecode, String path) {
        // A link with path "/page" takes its "title" query parameter as the toolbar title. The
        // method returns true to report that the link was handled here.
        if("/page".equals(path)) {
            tvTitle.setText(uri.getQueryParameter("title"));
            return true;
        }
        else if(urlDecode.startsWith("http") && KGHelpCenter.Instance().currentWeb.size() == 1) {
            KGHelpCenter.Instance().addFaqView(urlDecode);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Either close control closes every tracked view and sends the closeView notification.
        if(v == iv_close || v == ivClose) {
            KGHelpCenter.Instance().closeAllView(true);
        }
        else if(v == ivBack) {
            // Back steps through the WebView history first. On the first page it unregisters this
            // view, which reports a close event and notifies once the list empties, and then
            // closes its own window.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                KGHelpCenter.Instance().closeView(this);
                this.closeCurrentWindow();
            }
        }
    }
}
