/*
 * Shows a full-screen VIP popup that loads a remote H5 page in one web view and switches to a
 * local error page in a second web view when loading fails. The constructor builds a background, a
 * banner and a title bar with a back button. It adds the screen size to the page URL, keeps the
 * main web view hidden until the page finishes, and starts a 15-second timeout. Page errors, SSL
 * errors and the timeout all lead to loadErrorPage. Navigations from both web views go through
 * processOverrideUrlLoading, which turns certain URL paths into close, reload and loading-dismiss
 * commands.
 */
package com.obterex.sdk.vip.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.milavia.sdk.base.widget.fun_view.FunWebView;
import com.obterex.sdk.h5.FunH5SDK;
import com.obterex.sdk.img_loader.ImgLoader;
import com.obterex.sdk.vip.FPVipPopupCallback;
import com.obterex.sdk.vip.utils.KeyBoardListener;

import java.util.HashMap;
import java.util.Map;

public abstract class FPH5View extends FunViewGroup<FPH5View> implements KeyBoardListener.OnKeyBoardChangeListener {
    /**
     * Timeout in milliseconds: 15 * 1000 = 15000.
     */
    private static final long TIME_OUT = 15 * 1000;
    private final String openUrl;
    /**
     * Set by a field initializer, so initRealSize runs right after super(context), before any
     * subclass constructor body; implementations must not read subclass fields.
     */
    protected final FunSizeAdapter mSizeAdapter = initRealSize();
    protected FunWebView mWebView;
    protected FunWebView mErrorWebView;
    protected final View mRootView;
    protected Map<String, String> mTmpData = new HashMap<>();
    protected FPVipPopupCallback fpNoticeCmsCallback;
    /**
     * Set to false when the page sends the close-loading command.
     */
    private volatile boolean isLoadingTimeOut = true;
    /**
     * True while a load is pending. startTimeout sets it and onPageFinished clears it, so the
     * timeout runnable shows the error page only when the page has not finished within TIME_OUT.
     */
    private volatile boolean isTimeOut;
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so the
     * constructor must run on a thread that has one; the timeout and the delayed error-page swap
     * both post here.
     */
    private final Handler mHandler = new Handler();
    private final Runnable webViewTimeout = new Runnable() {
        @Override
        public void run() {
            if (isTimeOut) {
                FPH5View.this.loadErrorPage();
            }
        }
    };
    /**
     * Registered in the constructor and unregistered in onDetached.
     */
    private KeyBoardListener keyBoardListener;
    /**
     * Safe insets from the display cutout on Android P and above, 0 otherwise; they are left for
     * subclasses to use.
     */
    protected int safeInsetLeft;
    protected int safeInsetRight;
    protected int safeInsetTop;

    /**
     * Only FPH5ViewImpl is built through this factory.
     */
    public static FPH5View create(Context context, String openUrl, FPVipPopupCallback callback) {
        return new FPH5ViewImpl(context, openUrl, callback);
    }

