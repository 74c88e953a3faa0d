/*
 * A full-window help-center web view, built on KGFAQView, with a dark toolbar that holds a back
 * button, a page title and a close button. Pages report their title through a /page URL that the
 * view intercepts. When loading fails, the view remembers the failing URL, blanks the WebView and
 * loads a bundled offline error page. That page's query carries the toolbar height and localized
 * texts, and its refresh URL reloads the remembered page. The back button walks WebView history,
 * but it closes the window rather than step back onto the offline error page.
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
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.log.FunLog;
import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.KGLoading;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.Request;
import com.lorlabex.tools.imgloader.transgorm.TransformBitmap;

public class KGCommonViewImpl extends KGFAQView implements View.OnClickListener {

    /**
     * Built once per instance, with the timestamp taken at construction, so every error load
     * reuses the same URL.
     */
    private final String errorHtmlPath = getErrorHtmlPath(realSize(61f), UIUtil.getString(getContext(), "kg_help__load_failed"), UIUtil.getString(getContext(), "kg_help__confirm"));

    /**
     * This is both the base of the error-page URL and the marker onClick uses to recognize that
     * page in history.
     */
    private static final String prefix = "file:///android_asset/common-offline/index.html";

    /**
     * The error page navigates here to retry; overrideUrlLoading matches it as an exact full-URL
     * string.
     */
    private static final String ERROR_PAGE_REFRESH_URL = "http://help-center.example/refresh";
    private ImageView ivClose, ivBack;
    private TextView tvTitle;
    private RelativeLayout rlToolbar;

    /**
     * Set by loadLocalH5 and reloaded when the error page asks for a refresh.
     */
    private String lastUrl;

    public KGCommonViewImpl(Activity activity, String url, boolean isFaqV2) {
        super(activity, url, isFaqV2);
    }

    @Override
    public float calculateScale() {
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    protected void setParentContainerBackground(ImageView iv) {
        ImgLoader.load("android_asset://kg-common/sdk__window_bg.jpg")
                .skipMemoryCache()
                .transformBitmap(new TransformBitmap() {
                    @Override
                    public Bitmap transform(Request request, Bitmap bitmap) {
                        if (bitmap != null) {
                            // Scales to a fixed 842x485 and recycles the original; yields null
                            // when no bitmap was decoded.
                            Bitmap b = Bitmap.createScaledBitmap(bitmap, 842, 485, true);
                            bitmap.recycle();
                            return b;
                        }
                        return null;
                    }
                })
                .into(iv);
    }

    @Override
    protected void initCloseView(Context context, int padding, boolean isFaqV2) {
        rlToolbar = new RelativeLayout(context);
        rlToolbar.setId(VTools.getId());
        rlToolbar.setBackgroundColor(Color.parseColor("#FF2D2F34"));
        // The toolbar is realSize(61f) tall, the same value passed as head_height to the error
        // page.
        RelativeLayout.LayoutParams rlToolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, realSize(61f));
        rlToolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(rlToolbar, rlToolbarParams);

        ivBack = new ImageView(context);
        // The id is required because the title is laid out RIGHT_OF this view; ivClose gets no id
        // since nothing refers to it.
        ivBack.setId(VTools.getId());
        setBgDrawable(ivBack);
        ivBack.setScaleType(ImageView.ScaleType.CENTER);
        RelativeLayout.LayoutParams ivBackParams = new RelativeLayout.LayoutParams(realSize(92f), realSize(58f));
        ivBackParams.leftMargin = realSize(20f);
        ivBackParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ivBackParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlToolbar.addView(ivBack, ivBackParams);
        ivBack.setOnClickListener(this);
        ImgLoader.load("android_asset://kg-common/sdk__web_back.png")
                .skipMemoryCache()
                .size(realSize(25f), realSize(57f))
                .asDrawable()
                .into(ivBack);


        ivClose = new ImageView(context);
        ivClose.setScaleType(ImageView.ScaleType.CENTER);
        setBgDrawable(ivClose);
        RelativeLayout.LayoutParams ivCloseParams = new RelativeLayout.LayoutParams(realSize(79f), realSize(58f));
        ivCloseParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ivCloseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ivCloseParams.rightMargin = realSize(20f);
        rlToolbar.addView(ivClose, ivCloseParams);
        ivClose.setOnClickListener(this);
        ImgLoader.load("android_asset://kg-common/sdk__web_close.png")
                .skipMemoryCache()
                .size(realSize(41f), realSize(57f))
                .asDrawable()
                .into(ivClose);

        tvTitle = new TextView(context);
        tvTitle.setTextColor(Color.parseColor("#DBD7CC"));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28f));
        RelativeLayout.LayoutParams tvTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvTitleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tvTitleParams.addRule(RelativeLayout.RIGHT_OF, ivBack.getId());
        tvTitleParams.leftMargin = realSize(32f);
        rlToolbar.addView(tvTitle, tvTitleParams);
    }

    /**
     * Left empty, so the toolbar and close button stay shown.
     */
    @Override
    protected void hideCloseView() {

    }

    @Override
    protected void loadFailedHintView() {
        KGLog.i("[sdk-log-help]", "[KGFAQViewImpl|loadFailedHintView]==> show failed hint view");
        // A failure dialog whose confirm and close buttons both just close the dialog.
        KGHintView.create()
                .setWindowGroupId(KGHelpCenter.GROUP_VIEW_ID)
                .setWindowId(KGHintView.class.getName())
                .setTitleText(UIUtil.getString(getContext(), "kg_help__note"))
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(UIUtil.getString(getContext(), "kg_help__confirm"))
                .setMessage(UIUtil.getString(getContext(), "kg_help__load_failed"))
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

    @Override
    protected boolean loadLocalH5(final WebView rootView, int code, String error, String linkUrl) {
        // The failing URL is stored before the page is swapped, so the refresh link can return to
        // it.
        lastUrl = linkUrl;
        try {
            // Exceptions from stopping or clearing are printed and ignored, so the blank and
            // error-page loads still run.
            rootView.stopLoading();
            rootView.clearView();
        } catch (Exception e) {
            e.printStackTrace();
        }
        rootView.loadUrl("about:blank");
        // The error page is posted to the view's queue, so it loads after the about:blank load has
        // been issued and this call has returned.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                rootView.loadUrl(errorHtmlPath);
            }
        });
        return true;
    }

    @Override
    protected KGLoading getKGLoading() {
        // Each call creates a new spinner.
        return new KGCommonLoadingImpl();
    }

    private String getErrorHtmlPath(int head_height, String text_error, String text_btn) {
        StringBuilder builder = new StringBuilder(prefix);
        // For example, this yields
        // prefix?head_height=<px>&time_stamp=<ms>&text_error=<text>&text_btn=<text>, with the
        // texts inserted as-is.
        builder.append("?head_height").append("=").append(head_height)
                .append("&")
                .append("time_stamp").append("=").append(System.currentTimeMillis())
                .append("&")
                .append("text_error").append("=").append(text_error)
                .append("&")
                .append("text_btn").append("=").append(text_btn);
        return builder.toString();
    }

    @Override
    protected boolean overrideUrlLoading(WebView webView, Uri uri, String url, String path) {
        // the rendered html page reports its title through the "/page" path
        if ("/page".equals(path)) {
            // The title comes from the title query parameter; returning true stops the WebView
            // from navigating to this URL.
            tvTitle.setText(uri.getQueryParameter("title"));
            return true;
        } else if (ERROR_PAGE_REFRESH_URL.equals(url)) {
            FunLog.e("log_test", "lastUrl = " + lastUrl);
            webView.loadUrl(lastUrl);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == ivClose) {
            // The close button shuts every help-center view.
            KGHelpCenter.Instance().closeAllView(true);

        } else if (v == ivBack) {
            if (webView != null && webView.canGoBack()) {
                WebBackForwardList his = webView.copyBackForwardList();
                int currentIndex = his.getCurrentIndex();
                // The index check avoids reading entry -1 when the current page is the first.
                if (currentIndex > 0) {
                    WebHistoryItem item = his.getItemAtIndex(currentIndex - 1);
                    if (item.getUrl().startsWith(prefix)) {
                        // going back would land on the offline error page, so close instead
                    } else {
                        webView.goBack();
                        return;
                    }
                }
            }
            // Reached when there is no usable history or the previous entry is the error page. The
            // view is removed from KGHelpCenter first, then its window is closed.
            KGHelpCenter.Instance().closeView(this);
            closeCurrentWindow();
        }
    }
}
