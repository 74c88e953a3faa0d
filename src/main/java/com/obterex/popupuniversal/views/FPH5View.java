/*
 * Shows a popup page full screen: a tinted backdrop view fills the group, a web view loads the URL
 * while the group stays GONE, and the group becomes visible once the page finishes. A 10-second
 * timer, page, HTTP, SSL and renderer errors, the close button and certain intercepted URL paths
 * all lead to closing the view. Closing detaches the group, and onDetached then cancels pending
 * timers, destroys the web view and reports onClosed to the callback. JavaScript calls from the
 * page are forwarded to the same callback.
 */
package com.obterex.popupuniversal.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.milavia.sdk.base.widget.fun_view.FunWebView;
import com.obterex.popupuniversal.PopupUniversalSDK;
import com.obterex.popupuniversal.bean.EventDetails;
import com.obterex.popupuniversal.interfaces.FPNoticeCallback;
import com.obterex.sdk.h5.FunH5SDK;
import com.obterex.sdk.img_loader.ImgLoader;

import java.util.HashMap;
import java.util.Map;

public class FPH5View extends FunViewGroup<FPH5View> implements View.OnClickListener {
    /**
     * Timeout in milliseconds, so the page gets 10 seconds to finish loading.
     */
    private static final long TIME_OUT = 10000;
    private final Handler mHandler = new Handler();
    /**
     * True from startTimeout until onPageFinished; volatile because it is read inside the posted
     * runnable.
     */
    private volatile boolean isTimeOut;
    /**
     * Set only by a main-frame HTTP error and checked when the page finishes, so a failing page
     * closes the popup instead of being shown.
     */
    private boolean isWebHttpError = false;
    /**
     * Closes the popup only if no page finished since the timer was started; otherwise it does
     * nothing.
     */
    private final Runnable webViewTimeout = new Runnable() {
        @Override
        public void run() {
            if (isTimeOut) {
                loadErrorPage("TimeOut");
            }
        }
    };
    private final String openUrl;
    private EventDetails eventDetails;
    protected final View mRootView;
    protected FunWebView mWebView;
    protected FPNoticeCallback fpNoticeCmsCallback;
    protected Map<String, String> mTmpData = new HashMap<>();
    /**
     * Assigned during field initialization, which runs after super() but before the constructor
     * body, so realSize is ready for the layout code below; a subclass override of initRealSize
     * runs before that subclass's own fields are set.
     */
    protected final FunSizeAdapter mSizeAdapter = initRealSize();

    private final ImageView ivClose;

    public static FPH5View create(Context context, String url, EventDetails eventDetails, FPNoticeCallback callback) {
        return new FPH5View(context, url, eventDetails, callback);
    }

