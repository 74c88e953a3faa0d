/*
 * Shows the gift-shop window: a native top row holds back and close buttons, a title and a
 * gold-count pill, with a WebView below it that loads the CMS "/gifts" page as soon as the view is
 * constructed. The WebView clients drive the loading spinner, replace failed loads with an error
 * page and close the window if the renderer dies. Page navigations to "/payForGift",
 * "/sendSlogan", "/toArticle" and the refresh link are caught and turned into native actions: a
 * pay callback, a title change, an article window or a reload. refresh() forwards a JS refresh to
 * the page, or stores it in refreshTask until the first onPageFinished runs it. onDetached skips
 * its first run when preloading is on, and after that re-inits CMS status when no CMS window is
 * open.
 */
package com.lorlabex.cms.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.KGCMSError;
import com.lorlabex.cms.PreloadViews;
import com.lorlabex.cms.R;
import com.lorlabex.cms.utils.BiUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Construction builds the whole layout and starts the page load, so the page may finish before the
 * view is ever attached; onAttached only picks the background image.
 */
public class KGGiftView extends KGViewGroup {

    private Activity activity;
    private FrameLayout fl_webview;
    private KGWebView webView;
    private TextView tv_title;
    private TextView tv_gold;
    private KGLoading2 kg_loading;
    /**
     * Holds at most one deferred refresh; a later refresh() before the first load replaces it, so
     * only the newest params are used. onPageFinished posts and clears it, and onDetached drops
     * it.
     */
    private Runnable refreshTask;
    /**
     * Set by onPageFinished for any finished page, including about:blank and the error page, and
     * never reset to false.
     */
    private boolean initLoadEnd;// 记录第一次加载是否完成
    /**
     * Copied from the config's isPreloadCms at construction and cleared by the first onDetached
     * that sees it true.
     */
    private boolean isIgnoreFirstClose;// 记录是否忽略第一次 close
    private ImageView iv_bg;
    /**
     * URL of the most recent failed load, reloaded when the error page's refresh link is hit; null
     * until onReceivedError has run.
     */
    private String lastUrl;
    /**
     * Millisecond timestamp of the last "/payForGift" request, used by the one-second debounce in
     * overrideUrlLoading.
     */
    private long lastClickTime;