    protected FPH5View(Context context, String openUrl, FPVipPopupCallback callback) {
        super(context);
        fpNoticeCmsCallback = callback;
        this.openUrl = openUrl;
        //vip 全面屏特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && FunSdk.getActivity() != null) {
            View decorView = FunSdk.getActivity().getWindow().getDecorView();
            if (decorView != null) {
                DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    safeInsetLeft = displayCutout.getSafeInsetLeft();
                    safeInsetRight = displayCutout.getSafeInsetRight();
                    safeInsetTop = displayCutout.getSafeInsetTop();
                }
            }
        }
        keyBoardListener = new KeyBoardListener(FunSdk.getActivity());
        keyBoardListener.registerKeyBoardChangeListener(this);
        // A full-size view added first, so it lies under everything else; it is passed to
        // setRootViewBackground once the page load has begun.
        mRootView = new View(context);
        mRootView.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams rootLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mRootView, rootLayoutParams);
        //Loading
        RelativeLayout.LayoutParams lpProgress = new RelativeLayout.LayoutParams(mSizeAdapter.realSize(50), mSizeAdapter.realSize(50));
        lpProgress.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Any failure while building closes this view and logs the error instead of throwing, so
        // mWebView or mErrorWebView may stay null afterwards.
        try {
            // 背景图
            ImageView backgroundImg = new ImageView(context);
            backgroundImg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            backgroundImg.setScaleType(ImageView.ScaleType.FIT_XY);
            ImgLoader.load("android_asset://fp_vip_popup/ic__vip_background.png").into(backgroundImg);
            addView(backgroundImg);
            // banner
            ImageView bannerImg = new ImageView(context);
            bannerImg.setLayoutParams(new ViewGroup.LayoutParams(mSizeAdapter.realSize(1200), mSizeAdapter.realSize(200)));
            bannerImg.setScaleType(ImageView.ScaleType.FIT_XY);
            ImgLoader.load("android_asset://fp_vip_popup/fp__vip_banner.png").into(bannerImg);
            addView(bannerImg);

            // Title bar, 150 design units high. It needs an id because both web views are placed
            // BELOW it.
            LinearLayout tmpLayout = new LinearLayout(context);
            tmpLayout.setId(FunResUtil.generateViewId());
            ViewGroup.LayoutParams tmpLayoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mSizeAdapter.realSize(150));
            tmpLayout.setLayoutParams(tmpLayoutParams);
            tmpLayout.setOrientation(LinearLayout.HORIZONTAL);
            tmpLayout.setGravity(14);
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams lp2 =
                    new LinearLayout.LayoutParams(mSizeAdapter.realSize(150), mSizeAdapter.realSize(150));
            lp2.leftMargin = mSizeAdapter.realSize(50);
            lp2.rightMargin = mSizeAdapter.realSize(5);
            tmpLayout.addView(imageView, lp2);
            ImgLoader.load("android_asset://fp_vip_popup/ic__vip_back.png").into(imageView);
            // Closes every view in the fp_vip_popup group, which includes the loading overlay
            // shown by FPLoadingView.
            imageView.setOnClickListener((view) -> FunViewManager.closeAllView("fp_vip_popup"));
            // Title text, filled in when the page sends a url_title JavaScript call.
            TextView textView = new TextView(context);
            ViewGroup.LayoutParams textParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            textView.setLayoutParams(textParams);
            textView.setTextSize(20);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.parseColor("#FFC5C5AE"));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            tmpLayout.addView(textView);
            // Error WebView
            mErrorWebView = FunH5SDK.getInstance().create();
            mErrorWebView.setBackgroundColor(Color.TRANSPARENT);
            mErrorWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // The error view uses no cache, while the main view below keeps default caching.
            mErrorWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            // WebView
            mWebView = FunH5SDK.getInstance().create();
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setLayerType(LAYER_TYPE_HARDWARE, null);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // 错误页面的 WebViewClient
            FunH5SDK.getInstance().setWebViewClient(mErrorWebView, new FunH5SDK.FunWebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                }

                @Override
                public void onPageFinished(WebView view, String url) {

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // Returning true tells WebView the renderer crash was handled, which keeps the
                    // host app alive; closeView always returns true.
                    return closeView();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The error page gets the same command handling as the main page, so its
                    // buttons can reload or close the popup.
                    return processOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri url = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        url = request.getUrl();
                    }
                    if (url != null) {
                        return processOverrideUrlLoading(view, url.toString());
                    }
                    // Returning false lets the WebView load the URL itself.
                    return false;
                }

                @Override
                public void onJavaScriptCall(String funcName, Map<String, String> params) {
                    if (callback != null) {
                        // JavaScript calls from the error page go straight to the callback without
                        // special cases.
                        callback.onJavaScriptCallback(funcName, params);
                    }
                }
            });
            // WebViewClient
            FunH5SDK.getInstance().setWebViewClient(mWebView, new FunH5SDK.FunWebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Reveals the main web view, then clears isTimeOut so a pending timeout does
                    // nothing, calls the subclass hook, and dismisses the loading overlay.
                    if (mWebView != null && mWebView.getVisibility() != View.VISIBLE) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                    isTimeOut = false;
                    onWebViewPageFinished(view, url);
                    FPLoadingView.dismissView();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Network errors and SSL errors both lead to loadErrorPage; the
                    // SslErrorHandler is never told to proceed.
                    loadErrorPage();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    loadErrorPage();
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    return closeView();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return processOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri url = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        url = request.getUrl();
                    }
                    if (url != null) {
                        return processOverrideUrlLoading(view, url.toString());
                    }
                    return false;
                }

                @Override
                public void onJavaScriptCall(String funcName, Map<String, String> params) {
                    // url_title 包含标题，特殊处理
                    if (funcName.equals("url_title") && params.containsKey("title")) {
                        // The title is used here and returns early, so url_title calls that carry
                        // a title never reach the callback.
                        String title = params.get("title");
                        textView.setText(title);
                        return;
                    }
                    if (callback != null) {
                        callback.onJavaScriptCallback(funcName, params);
                    }

                }
            });
            // Subclass hooks run before the web view is added to the layout.
            setWebViewLayoutParams(mWebView);
            setWebViewBackground(mWebView);
            // Both web views share this one LayoutParams object, so the bottom margin that
            // keyBoardShow writes is held in the object mErrorWebView uses as well.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.BELOW, tmpLayout.getId());
            addView(mWebView, layoutParams);
            addView(mErrorWebView, layoutParams);
            // The title bar is added after the web views, so it draws above them.
            addView(tmpLayout);
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            // Parameters are joined with "&", so openUrl must already carry a query string. The
            // height leaves out the title bar: on a 1920-pixel-high screen where realSize(150) is
            // 225, screen_height is 1695.
            String url = openUrl + "&screen_width=" + dm.widthPixels;
            url = url + "&screen_height=" + (dm.heightPixels - mSizeAdapter.realSize(150));
            FunLog.d("[FPH5 url:]" + url);
            mWebView.loadUrl(url);
            // Both web views stay invisible until onPageFinished or loadErrorPage shows one of
            // them.
            mErrorWebView.setVisibility(INVISIBLE);
            mWebView.setVisibility(INVISIBLE);
            setRootViewBackground(mRootView);
            // The timeout starts only after the load has begun.
            startTimeout();
        } catch (Throwable e) {
            closeCurrentView();
            FunLog.e("FPH5 Error:" + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Points to the bundled error page. A current-millis time_stamp makes each call's URL
     * different, and the error text and button label go in as query parameters.
     */
    private String getErrorHtmlPath(String errMsg, String btnText) {
        return "file:///android_asset/vip_popup_error/index.html?time_stamp=" + System.currentTimeMillis() +
                "&text_error=" + errMsg + "&text_btn=" + btnText;
    }

    @Override
    public void keyBoardShow(int height) {
        // Sets the bottom margin to the keyboard height, so the web view ends above the keyboard;
        // the cast works because the view was added with RelativeLayout.LayoutParams.
        if (mWebView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
            params.bottomMargin = height;
            mWebView.setLayoutParams(params);
        }
    }

    @Override
    public void keyBoardHide(int height) {
        if (mWebView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
            // Always resets the margin to 0, whatever height is passed in.
            params.bottomMargin = 0;
            mWebView.setLayoutParams(params);
        }
    }

    @Override
    protected void onDetached() {
        // Pending handler callbacks (the timeout and the delayed error-page swap) are removed
        // before the web views are destroyed, so neither runs against a destroyed view.
        keyBoardListener.unRegisterKeyBoardChangeListener();
        mHandler.removeCallbacksAndMessages(null);
        // Each field takes whatever destroyWebView returns.
        mWebView = FunWebView.destroyWebView(this, mWebView);
        mErrorWebView = FunWebView.destroyWebView(this, mErrorWebView);
        if (fpNoticeCmsCallback != null) {
            fpNoticeCmsCallback.onClosed();
        }
    }

    /**
     * Hides and blanks the main view, then after 1 second shows the error view and dismisses the
     * loading overlay. The error page loads only if the error view has no URL yet, so a later
     * failure re-shows the page already there.
     */
    private void loadErrorPage() {
        if (mErrorWebView != null) {
            mWebView.setVisibility(GONE);
            mWebView.loadUrl("about:blank");
            mHandler.postDelayed(() -> {
                mErrorWebView.setVisibility(VISIBLE);
                Uri.parse(openUrl);
                String[] params = openUrl.split("[?]");
                if (params.length == 2) {
                    if (mErrorWebView.getUrl() == null || mErrorWebView.getUrl().isEmpty()) {
                        mErrorWebView.loadUrl(getErrorHtmlPath(FunResUtil.getString("fp_vip_popup__load_failed"), FunResUtil.getString(
                                "fp_vip_popup__confirm")) + "&" + params[1]);
                    }
                } else {
                    if (mErrorWebView.getUrl() == null || mErrorWebView.getUrl().isEmpty()) {
                        mErrorWebView
                                .loadUrl(getErrorHtmlPath(FunResUtil.getString("fp_vip_popup__load_failed"), FunResUtil.getString("fp_vip_popup__confirm")));
                    }
                }
                FPLoadingView.dismissView();
            }, 1000);
        }
    }

    private void startTimeout() {
        // Sets the flag before posting, so the runnable sees it as true when it fires, unless a
        // page finished in between.
        isTimeOut = true;
        mHandler.postDelayed(webViewTimeout, TIME_OUT);
    }

    private boolean processOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http")) {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            switch (path) {
                case "/fp_closeH5View":
                    return closeView();
                case "/fp_reloadH5View":
                    // Reload shows the overlay, hides both views, reloads openUrl and starts a new
                    // timeout; the command is consumed even when mWebView is null.
                    FPLoadingView.showView();
                    if (mWebView != null) {
                        mWebView.setVisibility(View.GONE);
                        mErrorWebView.setVisibility(View.GONE);
                        mWebView.loadUrl(openUrl);
                        startTimeout();
                    }
                    return true;
                case "/fp_closeLoading":
                    // Dismisses the overlay the page no longer needs.
                    isLoadingTimeOut = false;
                    FPLoadingView.dismissView();
                    return true;
                default:
                    return false;
            }
        } else {
            if (url.contains("/fp_closeH5View")) {
                return closeView();
            } else if (url.contains("fp_reloadH5View")) {
                if (mWebView != null) {
                    FPLoadingView.showView();
                    mWebView.setVisibility(View.GONE);
                    mErrorWebView.setVisibility(View.GONE);
                    mWebView.loadUrl(openUrl);
                    startTimeout();
                }
                return true;
            } else if (url.contains("/fp_closeLoading")) {
                isLoadingTimeOut = false;
                FPLoadingView.dismissView();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true so callers can return it directly as "handled" from URL handling and
     * onRenderProcessGone.
     */
    protected boolean closeView() {
        closeCurrentView();
        return true;
    }

    /**
     * Called in the constructor before the main web view is added.
     */
    protected abstract void setWebViewLayoutParams(FunWebView webView);

    protected abstract void setWebViewBackground(FunWebView webView);

    /**
     * Runs from a field initializer, before the subclass is fully built.
     */
    protected abstract FunSizeAdapter initRealSize();

    /**
     * Called after every finished page load of the main web view, after it is made visible and
     * before the loading overlay is dismissed.
     */
    protected abstract void onWebViewPageFinished(WebView view, String url);

    /**
     * Called once the main page load has begun, just before the timeout starts.
     */
    protected abstract void setRootViewBackground(View rootView);
}