    /**
     * The order matters: the backdrop is added first so the web view and close button draw above
     * it, and the web view is loaded before the close button is built.
     */
    protected FPH5View(final Context context, final String openUrl, EventDetails eventDetails, final FPNoticeCallback callback) {
        super(context);
        this.fpNoticeCmsCallback = callback;
        this.openUrl = openUrl;
        this.eventDetails = eventDetails;

        mRootView = new View(context);
        mRootView.setId(FunResUtil.generateViewId());
        addView(mRootView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A tap on the backdrop closes without the BI event that the close button sends.
        mRootView.setOnClickListener(v -> closeCurrentView());
        RelativeLayout.LayoutParams viewSpec = new RelativeLayout.LayoutParams(mSizeAdapter.realSize(50F), mSizeAdapter.realSize(50F));
        viewSpec.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Any failure while creating or configuring the web view closes the popup at once, but the
        // close button below is still built.
        try {
            mWebView = FunH5SDK.getInstance().create();
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            FunH5SDK.getInstance().setWebViewClient(mWebView, new FunH5SDK.FunWebViewClient() {
                @Override
                public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    // Clearing the flag makes a pending timeout runnable do nothing.
                    isTimeOut = false;
                    if (isWebHttpError) {
                        loadErrorPage("WebHttpError");
                    } else {
                        if (getVisibility() != VISIBLE) {
                            setVisibility(VISIBLE);
                        }
                        FPH5View.this.onWebViewPageFinished(webView, url);
                    }
                }

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    loadErrorPage("onReceivedError");
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    FunH5SDK.FunWebViewClient.super.onReceivedHttpError(view, request, errorResponse);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Only main-frame errors count; a failed image or script on the page does
                        // not close the popup.
                        if (request.isForMainFrame()) {
                            isWebHttpError = true;
                        }
                    }
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // The renderer crash is handled here by closing the popup, so the system
                    // does not end the app.
                    loadErrorPage("onRenderProcessGone");
                    // Returning true tells the WebView that the app has dealt with the lost
                    // renderer.
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return processOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri url = null;
                    // Below Lollipop url stays null and false is returned, so the WebView loads
                    // the link itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        url = request.getUrl();
                    }
                    if (url != null) {
                        return processOverrideUrlLoading(view, url.toString());
                    }
                    return false;
                }

                @Override
                public void onJavaScriptCall(String funcName, Map<String, String> dataMap) {
                    if (callback != null) {
                        callback.onJavaScriptCallback(funcName, dataMap);
                    }
                }

                @Override
                public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                    // Closes the popup and does not call proceed on the handler.
                    loadErrorPage("onReceivedSslError");
                }
            });

            addView(mWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            FunLog.d("[FP Notice url:]" + openUrl);
            mWebView.loadUrl(openUrl);
            // Hidden until onPageFinished makes it visible, so a half-loaded page is never shown.
            setVisibility(GONE);
            setRootViewBackground(mRootView);
            startTimeout();
        } catch (Throwable e) {
            closeCurrentView();
            FunLog.e("FPNotice Error:" + e.getMessage());
            e.printStackTrace();
        }

        // Sizes are given in units of the 750x1334 design and scaled by realSize.
        int imgSize = mSizeAdapter.realSize(144F);
        ivClose = new ImageView(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ivClose.setForeground(getBgDrawable());
        } else {
            ivClose.setBackground(getBgDrawable());
        }

        RelativeLayout.LayoutParams lpNoticeClose = new RelativeLayout.LayoutParams(imgSize, imgSize);
        // When eventDetails.isArLang() is true the button goes top-left, otherwise top-right; both
        // side margins are set, so either side gets the same 50-unit gap.
        if (eventDetails != null && eventDetails.isArLang()) {
            lpNoticeClose.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            lpNoticeClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        lpNoticeClose.rightMargin = mSizeAdapter.realSize(50F);
        lpNoticeClose.topMargin = mSizeAdapter.realSize(40F);
        lpNoticeClose.leftMargin = mSizeAdapter.realSize(50F);
        addView(ivClose, lpNoticeClose);

        ivClose.setOnClickListener(this);
        ImgLoader.load("android_asset://fp-popup/sdk__web_close.png")
                .size(imgSize)
                .asBitmap()
                .into(ivClose);
    }

    @Override
    protected void onDetached() {
        // Runs on every close path, so the timeout cannot fire against a destroyed web view and
        // the callback hears onClosed once per detach.
        mHandler.removeCallbacksAndMessages(null);
        mWebView = FunWebView.destroyWebView(this, mWebView);

        if (fpNoticeCmsCallback != null) {
            fpNoticeCmsCallback.onClosed();
        }
    }

    private void loadErrorPage(String type) {
        FunLog.d("FPPopupUniversalSDK", "loadErrorPage --" + type);
        // Closes only while attached to a ViewGroup; an error raised after detaching is just
        // logged.
        if (getParent() != null && getParent() instanceof ViewGroup) {
            FunLog.i("FPPopupUniversalSDK", "loadErrorPage --close," + type);
            closeView();
        }
    }

    /**
     * Raises the flag before posting, so the runnable sees true unless the page finishes within
     * TIME_OUT.
     */
    private void startTimeout() {
        isTimeOut = true;
        mHandler.postDelayed(webViewTimeout, TIME_OUT);
    }

    protected FunSizeAdapter initRealSize() {
        return FunSizeAdapter.obtain(750, 1334);
    }

    /**
     * Overridable tint for the backdrop behind the page.
     */
    protected void setRootViewBackground(View rootView) {
        rootView.setBackgroundColor(Color.parseColor("#50000000"));
    }

    /**
     * Subclass hook, called only when the finished page had no main-frame HTTP error.
     */
    protected void onWebViewPageFinished(WebView webView, String url) {
        setVisibility(VISIBLE);
        requestLayout();
    }

    /**
     * Process H5 link
     */
    private boolean processOverrideUrlLoading(WebView webView, String url) {
        if (url.startsWith("http")) {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            switch (path) {
                case "/fp_closeH5View":
                    // Same BI call as the close button, sent before closing.
                    PopupUniversalSDK.getInstance().sdkPopupBiEvent(0, 1, eventDetails);
                    return closeView();
                case "/fp_closeLoading":
                    return true;
                case "/fp_reloadH5View":
                    // The reload restarts the timer, so a reloaded page again has 10 seconds to
                    // finish.
                    if (mWebView != null) {
                        mWebView.loadUrl(openUrl);
                        startTimeout();
                    }
                    return true;
                default:
                    break;
            }
            return false;
        } else {
            if (url.contains("/fp_closeH5View")) {
                PopupUniversalSDK.getInstance().sdkPopupBiEvent(0, 1, eventDetails);
                return closeView();
            } else if (url.contains("fp_reloadH5View")) {
                if (mWebView != null) {
                    mWebView.loadUrl(openUrl);
                    startTimeout();
                }
                return true;
            } else if (url.contains("/fp_closeLoading")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true so that callers in shouldOverrideUrlLoading also stop the navigation.
     */
    protected boolean closeView() {
        closeCurrentView();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == ivClose) {
            PopupUniversalSDK.getInstance().sdkPopupBiEvent(0, 1, eventDetails);
            closeView();
        }
    }

    /**
     * The oval mask clips the ripple to a circle over the close icon; below Lollipop null is
     * returned and the button has no press feedback.
     */
    protected Drawable getBgDrawable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            OvalShape ovalShape = new OvalShape();
            ShapeDrawable maskDrawable = new ShapeDrawable();
            maskDrawable.setShape(ovalShape);
            maskDrawable.getPaint().setColor(Color.parseColor("#000000"));
            maskDrawable.getPaint().setStyle(Paint.Style.FILL);
            ColorStateList csl = ColorStateList.valueOf(Color.parseColor("#30FFFFFF"));
            return new RippleDrawable(csl, null, maskDrawable);
        } else {
            return null;
        }
    }
}