    public KGGiftView(Activity act) {
        super(act);
        activity = act;
        initLoadEnd = false;
        //是否忽略第一次 close
        isIgnoreFirstClose = KGCMS.getInstance().getConfig().isPreloadCms;

        // Added first so every later child draws over it; the transparent WebView lets this image
        // show through behind the page.
        iv_bg = new ImageView(activity);
        iv_bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(iv_bg, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tv_title = new TextView(activity);
        tv_title.setId(UIUtil.getId(activity, "kg_tools__title"));
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setSingleLine();
        tv_title.setTextSize(18.0f);
        tv_title.setIncludeFontPadding(false);
        tv_title.setTextColor(UIUtil.getColor(activity, "kg_cms__gift_window_title"));

        Drawable title_bg = UIUtil.getDrawable(activity, "kg_cms__gift_title_bg");
        int title_height = UIUtil.dp2px(activity, 35);
        // Width comes from UIUtil.getRatioWidth with the title drawable and the 35dp height; these
        // layout params are read again in "/sendSlogan".
        int title_width = UIUtil.getRatioWidth(title_bg, title_height);
        RelativeLayout.LayoutParams title_lp = new RelativeLayout.LayoutParams(title_width, title_height);
        title_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        title_lp.bottomMargin = UIUtil.dp2px(activity, 2);
        addView(tv_title, title_lp);
        tv_title.setBackgroundDrawable(title_bg);


        // Leaves one title height free at each side of the text, e.g. a 300 px wide, 70 px high
        // title gives 300 - 140 = 160 px for the text.
        int maxWidth = title_width - title_height * 2;
        String text = UIUtil.getString(activity, R.string.kg_cms__gift_buy_page_default_title);
        TvUtil.autoFitText(tv_title, text, maxWidth, title_height);

        int tool_height = UIUtil.dp2px(activity, 35);
        View tool_back = new View(activity);
        tool_back.setId(UIUtil.getId(activity, "kg_tools__back"));
        Drawable btn_back = UIUtil.getDrawable(activity, "kg_cms__btn_back");
        RelativeLayout.LayoutParams back_lp = new RelativeLayout.LayoutParams(UIUtil.getRatioWidth(btn_back, tool_height), tool_height);
        addView(tool_back, back_lp);
        tool_back.setBackgroundDrawable(btn_back);

        View tool_close = new View(activity);
        tool_close.setId(UIUtil.getId(activity, "kg_tools__close"));
        Drawable btn_close = UIUtil.getDrawable(activity, "kg_cms__btn_close");
        RelativeLayout.LayoutParams close_lp = new RelativeLayout.LayoutParams(UIUtil.getRatioWidth(btn_close, tool_height), tool_height);
        close_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(tool_close, close_lp);
        tool_close.setBackgroundDrawable(btn_close);

        RelativeLayout rl_gold = new RelativeLayout(activity);
        rl_gold.setBackgroundDrawable(null);
        RelativeLayout.LayoutParams rl_gold_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, title_height);
        // The gold pill sits just right of the back button in the top row and takes the title's
        // height.
        rl_gold_lp.addRule(RelativeLayout.RIGHT_OF, tool_back.getId());
        addView(rl_gold, rl_gold_lp);

        tv_gold = new TextView(activity);
        tv_gold.setTextSize(14.0f);
        tv_gold.setSingleLine();
        tv_gold.setTextColor(Color.WHITE);
        tv_gold.setText(KGCMS.getInstance().getConfig().getGoldCount());
        tv_gold.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The pill is 80% of the title height, and its left margin is half of that. For a 70 px
        // title this gives a 56 px pill and a 28 px margin, so the text gets 33 px left padding
        // and 28 px right padding.
        RelativeLayout.LayoutParams gold_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (title_height * .8f));
        gold_lp.leftMargin = gold_lp.height / 2;
        gold_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_gold.addView(tv_gold, gold_lp);
        // The gold text gets a share of the row space left after the title and both buttons, e.g.
        // (1080 - 300 - 70 - 70) / 2.8 ≈ 228 px on a 1080 px screen.
        int minWidth = (int) ((UIUtil.scWidth() - title_lp.width - back_lp.width - close_lp.width) / 2.8f);
        tv_gold.setMinWidth(minWidth);
        tv_gold.setPadding(gold_lp.leftMargin + 5, 0, gold_lp.leftMargin, 0);
        tv_gold.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__gold_count_bg"));

        // The coin has no horizontal rule, so it sits at the container's left edge, and being
        // added after the text it draws over the first half-height of the pill.
        View iv_gold = new View(activity);
        int gold_wh = (int) (title_height * .8f);
        RelativeLayout.LayoutParams iv_gold_lp = new RelativeLayout.LayoutParams(gold_wh, gold_wh);
        iv_gold_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        rl_gold.addView(iv_gold, iv_gold_lp);
        iv_gold.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__gold_coin"));

        fl_webview = new FrameLayout(activity);
        fl_webview.setBackgroundDrawable(null);
        RelativeLayout.LayoutParams web_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Only the web container is placed below the title; the back, close and gold views share
        // the top row with it.
        web_lp.addRule(RelativeLayout.BELOW, tv_title.getId());
        addView(fl_webview, web_lp);

        // Added after the web container so the centered spinner draws above the page.
        kg_loading = new KGLoading2(activity);
        RelativeLayout.LayoutParams loading_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loading_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(kg_loading, loading_lp);

