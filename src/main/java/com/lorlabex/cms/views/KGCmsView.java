/*
 * Builds a full-screen CMS panel with a background image, a row of tabs, a close button (plus a
 * back button when KGCMS.GAME_NAME is "as") and a frame that hosts a web view showing the selected
 * tab's page. The constructor lays out and sizes these views per game name, then initWebView
 * creates the web view, installs its clients, starts the first load through
 * setTabStatusAndReloadUrl, and defers attaching the web view until the frame has been measured.
 * Pages talk back by navigating to special paths, which overrideUrlLoading intercepts to update
 * red dots, share, open a browser or activity window, or report sound status. mCurrentTabIndex,
 * lastUrl and the shared KGCMSConfig carry state between these callbacks, and onDetached cancels
 * downloads, resets the KGCMS status and destroys the web view.
 */
package com.lorlabex.cms.views;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.KGCMSError;
import com.lorlabex.cms.KGCmsInfo;
import com.lorlabex.cms.OnCMSCallback;
import com.lorlabex.cms.PreloadViews;
import com.lorlabex.cms.R;
import com.lorlabex.cms.utils.BiUtil;
import com.lorlabex.cms.utils.ScaleUtil;
import com.lorlabex.cms.utils.ShareUtil;
import com.lorlabex.tools.DownloadHelper;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.ImgLoader;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KGCmsView extends KGViewGroup implements CusTabLayout.OnTabSelectedListener {

    /**
     * Created in initWebView and reassigned to the return value of KGTools.destroyWebView in
     * onDetached; the close and back handlers and the deferred sizing task check it for null
     * before use.
     */
    private KGWebView            webView;
    private CusTabLayout         cus_tablayout;
    private FrameLayout          fl_webview;
    private KGLoading2           kg_loading;
    private Activity             activity;
    private ImageView            iv_game_activity;
    private ImageView            iv_game_activity_dot;
    private ImageView            iv_gift;
    private ObjectAnimator       giftAnimator;
    private Runnable             giftAnimRunnable;
    /**
     * Created on the first share and reused for later ones; onDetached cancels it so an unfinished
     * image download stops with the panel.
     */
    private DownloadHelper       helper;
    /**
     * URL of the last page that failed to load, recorded in onReceivedError and reloaded when the
     * error page asks for a refresh.
     */
    private String               lastUrl;
    /**
     * Selected tab: index 0 pairs with category "1" and index 1 with category "2". Red-dot updates
     * from pages are applied to this tab, and initWebView uses it to pick the default URL, so it
     * must be set before initWebView runs.
     */
    private int                  mCurrentTabIndex;
    /**
     * Final, so every branch of the constructor assigns it exactly once before it is passed to the
     * tab layout.
     */
    private final int            tabHeight;
    /**
     * Wider of the left and right safe insets of a display cutout, in pixels; added to the width
     * of the close and back buttons. It stays 0 unless the game is "as", the device runs API 28 or
     * later and a cutout is reported.
     */
    private int                  mCutout = 0;

    /**
     * Either openUrl or categoryId may be empty; initWebView then falls back to the current tab's
     * URL and the game's default category.
     */
    public KGCmsView(Activity activity, String openUrl, String categoryId) {
        super(activity);
        this.activity = activity;
        KGCMSConfig config = KGCMS.getInstance().getConfig();

        if ("as".equals(KGCMS.GAME_NAME)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The cutout is read from the decor view's root window insets; only the larger
                // horizontal inset is kept because both buttons get the same extra width.
                DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    int insetLeft = displayCutout.getSafeInsetLeft();
                    int insetRight = displayCutout.getSafeInsetRight();
                    mCutout = Math.max(insetLeft, insetRight);
                }
            }
        }

        ImageView iv_bg = new ImageView(activity);
        iv_bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv_bg.setBackground(null);
        // Added first and sized with MATCH_PARENT (-1) in both directions, so every later child
        // draws over it.
        addView(iv_bg, new RelativeLayout.LayoutParams(-1, -1));
        if ("as".equals(KGCMS.GAME_NAME)) {
            iv_bg.setImageDrawable(UIUtil.getDrawable(activity, "kg_cms__bg_cms"));
        } else {
            ImgLoader.loadAsset("kg_cms__bg_cms.png", iv_bg);
        }

        cus_tablayout = new CusTabLayout(activity);
        cus_tablayout.setId(R.id.kg_cms__cus_tablayout);
        cus_tablayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams params_tablayout = new RelativeLayout.LayoutParams(-2, -2);
        // Rule 14 is RelativeLayout.CENTER_HORIZONTAL, and -2 is WRAP_CONTENT, so the tab row sits
        // centered at the top.
        params_tablayout.addRule(14);
        addView(cus_tablayout, params_tablayout);

        fl_webview = new FrameLayout(activity);
        fl_webview.setBackground(null);
        if (!"as".equals(KGCMS.GAME_NAME)) {
            // Outside "as", the frame gets a 15dp top and 20dp bottom padding; the sizing task in
            // initWebView later replaces it with computed padding.
            fl_webview.setPadding(0, UIUtil.dp2px(activity, 15), 0, UIUtil.dp2px(activity, 20));
        }
        RelativeLayout.LayoutParams params_fl_web = new RelativeLayout.LayoutParams(-1, -1);
        // Rule 3 is RelativeLayout.BELOW, so the web view frame fills the space under the tab row.
        params_fl_web.addRule(3, cus_tablayout.getId());
        addView(fl_webview, params_fl_web);

        kg_loading = new KGLoading2(activity);
        FrameLayout.LayoutParams params_loading = new FrameLayout.LayoutParams(-2, -2);
        params_loading.gravity = Gravity.CENTER;
        // The loading indicator is the frame's first child; the web view, added later with a
        // transparent background, lies above it.
        fl_webview.addView(kg_loading, params_loading);

        int tabWidth;
        if ("as".equals(KGCMS.GAME_NAME)) {
            // The cast applies to the scaled 1144 before dividing, so the division is integer.
            // Outside "as" the tabs share half the screen width: with a 1920px screen and 2 tabs
            // each tab is (int)(1920 * 0.5 / 2) = 480px.
            tabWidth = (int) ScaleUtil.realSizeF(1144) / config.getTabInfos().size();
        } else {
            tabWidth = (int)(UIUtil.scWidth() * 0.5F / config.getTabInfos().size());
        }

        if ("as".equals(KGCMS.GAME_NAME)) {
            tabHeight = ScaleUtil.realSize(76);
        } else {
            // For games other than "as" the tab height is the line height of 13sp text plus 13dp
            // of padding above and below, plus 1px to cover the cast's truncation; for example a
            // 45.6px line and 39px padding give (int)(78 + 45.6) + 1 = 124.
            Paint paint = new Paint();
            paint.setTextSize(UIUtil.sp2px(activity, 13));
            float tvHeight = paint.descent() - paint.ascent();
            int paddingVer = UIUtil.dp2px(activity, 13);
            tabHeight = (int)(paddingVer * 2 + tvHeight) + 1;
        }

        ImageView iv_close = new ImageView(activity);
        iv_close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int closeHeight;
        if ("as".equals(KGCMS.GAME_NAME)) {
            closeHeight = ScaleUtil.realSize(76);
        } else if ("koa".equals(KGCMS.GAME_NAME)) {
            closeHeight = UIUtil.dp2px(activity, 30);
        } else {
            closeHeight = UIUtil.dp2px(activity, 35);
        }
        Drawable ic_close = UIUtil.getDrawable(activity, "kg_cms__btn_close");
        // The button keeps the drawable's aspect ratio at closeHeight, then widens by mCutout;
        // rule 11 is RelativeLayout.ALIGN_PARENT_RIGHT.
        RelativeLayout.LayoutParams params_close = new RelativeLayout.LayoutParams(UIUtil.getRatioWidth(ic_close, closeHeight) + mCutout, closeHeight);
        params_close.addRule(11);
        addView(iv_close, params_close);

        // For "as" the close image is loaded as a scaled 9-patch: the horizontal division is just
        // the last pixel column, [bmpWidth - 1, bmpWidth], and the vertical division spans the
        // full height, while FIT_XY fills the cutout-widened bounds.
        if ("as".equals(KGCMS.GAME_NAME)) {
            iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
            com.lorlabex.tools.imgloader.ImgLoader
                    .load("android_asset://kg-cms/kg_cms__btn_close.png")
                    .asDrawable().transformDrawable(new TransformTo9Patch(ScaleUtil.getScale()) {
                @Override
                public int[] getDivX(int bmpWidth) {
                    return new int[]{bmpWidth - 1, bmpWidth};
                }

                @Override
                public int[] getDivY(int bmpHeight) {
                    return new int[]{0, bmpHeight};
                }
            }).into(iv_close);
        } else {
            iv_close.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__btn_close"));
        }

        // The page is told first through the "close" JS API, then the window closes; the teardown
        // itself happens in onDetached.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KGLog.d("[sdk-log-cms]", "[KGCmsView | onClick | close] ==> close cms window");
                if (webView != null) {
                    webView.callJSApi("close", null);
                }
                closeCurrentWindow();
            }
        });

        // Stays null for games other than "as", and is passed to the web view as null in that
        // case.
        ImageView iv_back = null;
        if ("as".equals(KGCMS.GAME_NAME)) {
            iv_back = new ImageView(activity);
            iv_back.setScaleType(ImageView.ScaleType.FIT_XY);
            int backHeight = ScaleUtil.realSize(76);
            Drawable ic_back = UIUtil.getDrawable(activity, "kg_cms__btn_back");
            RelativeLayout.LayoutParams params_back = new RelativeLayout.LayoutParams(UIUtil.getRatioWidth(ic_back, backHeight) + mCutout, backHeight);
            params_back.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            addView(iv_back, params_back);
            // Mirror of the close button: here the horizontal division is the first pixel column,
            // [0, 1], with the full height as the vertical division.
            com.lorlabex.tools.imgloader.ImgLoader
                    .load("android_asset://kg-cms/kg_cms__btn_back.png")
                    .asDrawable().transformDrawable(new TransformTo9Patch(ScaleUtil.getScale()) {
                @Override
                public int[] getDivX(int bmpWidth) {
                    return new int[]{0, 1};
                }

                @Override
                public int[] getDivY(int bmpHeight) {
                    return new int[]{0, bmpHeight};
                }
            }).into(iv_back);

            iv_back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    KGLog.d("[sdk-log-cms]", "[KGCmsView | onClick | back] ==> back cms window");
                    if (webView != null) {
                        webView.callJSApi("close", null);
                    }
                    closeCurrentWindow();
                }
            });
        }

        // Set before initWebView because an empty openUrl falls back to the URL of this tab.
        if ("as".equals(KGCMS.GAME_NAME)) {
            mCurrentTabIndex = 1;
        } else {
            mCurrentTabIndex = 0;
        }
        cus_tablayout.setData(tabWidth, tabHeight);
        cus_tablayout.setOnTabSelectedListener(this);

        initWebView(activity, openUrl, categoryId);

        // initWebView always assigns a NotchWebView, so this branch runs each time and hands it
        // both buttons; iv_back is null unless the game is "as".
        if (webView instanceof NotchWebView) {
            ((NotchWebView) webView).setBackView(iv_back);
            ((NotchWebView) webView).setCloseView(iv_close);
        }
    }

    /**
     * Sets up the web view callbacks, starts loading openUrl (or the current tab's URL), selects
     * the matching tab, then attaches the web view to fl_webview in a posted task once the frame's
     * size is known.
     */
    private void initWebView(Context context, String openUrl, String categoryId) {
        // Built on the application context instead of the activity passed in.
        webView = new NotchWebView(context.getApplicationContext());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
        // A transparent background lets the panel's background image show through around and
        // behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
                // Hides the loading indicator once progress reaches 99; onPageFinished does the
                // same, so whichever comes first hides it.
                if (i >= 99 && kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView webView, String webUrl, Bitmap favicon) {
                KGLog.d("[sdk-log-cms]", "[KGCmsView | initWebView | onPageStarted] ==> url: " + webUrl);
            }

            @Override
            public void onPageFinished(final WebView view, String webUrl) {
                KGLog.i("[sdk-log-cms]", "[KGCmsView|initWebView | onPageFinished]==> url: " + webUrl);
                if (kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.GONE);
                }
                // If automatic image loading is turned off for a load, it is switched back on
                // after the page finishes.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedError(final WebView webView, int errorCode, String description, String failingUrl) {
                KGLog.w("[sdk-log-cms]", "[KGCmsView | initWebView | onReceivedError] ==> desc: " + description + "; failingUrl: " + failingUrl + "; errorCode: " + errorCode);
                lastUrl = failingUrl;
                try {
                    webView.stopLoading();
                    webView.clearView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                webView.loadUrl("about:blank");
                // Posting defers the error page load until after this callback returns and the
                // about:blank load has been issued.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        String htmlPath = KGCMS.getInstance().getConfig().getErrorHtmlPath(webView.getWidth());
                        webView.loadUrl(htmlPath);
                    }
                });
                // Reports the failed load to analytics under the "Main" screen name.
                BiUtil.get().webLoadFailed("Main");
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w("[sdk-log-cms]", "[KGCmsView|onRenderProcessGone]");
                // The web view cannot be used after its render process exits, so the panel closes
                // and onDetached destroys it.
                if (view == webView) {
                    closeCurrentWindow();
                }
                // Returning true reports the render process loss as handled, so the system does
                // not end the app's process.
                return true;
            }

            @Deprecated
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String webUrl) {
                KGLog.d("[sdk-log-cms]", "[KGCmsView | shouldOverrideUrlLoading-1] ==> url: " + webUrl);
                if (overrideUrlLoading(webView, null, webUrl)) {
                    return true;
                }
                // Any URL that overrideUrlLoading does not claim falls through to default WebView
                // handling.
                return super.shouldOverrideUrlLoading(webView, webUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();
                KGLog.d("[sdk-log-cms]", "[KGCmsView | shouldOverrideUrlLoading-2] ==> url: " + url);
                if (overrideUrlLoading(webView, uri, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, request);
            }
        });

        // An empty openUrl is replaced by the URL of mCurrentTabIndex, which is 1 for "as" and 0
        // otherwise.
        if (TextUtils.isEmpty(openUrl)) {
            KGCMSConfig config = KGCMS.getInstance().getConfig();
            openUrl = config.getTabUrl(mCurrentTabIndex, true);
        }

        // The default category matches the default tab: "2" (tab 1) for "as" and "1" (tab 0)
        // otherwise.
        if (TextUtils.isEmpty(categoryId)) {
            if ("as".equals(KGCMS.GAME_NAME)) {
                categoryId = "2";
            } else {
                categoryId = "1";
            }
        }
        // Loading starts here, before the web view is attached to the frame by the posted task
        // below.
        setTabStatusAndReloadUrl(openUrl, categoryId);

        //设置webView的宽高
        fl_webview.post(new Runnable() {
            @Override
            public void run() {
                // The panel may already be detached and its web view destroyed by the time this
                // posted task runs.
                if (webView == null) {
                    return;
                }
                int width = fl_webview.getWidth();
                int height = fl_webview.getHeight();
                int minVerSpace = UIUtil.dp2px(activity, 15);//设置tabLayout与webview至少间距

                // The web view box is limited to 90% of the frame width and the frame height minus
                // the minimum gap, then fitted at a 1.9 aspect ratio. With a 2000x900 frame, a
                // 45px gap and a result of 1624x855, the padding is (2000 - 1624) / 2 = 188
                // horizontally and (900 - 855) / 2 = 22 vertically.
                int maxWidth = (int) (width * 0.9F);
                int maxHeight = height - minVerSpace;
                int[] webSize = UIUtil.calculateViewSize(maxWidth, maxHeight, 1.9F);

                int paddingHor = (width - webSize[0]) / 2;
                int paddingVer = (height - webSize[1]) / 2;

                // For "as" the computed padding is not applied, and the frame has no padding from
                // the constructor, so the web view fills the whole frame.
                if (!"as".equals(KGCMS.GAME_NAME)) {
                    fl_webview.setPadding(paddingHor, paddingVer, paddingHor, paddingVer);
                }

                fl_webview.addView(webView, new RelativeLayout.LayoutParams(-1, -1));
            }
        });
    }

    /**
     * Loads openUrl and, for category "1" or "2", selects tab 0 or 1, clears its red dot in both
     * the view and the config, and logs a tab click. Any other category loads the URL but leaves
     * the selection and mCurrentTabIndex unchanged. It needs webView, so it only works after
     * initWebView has created it.
     */
    public void setTabStatusAndReloadUrl(String openUrl, String categoryId) {
        KGLog.d("[sdk-log-cms]", "[KGCmsView | setTabStatusAndReloadUrl] ==> openUrl: " + openUrl);
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        webView.loadUrl(openUrl);

        if ("1".equals(categoryId)) {
            mCurrentTabIndex = 0;
            CusTabView cusTabView = cus_tablayout.getTabView(0);
            cus_tablayout.selectedTabView(cusTabView);
            cusTabView.setHasRedDot(false);
            config.setTabDot(0, false);
            // The analytics event names are swapped between games: for "as" tab 0 logs
            // "recommend_click_event", and for other games it logs "news_click_event".
            if ("as".equals(KGCMS.GAME_NAME)) {
                BiUtil.get().clickCmsTabView("recommend_click_event");
            } else {
                BiUtil.get().clickCmsTabView("news_click_event");
            }
        } else if ("2".equals(categoryId)) {
            mCurrentTabIndex = 1;
            CusTabView cusTabView = cus_tablayout.getTabView(1);
            cus_tablayout.selectedTabView(cusTabView);
            cusTabView.setHasRedDot(false);
            config.setTabDot(1, false);
            if ("as".equals(KGCMS.GAME_NAME)) {
                BiUtil.get().clickCmsTabView("news_click_event");
            } else {
                BiUtil.get().clickCmsTabView("recommend_click_event");
            }
        }
    }

    /**
     * Returns true when the URL is a command from the page, which stops the WebView from loading
     * it; false lets normal navigation continue. Commands are matched by URI path, except refresh,
     * which compares the whole URL with a fixed address. A URL with no path matches none of the
     * path checks.
     */
    private boolean overrideUrlLoading(WebView webView, Uri uri, String url) {
        if (uri == null) {
            uri = Uri.parse(url);
        }
        String path = uri.getPath();
        // For example news=1 and share=0 give hasNews true, hasShare false and a visible tab dot;
        // the config records the share flag and the news dot for the current tab, while the tab
        // view shows a dot if either is "1".
        if ("/submit_redpoint".equals(path)) {
            String newsRedDot = uri.getQueryParameter("news");
            String shareRedDot = uri.getQueryParameter("share");
            boolean hasShare = "1".equals(shareRedDot);
            boolean hasNews = "1".equals(newsRedDot);
            boolean tabRedDot = hasNews | hasShare;
            KGCMSConfig config = KGCMS.getInstance().getConfig();
            config.hasShareRedDot = hasShare;
            config.setTabDot(mCurrentTabIndex, hasNews);
            cus_tablayout.getTabView(mCurrentTabIndex).setHasRedDot(tabRedDot);
            return true;

        } else if ("http://portal.example/refresh".equals(url)) {
            // Reloads the page that failed earlier, whose URL onReceivedError stored in lastUrl,
            // and logs the refresh click.
            webView.stopLoading();
            webView.loadUrl(lastUrl);
            BiUtil.get().clickWebErrorRefresh("Main");
            return true;

        } else if ("/submit_share".equals(path)) {
            share(uri);
            return true;

        } else if ("/redirect".equals(path)) {
            String content = uri.getQueryParameter("url");
            Uri content_uri = Uri.parse(content);

            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setData(content_uri);
                activity.startActivity(intent);
            } catch (Exception e) {
                KGLog.w("[sdk-log-cms]", "[KGCmsView | overrideUrlLoading] ==> open browser failed");
            }
            return true;

        } else if ("/openActivity".equals(path)) {
            String type = uri.getQueryParameter("type");
            String query = KGHttp.getQueryParameter(url, "query");
            String article_id = uri.getQueryParameter("article_id");
            String article_title = uri.getQueryParameter("article_title");

            PreloadViews preloadViews = KGCMS.getInstance().getPreloadViews();
            // The anniversary branch passes the raw "query" value, while the activity branch uses
            // this decoded one, parsed as JSON and extended with the user's city_level.
            String decodeQuery = KGHttp.getDecodeParameter(url, "query");
            KGCMSConfig config = KGCMS.getInstance().getConfig();

            if ("anniversary".equals(type)) { // 周年庆
                // With preloading on but no preloaded anniversary view, nothing is shown and
                // nothing is logged.
                if (config.isPreloadActivity) {
                    if (preloadViews.mAnniversaryView != null) {
                        preloadViews.mAnniversaryView.setEventFrom("SDK");
                        preloadViews.mAnniversaryView.refresh(query);
                        KGTools.showKGView(activity, preloadViews.mAnniversaryView);
                        BiUtil.get().clickNewsLoop(article_title, article_id);
                    }

                } else {
                    KGCmsInfo kgCmsInfo = config.activityInfos.get("cms_anniversary");
                    if (kgCmsInfo != null && KGWindowManager.getNativeWindow("cms_anniversary") == null) {
                        // Builds the page URL from activityBaseUrl and the entry's path, adding
                        // is_preload=0 because this view was not preloaded.
                        String openUrl = config.buildUrl(config.activityBaseUrl, kgCmsInfo.path, "is_preload", "0");
                        KGBrowserView browserView = new KGBrowserView(KGTools.getActivity(), openUrl, kgCmsInfo.type);
                        browserView.setWindowIdentifier("cms_anniversary");
                        browserView.setEventFrom("SDK");
                        // The new browser view is sized to the full screen.
                        browserView.setLayoutParams(new RelativeLayout.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
                        KGTools.showKGView(KGTools.getActivity(), browserView);
                        BiUtil.get().clickNewsLoop(article_title, article_id);

                    } else {
                        KGLog.w("[sdk-log-cms]", "[KGCmsView|overrideUrlLoading]==> CMS_ANNIVERSARY is null");
                    }
                }

            } else if ("activity".equals(type)) {
                if (config.isPreloadActivity) {
                    preloadViews.mActivityView.setEventFrom("SDK");
                    JSONObject jsParams = JsonUtil.buildJSONObject(decodeQuery);
                    JsonUtil.put(jsParams, "city_level", KGCMS.getInstance().getConfig().userInfo.cityLevel);
                    preloadViews.mActivityView.refresh(jsParams.toString());
                    KGTools.showKGView(activity, preloadViews.mActivityView);

                } else {
                    KGCmsInfo kgCmsInfo = config.activityInfos.get("cms_activity");
                    if (kgCmsInfo != null && KGWindowManager.getNativeWindow("cms_activity") == null) {
                        String openUrl = config.buildUrl(config.activityBaseUrl, kgCmsInfo.path, "is_preload", "0");
                        KGBrowserView browserView = new KGBrowserView(KGTools.getActivity(), openUrl, kgCmsInfo.type);
                        browserView.setWindowIdentifier("cms_activity");
                        browserView.setEventFrom("SDK");
                        browserView.setLayoutParams(new RelativeLayout.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
                        KGTools.showKGView(KGTools.getActivity(), browserView);
                    } else {
                        KGLog.w("[sdk-log-cms]", "[KGCmsView|overrideUrlLoading]==> CMS_ACTIVITY is null");
                    }
                }
            }
            return true;

        } else if ("/videoStatus".equals(path)) {
            // A missing or non-numeric soundStatus makes parseInt throw; the error is logged and
            // the command is still consumed.
            try {
                int soundStatus = Integer.parseInt(uri.getQueryParameter("soundStatus"));
                OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
                if (callback != null) {
                    JSONObject data = new JSONObject();
                    JsonUtil.put(data, "type", "soundControl");
                    JsonUtil.put(data, "soundStatus", soundStatus);
                    // The host callback receives {type: "soundControl", soundStatus: n} wrapped by
                    // KGCMSError.None.toJSONObj.
                    JSONObject jsonObject = KGCMSError.None.toJSONObj(data);
                    callback.onCMSCallback(jsonObject);
                }
            } catch (Exception e) {
                KGLog.e("[sdk-log-cms]", "[KGCmsView | videoStatus]==》", e);
            }
            return true;
        }
        return false;
    }

    /**
     * Downloads the share image named by the "image" parameter into the app's "cms" files
     * directory, showing the loading indicator meanwhile, then on completion shows a share view,
     * or a notice when no social app is installed. Closing the share view requests the share gift
     * and logs the share.
     */
    private void share(Uri uri) {
        final String title = uri.getQueryParameter("title");
        final String image = uri.getQueryParameter("image");
        final String page = uri.getQueryParameter("page");
        final String eventId = uri.getQueryParameter("event");
        if (helper == null) {
            helper = new DownloadHelper();
        }
        final File dir = FileUtil.getAppFilesDir(activity, "cms");
        // The file name is derived from the image URL, so sharing the same image again writes to
        // the same file.
        final File output = new File(dir, FileUtil.buildFileNameFromUrl(image));
        KGLog.d("[sdk-log-cms]", "[KGCmsView | share] ==> output:" + output.getPath());
        helper.url(image).output(output).doneListener(new DownloadHelper.DownloadDoneListener() {
            @Override
            public void onThreadDownloadDone(final boolean isSuccess, final File output) {
                // The share target lookup is done here only while the panel is attached; if it was
                // skipped, the UI task repeats it.
                List<android.content.pm.ActivityInfo> shareTargetActivityInfo = null;
                if (!isDetached()) {
                    shareTargetActivityInfo = ShareUtil.getShareTargetInfo(activity, true);
                }
                final List<android.content.pm.ActivityInfo> shareTarget = shareTargetActivityInfo;
                kg_loading.post(new Runnable() {
                    @Override
                    public void run() {
                        // The indicator is hidden before the detached check so it never stays
                        // visible.
                        kg_loading.setVisibility(View.INVISIBLE);
                        if (isDetached()) return;
                        List<android.content.pm.ActivityInfo> shareApp = shareTarget == null ?
                                ShareUtil.getShareTargetInfo(activity, true) : shareTarget;
                        if (shareApp.isEmpty()) {
                            final KGHintView hintView = new KGHintView(activity);
                            hintView.setTitleText(R.string.kg_cms__none_social_app_title)
                                    .setMessage(R.string.kg_cms__none_social_app_content)
                                    .setOnlyOneButton()
                                    .setFirstBtnText(R.string.kg_cms__ok)
                                    .setFirstBtnBackground(UIUtil.getDrawableId(activity, "kg_cms__btn_red"))
                                    .setOnFirstBtnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            hintView.close();
                                        }
                                    })
                                    .show();

                        } else if (KGWindowManager.getNativeWindow(KGShareView.class) == null) {
                            final KGShareView shareView = new KGShareView(activity);
                            shareView.setShareData(title, page, output, shareTarget);
                            KGShareView.showShareView(activity, shareView);
                            shareView.setOnKGViewClosedListener(new OnKGViewClosedListener() {
                                @Override
                                public void onClosed(Object o) {
                                    // On close the gift request is sent for the page's event id,
                                    // and the listener's argument is passed on as a String to the
                                    // analytics event.
                                    shareSendGift(eventId);
                                    BiUtil.get().clickCmsShare(title, image, page, eventId, (String) o);
                                }
                            });
                        }

                        // A failed download does not stop the share flow; it is only logged after
                        // the UI has been handled.
                        if (!isSuccess) {
                            KGLog.i("[sdk-log-cms]", "[KGCmsView | overrideUrlLoading | download] ==> " + KGCMSError.ImageDownloadFailed.getMessage());
                        }
                    }
                });
            }
        }).before(new Runnable() {
            @Override
            public void run() {
                kg_loading.setVisibility(View.VISIBLE);
            }
        }).start();
    }

    /**
     * POSTs the user's ids, language, token and the share id to the CMS share-gift endpoint. The
     * result is only logged: per the log text, errCode 0 is a first gift, 27 a repeat, and any
     * other value a failure.
     */
    private void shareSendGift(String eventId) {
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        KGRequestBody body = new KGRequestBody()
                .add("game_id", config.userInfo.gameId)
                .add("uid", config.userInfo.gameUid)
                .add("fpid", config.userInfo.fpid)
                .add("share_id", eventId)
                .add("lang", config.userInfo.lang)
                .add("game_token", config.userInfo.gameToken);
        new KGRequest().url(config.cmsBaseUrl + "/api/cms/shareSendGift").post().body(body).callback(new Callback() {
            @Override
            public void onResponse(KGResponse kgResponse) {
                KGLog.d("[sdk-log-cms]", "[KGCmsView | shareSendGift] ==> share send gift succeed: " + kgResponse.string());
                JSONObject json = kgResponse.toJSONObject();
                try {
                    // A response without errCode is logged as a parse failure; a getInt failure on
                    // a non-numeric errCode lands in the JSONException catch.
                    if (json.has("errCode")) {
                        int i = json.getInt("errCode");
                        switch (i) {
                            case 0:
                                KGLog.i("[sdk-log-cms]", "[KGCmsView | onResponse] ==> first send gift");
                                break;
                            case 27:
                                KGLog.i("[sdk-log-cms]", "[KGCmsView | onResponse] ==> once again send gift");
                                break;
                            default:
                                KGLog.i("[sdk-log-cms]", "[KGCmsView | onResponse] ==> send gift other failed");
                                break;
                        }
                    } else {
                        KGLog.w("[sdk-log-cms]", "[KGCmsView | onResponse-1] ==> share send gift response data parse failed");
                    }
                } catch (JSONException e) {
                    KGLog.w("[sdk-log-cms]", "[KGCmsView | onResponse-2] ==> share send gift response data parse failed", e);
                }
            }

            @Override
            public void onError(KGResponse kgResponse) {
                KGLog.w("[sdk-log-cms]", "[KGCmsView | shareSendGift | onError] ==> share send gift failed: " + kgResponse.toString());
            }
        }).start();
    }

    @Override
    public void onTabSelected(CusTabView selectedView, int position) {
        webView.stopLoading();
        selectedView.setHasRedDot(false);
        mCurrentTabIndex = position;
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        config.setTabDot(position, false);
        webView.loadUrl(config.getTabUrl(position));
    }

    @Override
    protected void onPause() {
        KGWindowManager.closeWindow(KGShareView.class);
    }

    @Override
    protected void onDetached() {
        if (helper != null) {
            helper.cancel();
        }

        if (giftAnimRunnable != null) {
            removeCallbacks(giftAnimRunnable);
            iv_gift.clearAnimation();
        }

        if (giftAnimator != null) {
            giftAnimator.cancel();
        }

        BiUtil.get().closeCmsWindow();
        // The CMS status is reset and its activity state re-initialised so a later open starts
        // fresh.
        KGCMS.getInstance().initCmsStatus(false);
        KGCMS.getInstance().initCmsActivity();
        webView = KGTools.destroyWebView(fl_webview, webView);
        KGLog.d("[sdk-log-cms]", "[KGCmsView | onDetached] ==> detached from cms view");
    }
}