        NotchWebView web_view = new NotchWebView(activity);
        webView = web_view;
        // The transparent background lets iv_bg show through wherever the page itself is
        // transparent.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
        webView.setBackgroundColor(Color.TRANSPARENT);
        fl_webview.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web_view.setBackView(tool_back);
        web_view.setCloseView(tool_close);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);

                // Hides the spinner at 90% progress instead of waiting for onPageFinished; the
                // visibility check skips a redundant setVisibility call.
                if (progress >= 90 && kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.GONE);
                }
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KGLog.d("[sdk-log-cms]", "[KGGiftView | onPageStarted] ==> url: " + url);
                // Every navigation shows the spinner, including about:blank, the error page and
                // refresh-link reloads.
                kg_loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.i("[sdk-log-cms]", "[KGGiftView | onPageFinished]==> url: " + url);
                initLoadEnd = true;
                // The deferred refresh is posted so it runs after this callback returns, and
                // cleared so a later page finish does not run it twice. By then initLoadEnd is
                // true, so refresh() calls the JS API directly.
                if (refreshTask != null) {
                    post(refreshTask);
                    refreshTask = null;
                }
                if (kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.GONE);
                }
                // 页面加载完成后恢复自动加载图片
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                KGLog.w("[sdk-log-cms]", "[KGGiftView | onReceivedError] ==> desc: " + description + "; failingUrl: " + failingUrl + "; errorCode: " + errorCode);
                // Kept so the error page's refresh link can reload the URL that failed.
                lastUrl = failingUrl;
                // 停止加载并清空页面
                try {
                    view.stopLoading();
                    view.clearView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 加载错误页面
                view.loadUrl("about:blank");
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        final String url = KGCMS.getInstance().getConfig().getErrorHtmlPath(view.getWidth());
                        view.loadUrl(url);
                    }
                });
                // 错误率上报BI
                BiUtil.get().webLoadFailed("Window");
            }

            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w("[sdk-log-cms]", "[KGGiftView|onRenderProcessGone]");
                // Returning true marks the renderer loss as handled so the app process keeps
                // running; the window is closed and this WebView destroyed, not rebuilt here. A
                // preloaded gift view is let go, so the next CMS status check builds a new one.
                finish();
                PreloadViews preloadViews = KGCMS.getInstance().getPreloadViews();
                // Clears the preload slot only when it still holds this exact instance, leaving
                // any other preloaded gift view in place.
                if (preloadViews.mGiftView == KGGiftView.this) {
                    preloadViews.mGiftView = null;
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                KGLog.d("[sdk-log-cms]", "[KGGiftView | shouldOverrideUrlLoading-1] ==> url: " + url);
                // The String overload has no Uri, so null is passed and overrideUrlLoading parses
                // the URL itself.
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();
                KGLog.d("[sdk-log-cms]", "[KGGiftView | shouldOverrideUrlLoading-2] ==> url: " + url);
                if (overrideUrlLoading(view, uri, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        KGCMSConfig cmsConfig = KGCMS.getInstance().getConfig();
        String iapConfig = URLEncoder.encode(cmsConfig.getIapConfig());
        String isPreload = cmsConfig.isPreloadCms ? "1" : "0";
        String openUrl = cmsConfig.buildUrl(cmsConfig.cmsBaseUrl, "/gifts",
                "iapConfig", iapConfig,
                "is_preload", isPreload);
        KGLog.i("[sdk-log-cms]", "[KGGiftView|KGGiftView]==> openUrl: " + openUrl);

        webView.loadUrl(openUrl);

        tool_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KGLog.v("[sdk-log-cms]", "[KGGiftView | onClick | back] ==> close window");
                closeCurrentWindow();
            }
        });

        tool_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KGLog.v("[sdk-log-cms]", "[KGGiftView | onClick | close] ==> close window");
                closeCurrentWindow();
            }
        });
    }

    /**
     * Returns true when the navigation is handled natively and false to let the WebView load it.
     * The three commands match on the path alone, whatever the scheme or host, while the refresh
     * link must match the whole URL.
     */
    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
        if (uri == null) {
            uri = Uri.parse(url);
        }
        String path = uri.getPath();
        if ("/payForGift".equals(path)) {
            long ct = System.currentTimeMillis();
            // Requests less than 1000 ms apart are consumed without action, and the timer still
            // moves forward. Taps at 0, 600 and 1300 ms therefore act only once, because 1300 -
            // 600 = 700.
            if (ct - lastClickTime < 1000) {
                lastClickTime = ct;
                return true;
            }
            lastClickTime = ct;
            String windowId = uri.getQueryParameter("window_id");
            String cmsProductId = uri.getQueryParameter("cms_product_id");
            String productId = uri.getQueryParameter("iap_id");
            String payId = uri.getQueryParameter("product_id");
            String groupName = uri.getQueryParameter("groupname");
            String countWhenPaying = uri.getQueryParameter("limited_purchase_quantity");
            KGCMSConfig config = KGCMS.getInstance().getConfig();
            // With no pay channels configured, payment starts at once with a null channel.
            // Otherwise a channel picker opens, unless one is already shown, in which case the tap
            // is consumed and nothing else happens.
            if (config.supportPayChannel.isEmpty()) {
                // 弹出遮罩防止用户重复点击购买
                showMaskAndCallback(windowId, cmsProductId, productId, payId, groupName, null);
                BiUtil.get().clickPayForGift(getTitleText(), windowId, productId, countWhenPaying);
            } else {
                if (null == KGWindowManager.getNativeWindow(KGPayChannelView.class)) {
                    KGPayChannelView channelView = new KGPayChannelView(activity);
                    channelView.setOnKGViewClosedListener(new OnKGViewClosedListener() {
                        @Override
                        public void onClosed(Object channel) {
                            String ch = (String) channel;
                            // The picker's close listener passes the chosen channel object, which
                            // is cast to String and sent with the pay callback.
                            showMaskAndCallback(windowId, cmsProductId, productId, payId, groupName, ch);
                        }
                    });
                    KGTools.showKGView(activity, channelView);
                    BiUtil.get().clickPayForGift(getTitleText(), windowId, productId, countWhenPaying);
                }
            }
            return true;
        } else if ("/sendSlogan".equals(path)) {
            String slogan = uri.getQueryParameter("slogan");
            ViewGroup.LayoutParams tvLp = tv_title.getLayoutParams();
            // Uses the same free-width formula as the constructor, taken from the title's current
            // layout params.
            int maxWidth = tvLp.width - tvLp.height * 2;
            TvUtil.autoFitText(tv_title, slogan, maxWidth, tvLp.height);
            return true;
        } else if ("/toArticle".equals(path)) {
            String articleId = uri.getQueryParameter("article_id");
            String categoryId = uri.getQueryParameter("category_id");
            String giftId = uri.getQueryParameter("gift_id");
            String windowId = uri.getQueryParameter("window_id");
            KGCMSConfig baseConfig = KGCMS.getInstance().getConfig();
            // The article URL has the form "/details/<article_id>" with category_id as its query;
            // an open CMS window is reloaded and brought to front instead of opening a second one.
            String cmsUrl = baseConfig.buildUrl(baseConfig.cmsBaseUrl, "/details/" + articleId, "category_id", categoryId);
            KGCmsView cmsView = KGWindowManager.getNativeWindow(KGCmsView.class);
            if (cmsView == null) {
                KGTools.showKGView(activity, new KGCmsView(activity, cmsUrl, categoryId));
            } else {
                cmsView.setTabStatusAndReloadUrl(cmsUrl, categoryId);
                KGWindowManager.bringToFront(cmsView);
            }
            BiUtil.get().clickStrategy(getTitleText(), windowId, giftId, articleId);
            return true;
        } else if ("http://studio.example/refresh".equals(url)) {
            view.stopLoading();
            // Reloads the last failed URL in place of the error page.
            view.loadUrl(lastUrl);
            BiUtil.get().clickWebErrorRefresh("Window");
            return true;
        }
        return false;
    }

    private void showMaskAndCallback(String windowId, String cmsProductId, String productId, String payId, String groupName, String channel) {
        // When a mask window is already showing, no new mask is created and no pay callback is
        // sent, which blocks a second purchase while one is pending.
        if (null == KGWindowManager.getNativeWindow(KGMaskView.class)) {
            //弹出遮罩防止用户重复点击购买
            KGMaskView maskView = new KGMaskView(activity);
            // The mask can't be dismissed by the user and closes itself after
            // config.maskCancelSeconds.
            maskView.setCancelable(false);
            KGCMSConfig config = KGCMS.getInstance().getConfig();
            maskView.showAndAutoClose(config.maskCancelSeconds);
            if (KGCMS.getInstance().getKGCMSCallback() != null) {
                JSONObject jo = JsonUtil.putType("pay");
                JsonUtil.put(jo, "windowId", windowId);
                JsonUtil.put(jo, "cmsProductId", cmsProductId);
                JsonUtil.put(jo, "iapId", productId);
                JsonUtil.put(jo, "pay_id", payId);
                JsonUtil.put(jo, "groupName", groupName);
                // A null channel is sent as "default", which covers the case with no pay channels
                // configured.
                JsonUtil.put(jo, "payChannel", (null == channel ? "default" : channel));
                KGCMS.getInstance().getKGCMSCallback().onCMSCallback(KGCMSError.None.toJSONObj(jo));
            }
        }
    }

    public void updateGoldCount() {
        // Posting to tv_gold runs the update on the UI thread, so callers on other threads can use
        // this method.
        tv_gold.post(new Runnable() {
            @Override
            public void run() {
                tv_gold.setText(KGCMS.getInstance().getConfig().getGoldCount());
            }
        });
    }

    public String getTitleText() {
        return tv_title.getText().toString();
    }

    @Override
    protected void onAttached() {
        // With no windowBg configured the bundled asset is shown; otherwise the same asset is used
        // as placeholder and error fallback.
        if (TextUtils.isEmpty(KGCMS.getInstance().getConfig().windowBg)) {
            ImgLoader.load("android_asset://kg_cms__gift_bg.png").into(iv_bg);
        } else {
            ImgLoader.load(KGCMS.getInstance().getConfig().windowBg)
                    .placeholder("android_asset://kg_cms__gift_bg.png")
                    .error("android_asset://kg_cms__gift_bg.png")
                    .into(iv_bg);
        }
    }

    @Override
    public void onDetached() {
        // Drops any pending refresh so it can't run after this detach.
        refreshTask = null;
        KGTools.resetAndRecycle(activity);
        // Detaching always leaves the view visible, so a later reattach starts out shown.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        // The first detach of a preloaded view returns here, before the CMS status re-init below.
        if (isIgnoreFirstClose) {
            isIgnoreFirstClose = false;
            return;
        }
        // CMS status is re-initialized only when no CMS article window is still open.
        if (null == KGWindowManager.getNativeWindow(KGCmsView.class)) {
            KGCMS.getInstance().initCmsStatus(false);
        }
    }

    /**
     * Once any page has finished, refresh calls the page's "refresh" JS API at once. Before that
     * it shows the spinner and stores a task that repeats this call after onPageFinished. A null
     * webView, which follows finish(), makes it log and return.
     */
    public void refresh(String params) {
        if (webView == null) {
            KGLog.w("[sdk-log-cms]", "[KGGiftView|refresh]==> webView is null");
            return;
        }
        if (initLoadEnd) {
            webView.callJSApi("refresh", params);
            kg_loading.setVisibility(View.GONE);
        } else {
            KGLog.w("[sdk-log-cms]", "[KGGiftView|refresh]==> initLoadEnd == false");
            kg_loading.setVisibility(View.VISIBLE);
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    KGLog.i("[sdk-log-cms]", "[KGGiftView|refresh|run]==> run delayed refresh task");
                    kg_loading.setVisibility(View.GONE);
                    refresh(params);
                }
            };
        }
    }

    /**
     * Closes the window first and then destroys the WebView, storing the returned value in
     * webView, which refresh() checks for null.
     */
    public void finish() {
        closeCurrentWindow();
        webView = KGTools.destroyWebView(fl_webview, webView);
        KGLog.i("[sdk-log-cms]", "[KGGiftView|finish]==> finish window: " + getWindowIdentifier());
    }

}
