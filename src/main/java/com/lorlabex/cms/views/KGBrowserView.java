/*
 * Hosts a full-screen web page for CMS windows and bridges that page to native code. The
 * constructor builds a background image, back, close and share buttons, a loading spinner and the
 * web view, then loads openUrl with display-cutout insets appended. Every navigation passes
 * through overrideUrlLoading, which turns bridge URLs and special paths into native actions: pay
 * flows, screenshot saving and sharing, external redirects and callbacks to the registered
 * OnCMSCallback. Outside calls such as refresh and refreshPayConfig are held until the first page
 * load finishes. The attach and detach hooks send analytics and re-initialise the entry that
 * opened the window, chosen by getWindowIdentifier.
 */
package com.lorlabex.cms.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.KGCMSError;
import com.lorlabex.cms.OnCMSCallback;
import com.lorlabex.cms.PreloadViews;
import com.lorlabex.cms.R;
import com.lorlabex.cms.utils.BiUtil;
import com.lorlabex.cms.utils.ShareUtil;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.ImgLoader;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.NumberUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.premission.PermissionCallback;
import com.lorlabex.tools.premission.PermissionParam;
import com.lorlabex.tools.premission.PermissionType;
import com.lorlabex.tools.premission.PermissionUtil;
import com.lorlabex.tools.widget.IToast;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGLoadingView;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Children are added in the order background, web view container, back, close, share, spinner, so
 * each one draws above the ones added before it and the spinner ends up on top.
 */
@SuppressLint("ViewConstructor")
public class KGBrowserView extends KGViewGroup {

    private static final String TAG = "[sdk-log-cms]";
    private int REQUEST_CODE_SDCARD = 1000;
    /**
     * Entry source set through setEventFrom; it is only read as an argument to the cms_activity
     * open, close and load-failure analytics, and is null when never set.
     */
    private String                              from;
    private KGWebView                           webView;
    private Activity                            mActivity;
    /**
     * Text sent by the page through /sendSlogan; the top share button uses it as both share title
     * and share text, close analytics reads it, and getSloganText maps null to an empty string.
     */
    private String                              mSlogan;
    /**
     * URL as passed in, before the safe-area query is added; it feeds analytics and supplies the
     * reference host that isTrustedRedirect compares against.
     */
    private String openUrl;
    private ImageView iv_share;
    private FrameLayout fl_webview;
    private KGLoading2 kg_loading;
    /**
     * False until the first onPageFinished. Any finished load sets it, including about:blank and
     * the error page, and no shown code sets it back to false, so refresh calls made after that go
     * straight to the page.
     */
    private boolean initLoadEnd;
    /**
     * URL of the last main load that failed; the error page's refresh link reloads it. It stays
     * null until onReceivedError has run.
     */
    private String lastUrl;
    /**
     * Picks what the back and close buttons do, and changeDiamondCount only pushes data when it
     * equals activity2.
     */
    private String activityType;
    /**
     * One timestamp shared by the share, save-picture and pay-for-gift paths, so a tap on any of
     * them also debounces the others.
     */
    private long lastClickTime;
    /**
     * Holds at most one deferred refresh; a later refresh call before the page is ready replaces
     * it, so only the newest query is sent.
     */
    private Runnable refreshTask;
    /**
     * Same single-slot deferral as refreshTask, for setPayConf calls made before the first page
     * load finishes.
     */
    private Runnable refreshPayConfigTask;
    /**
     * Prefix that marks a bridge message from the page; any navigation that starts with it is
     * consumed and dispatched on its action query parameter.
     */
    public static final String JS_BRIDGE_PEX    = "http://obterex.game/message";

    @SuppressLint({"RtlHardcoded"})
    public KGBrowserView(final Activity mActivity, String openUrl, final String activityType) {
        super(mActivity);
        this.mActivity = mActivity;
        this.activityType = activityType;
        this.initLoadEnd = false;
        this.openUrl = openUrl;
        this.setBackgroundDrawable(null);

        ImageView iv_bg = new ImageView(mActivity);
        iv_bg.setBackgroundDrawable(null);
        iv_bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.addView(iv_bg, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The asset image sits full-size under the web view, which is given a transparent
        // background further down so this image shows through transparent parts of the page.
        ImgLoader.loadAsset("kg_cms__bg_cms.png", iv_bg);

        fl_webview = new FrameLayout(mActivity);
        fl_webview.setBackgroundDrawable(null);
        this.addView(fl_webview, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Defaults are 35dp buttons with zero margins; each of the three game-name branches
        // overrides every value, and any other game name keeps the defaults.
        int close_w = UIUtil.dp2px(mActivity, 35f);
        int close_h = UIUtil.dp2px(mActivity, 35f);
        int back_w = UIUtil.dp2px(mActivity, 35f);
        int back_h = UIUtil.dp2px(mActivity, 35f);
        int backMarginLeft = 0;
        int backMarginTop = 0;
        int closeMarginRight = 0;
        int closeMarginTop = 0;
        if ("gog".equals(KGCMS.GAME_NAME)) {
            close_w = UIUtil.dp2px(mActivity, 25f);
            close_h = UIUtil.dp2px(mActivity, 25f);
            back_w = UIUtil.dp2px(mActivity, 25f);
            back_h = UIUtil.dp2px(mActivity, 25f);
            backMarginLeft = UIUtil.dp2px(mActivity, 5f);
            backMarginTop = UIUtil.dp2px(mActivity, 5f);
            closeMarginRight = UIUtil.dp2px(mActivity, 10f);
            closeMarginTop = UIUtil.dp2px(mActivity, 10f);
        } else if ("koa".equals(KGCMS.GAME_NAME)) {
            close_w = UIUtil.dp2px(mActivity, 23f);
            close_h = UIUtil.dp2px(mActivity, 23f);
            back_w = UIUtil.dp2px(mActivity, 26f);
            back_h = UIUtil.dp2px(mActivity, 26f);
            backMarginLeft = UIUtil.dp2px(mActivity, 19f);
            backMarginTop = UIUtil.dp2px(mActivity, 4f);
            closeMarginRight = UIUtil.dp2px(mActivity, 16f);
            closeMarginTop = UIUtil.dp2px(mActivity, 7f);
        } else if("ss".equals(KGCMS.GAME_NAME)) {
            close_w = UIUtil.dp2px(mActivity, 35f);
            close_h = UIUtil.dp2px(mActivity, 35f);
            back_w = UIUtil.dp2px(mActivity, 26f);
            back_h = UIUtil.dp2px(mActivity, 26f);
            backMarginLeft = UIUtil.dp2px(mActivity, 19f);
            backMarginTop = UIUtil.dp2px(mActivity, 4f);
            closeMarginRight = UIUtil.dp2px(mActivity, 2f);
            closeMarginTop = UIUtil.dp2px(mActivity, 3f);
        }
        final View view_back;
        // The back button is built for every combination except that one game name with the
        // anniversary type; there view_back stays null and null is what setBackView receives.
        if (!("gog".equals(KGCMS.GAME_NAME) && "anniversary".equals(activityType))){
            view_back = new View(mActivity);
            Drawable ic_back = UIUtil.getDrawable(mActivity, "kg_cms__btn_back");
            LayoutParams params_back = new LayoutParams(UIUtil.getRatioWidth(ic_back, back_w), back_h);
            params_back.leftMargin = backMarginLeft;
            params_back.topMargin = backMarginTop;
            this.addView(view_back, params_back);
            view_back.setBackground(ic_back);
            view_back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    KGLog.d(TAG, "[KGBrowserView|onBack]==> click back button");
                    if (KGBrowserView.this.webView != null) {
                        if ("koaExpansion202007".equals(activityType)) {
                            KGBrowserView.this.webView.callJSApi("close",null);
                        } else if (("activity2".equals(activityType) || TextUtils.equals("loss_activity", activityType)) && KGBrowserView.this.webView.canGoBack()) {
                            webView.goBack();
                            return;
                        }
                    }
                    KGBrowserView.this.closeCurrentWindow();
                }
            });
            // For droprate the button is still built, wired and passed to setBackView, but GONE
            // keeps it hidden and out of the layout.
            if ("droprate".equals(activityType)) view_back.setVisibility(GONE);
        }else {
            view_back = null;
        }

        View view_close = new View(mActivity);
        Drawable ic_close = UIUtil.getDrawable(mActivity, "kg_cms__btn_close");
        LayoutParams params_close = new LayoutParams(UIUtil.getRatioWidth(ic_close, close_w), close_h);
        params_close.addRule(ALIGN_PARENT_RIGHT);
        params_close.rightMargin = closeMarginRight;
        params_close.topMargin = closeMarginTop;
        this.addView(view_close, params_close);
        view_close.setBackgroundDrawable(ic_close);

        view_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                KGLog.d(TAG, "[KGBrowserView|onClick]==> click close window");
                if (KGBrowserView.this.webView != null) {
                    if ("koaExpansion202007".equals(activityType)) {
                        KGBrowserView.this.webView.callJSApi("close",null);
                    }
                    if (TextUtils.equals("activity2", activityType)) {
                        KGBrowserView.this.webView.callJSApi("refresh",null);
                    }
                }
                KGBrowserView.this.closeCurrentWindow();
            }
        });

        iv_share = new ImageView(mActivity);
        int share_l = UIUtil.dp2px(mActivity, 35f);
        int share_p = UIUtil.dp2px(mActivity, 3f);
        iv_share.setBackgroundDrawable(null);
        iv_share.setPadding(share_p, share_p, share_p, share_p);
        iv_share.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable ic_share = UIUtil.getDrawable(mActivity, "kg_cms__btn_share");
        LayoutParams params_share = new LayoutParams(UIUtil.getRatioWidth(ic_share, share_l), share_l);
        params_share.addRule(ALIGN_PARENT_RIGHT);
        // The right margin is the close width plus the share width, so the share icon's right edge
        // sits that far from the parent's right edge. With both icons 35dp wide the share icon
        // covers 70dp to 105dp from the edge, leaving a 35dp strip beside the close button.
        params_share.rightMargin = params_close.width + params_share.width;
        this.addView(iv_share, params_share);
        iv_share.setImageDrawable(ic_share);
        // Stays hidden until the page sends /sendSlogan with share_switch equal to 1.
        iv_share.setVisibility(GONE);
        iv_share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                KGBrowserView.this.clickTopShareView();
            }
        });

        NotchWebView webView = new NotchWebView(mActivity);
        this.webView = webView;
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
        fl_webview.addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.setBackView(view_back);
        webView.setCloseView(view_close);

        kg_loading = new KGLoading2(mActivity);
        LayoutParams params_loading = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params_loading.addRule(CENTER_IN_PARENT);
        // Added after the web view, so it draws over the page while loading.
        this.addView(kg_loading, params_loading);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The spinner is hidden at 90 percent progress instead of waiting for
                // onPageFinished. The visibility check makes the share button's re-enable and
                // filter reset run only once per time the spinner is shown.
                if (newProgress >= 90 && kg_loading.getVisibility() == VISIBLE) {
                    kg_loading.setVisibility(GONE);
                    iv_share.setEnabled(true);
                    iv_share.clearColorFilter();
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KGLog.i(TAG, "[KGBrowserView|onPageStarted]==> url: ", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.i(TAG, "[KGBrowserView|onPageFinished]==> " + getWindowIdentifier() + " & url: " + url);
                initLoadEnd = true;
                if (refreshTask != null) {
                    post(refreshTask);
                    refreshTask = null;
                }
                if (refreshPayConfigTask != null) {
                    post(refreshPayConfigTask);
                    refreshPayConfigTask = null;
                }

                if (kg_loading.getVisibility() == VISIBLE) {
                    kg_loading.setVisibility(GONE);
                    iv_share.setEnabled(true);
                    iv_share.clearColorFilter();
                }

                // If the settings have automatic image loading off, it is switched on after the
                // first finished load so that images on the page are fetched.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                // Only acts for activity2 views; see changeDiamondCount.
                changeDiamondCount();
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
                KGLog.w(TAG, "[KGBrowserView|onReceivedError]==> desc: " + description + "; failingUrl: " + failingUrl + "; errorCode: " + errorCode);
                lastUrl = failingUrl;

                try {
                    view.stopLoading();
                    view.clearView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                view.loadUrl("about:blank");
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl(KGCMS.getInstance().getConfig().getErrorHtmlPath(view.getWidth()));
                    }
                });
                // Failure analytics depend on the window id; droprate reads its stored properties
                // here without removing them, since onDetached removes them later.
                if("cms_anniversary".equals(getWindowIdentifier())) {
                    BiUtil.get().webLoadFailed("Biography");
                } else if ("cms_activity".equals(getWindowIdentifier())){
                    BiUtil.get().loadGameActivityFailed(openUrl, from);
                } else if ("droprate".equals(getWindowIdentifier())) {
                    JSONObject data = (JSONObject)KGTools.getProperties("droprate");
                    if (data != null) {
                        BiUtil.get().openProbabilityError(
                                data.optString("targetKey"),
                                data.optString("bi_track_key")
                        );
                    }
                }
            }

            @TargetApi(26)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w(TAG, "[KGBrowserView|onRenderProcessGone]");
                // The dead web view is destroyed with its window. A preloaded view is let go, so
                // the next CMS status check builds a new one.
                PreloadViews preloadViews = KGCMS.getInstance().getPreloadViews();
                if (preloadViews.findBrowserViewById(getWindowIdentifier()) == KGBrowserView.this) {
                    preloadViews.destroyBrowserView(getWindowIdentifier());
                } else {
                    finish();
                }
                // Returning true tells WebView the app has handled the dead renderer, so the app
                // process is not killed along with it.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                KGLog.i(TAG, "[KGBrowserView|shouldOverrideUrlLoading|1]==> url: ", url);
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();
                KGLog.i(TAG, "[KGBrowserView|shouldOverrideUrlLoading|2]==> url: ", url);

                if (overrideUrlLoading(view, uri, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

        });


        KGLog.i(TAG, "[KGBrowserView]==> openUrl: " + openUrl);
        // The first load carries the cutout insets so the page can lay out around a notch.
        webView.loadUrl(setSafeArea(openUrl));
    }

    /**
     * From API 28 on, appends the left and right safe insets read from the decor view's display
     * cutout. Example: "page.html" with a 0px left inset and an 88px right inset becomes
     * "page.html?screen_safe_left=0&screen_safe_right=88". Without a cutout both values are 0, and
     * below API 28 the URL is returned unchanged.
     */
    private String setSafeArea(String openUrl) {
        if (Build.VERSION.SDK_INT >= 28) {
            int leftSize = 0;
            int rightSize = 0;
            View decorView = mActivity.getWindow().getDecorView();
            if (decorView != null) {
                DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                if (displayCutout != null) {
                    //获取左右刘海值
                    leftSize = displayCutout.getSafeInsetLeft();
                    rightSize = displayCutout.getSafeInsetRight();
                }
            }
            // Uses & when the URL already has a query, so "a?x=1" becomes
            // "a?x=1&screen_safe_left=...".
            String flog = openUrl.contains("?") ? "&" : "?";
            openUrl =  openUrl + flog + "screen_safe_left=" + leftSize;
            openUrl += "&screen_safe_right=" + rightSize;
        }
        return openUrl;
    }


    public void setEventFrom(String from){
        this.from = from;
    }

    /**
     * Posted so the share flow runs after the click has been dispatched. It screenshots the whole
     * web view and shares it with mSlogan as both title and text.
     */
    private void clickTopShareView() {
        post(new Runnable() {
            @Override
            public void run() {
                // The share-target list is checked before any screenshot is taken, so with no
                // social apps installed only the hint dialog appears and no file is written.
                final List<ActivityInfo> shareTargetInfo = ShareUtil.getShareTargetInfo(mActivity, true);
                if (shareTargetInfo.isEmpty()) {
                    final KGHintView hintView = new KGHintView(mActivity);
                    hintView.setTitleText(R.string.kg_cms__none_social_app_title)
                        .setMessage(R.string.kg_cms__none_social_app_content)
                        .setOnlyOneButton()
                        .setFirstBtnText(R.string.kg_cms__ok)
                        .setFirstBtnBackground(UIUtil.getDrawableId(mActivity, "kg_cms__btn_red"))
                        .setOnFirstBtnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hintView.close();
                            }
                        }).show();
                    return;
                }

                // Null means the capture failed and saveViewDraw2File has already shown the
                // failure toast.
                final File bmp = saveViewDraw2File(webView);
                if (bmp != null) {
                    // A share view that is already open blocks a second one; the screenshot file
                    // written just before is still left on disk.
                    if (KGWindowManager.getNativeWindow(KGShareView.class) == null) {
                        KGShareView shareView = new KGShareView(mActivity);
                        shareView.setPhotoPreferred();
                        shareView.setShareData(mSlogan, mSlogan, bmp, shareTargetInfo);
                        KGShareView.showShareView(mActivity, shareView);
                    }
                }
            }
        });
    }

    /**
     * Returns true when the URL was handled natively, which stops the WebView from navigating, and
     * false to let WebView load it. Checks run in a fixed order: the bridge prefix first, then
     * path matches, then one exact URL used by the error page's refresh link. A null Uri is parsed
     * from urlStr.
     */
    private boolean overrideUrlLoading(final WebView view, Uri url, String urlStr) {

        if (url == null) {
            url = Uri.parse(urlStr);
        }
        final String path = url.getPath();
        String urlString = url.toString();
        // Read once here and compared against lastClickTime by the share and save-picture
        // debounces below.
        long currentTimeMillis = System.currentTimeMillis();

        // Every bridge URL is consumed and returns true, including actions the switch does not
        // list.
        if (!TextUtils.isEmpty(urlString) && urlString.startsWith(JS_BRIDGE_PEX)) {
            final String cmsAction = url.getQueryParameter("action");
            switch (cmsAction) {
                case "play": {
                    String activityType = url.getQueryParameter("event");
                    // For play, only the gog4th event has an effect; any other event value is
                    // consumed with no action.
                    if ("gog4th".equals(activityType)) {
                        toGamePlayGC();
                    }
                    break;
                }
                case "cms_game_pay":
                    // A mask is shown first, when none is open, to block input until the host
                    // responds or maskCancelSeconds pass; the pay-channel choice is then offered
                    // on top of it.
                    if (KGWindowManager.getNativeWindow(KGMaskView.class) == null) {
                        KGMaskView maskView = new KGMaskView(mActivity);
                        maskView.setCancelable(false);
                        KGCMSConfig config = KGCMS.getInstance().getConfig();
                        maskView.showAndAutoClose(config.maskCancelSeconds);
                    }
                    String params = url.getQueryParameter("params");
                    showPayChannelSelectView(params);
                    break;
                case "diamond_not_enough":
                    callbackObterexPay();
                    break;
            }
            return true;
        } else if ("/shareActivity".equals(path) && currentTimeMillis - lastClickTime > 500) {
            lastClickTime = currentTimeMillis;
            clickWebShare(view, url);
            return true;
        } else if ("/savePicture".equals(path) && currentTimeMillis - lastClickTime > 500) {
            // The save-picture analytics event fires on the tap itself, before the permission
            // prompt, so it counts attempts whatever the user answers.
            final String shareType = url.getQueryParameter("type");
            if ("cms_anniversary".equals(getWindowIdentifier())){
                BiUtil.get().savePicture("save_picture_event", shareType, null);
            }
            lastClickTime = currentTimeMillis;
            final Uri finalUrl = url;
            // Saving goes ahead only when every entry in the results map equals 1; any other value
            // for any permission shows the permission toast.
            PermissionUtil.requestPermissions(mActivity, new PermissionParam(PermissionType.PERMISSION_STORAGE), new PermissionCallback() {
                @Override
                public void onPermission(Map<PermissionType, Integer> results) {
                    boolean isAllow = true;
                    for (Integer result : results.values()) {
                        if (result.intValue() != 1) {
                            isAllow = false;
                            break;
                        }
                    }
                    if (isAllow) {
                        KGLog.i(TAG, "[KGBrowserView|savePicture]==> get all permission succeed");
                        saveImageToSystemDcim(view, finalUrl, shareType);
                    } else {
                        IToast.show(mActivity,
                                UIUtil.getText(mActivity, R.string.kg_cms__toast_save_picture_permission_failed),
                                UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                    }
                }
            });
            return true;
        } else if ("/redirect".equals(path)) {
            // The target comes from the url query parameter and must pass isTrustedRedirect; a
            // rejected target is still consumed so WebView does not open it.
            String urlTemp = url.getQueryParameter("url");
            if (!isTrustedRedirect(view, urlTemp)) {
                KGLog.w(TAG, "[KGBrowserView|overrideUrlLoading]==> redirect ignored");
                return true;
            }
            // The query parameter is decoded and appended after the built-in fields, letting the
            // page add its own parameters.
            String param = KGHttp.getDecodeParameter(urlString, "query");

            KGCMSConfig config = KGCMS.getInstance().getConfig();
            // Appends the user token, server id, encoded game user name, language, platform,
            // package channel, SDK version and a millisecond timestamp from the config. Only the
            // game user name goes through KGHttp.encode; the other values are appended as they
            // are.
            StringBuilder sb = new StringBuilder().append(urlTemp);
            sb.append("?token=").append(config.userInfo.anniToken);
            sb.append("&kingdom=").append(config.userInfo.serverId);
            sb.append("&lordname=").append(KGHttp.encode(config.userInfo.gameUserName));
            sb.append("&lang=").append(config.userInfo.lang);
            sb.append("&platform=").append("android");
            sb.append("&pkg_channel=").append(config.userInfo.pkgChannel);
            sb.append("&sdk=").append(config.sdkVersion);
            sb.append("&time_stamp=").append(System.currentTimeMillis());
            if (!TextUtils.isEmpty(param)) {
                sb.append('&').append(param);
            }

            String openUrl = sb.toString();
            // the full url carries the user token, so only the target is logged
            KGLog.i(TAG, "[KGBrowserView|overrideUrlLoading]==> redirectUrl: ", urlTemp);

            // The finished URL is handed to whatever app handles ACTION_VIEW; if starting it
            // throws, for example when no app can open it, the error is logged and the analytics
            // below still fire.
            Uri content_uri = Uri.parse(openUrl);
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(content_uri);
                mActivity.startActivity(intent);
            } catch (Exception e) {
                KGLog.w(TAG, "[KGBrowserView|overrideUrlLoading]==> open browser failed");
            }
            if("cms_anniversary".equals(getWindowIdentifier())) {
                BiUtil.get().clickAnniversaryImageCollection(urlTemp);
            }

            return true;
        } else if ("http://lorlabex.cms.com/refresh".equals(urlString)) {
            view.stopLoading();
            view.loadUrl(lastUrl);
            if ("cms_anniversary".equals(getWindowIdentifier())) {
                BiUtil.get().clickWebErrorRefresh("Biography");
            }
            return true;
        } else if ("/sendSlogan".equals(path)) {
            // A later /sendSlogan replaces the slogan. A share_switch of 1 shows the share button,
            // and no other value hides it again.
            mSlogan = url.getQueryParameter("slogan");
            final String shareSwitch = url.getQueryParameter("share_switch");
            if ("1".equals(shareSwitch)) {
                iv_share.setVisibility(VISIBLE);
            }
            return true;
        } else if ("/payForGift".equals(path)) {
            // A tap less than 1000 ms after the previous recorded click is swallowed and moves the
            // timestamp forward, so a burst of quick taps keeps extending the window.
            final long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < 1000L) {
                lastClickTime = clickTime;
                return true;
            }
            final String window_id = url.getQueryParameter("window_id");
            final String cms_product_id = url.getQueryParameter("cms_product_id");
            final String iap_id = url.getQueryParameter("iap_id");
            final String pay_id = url.getQueryParameter("product_id");
            final String groupname = url.getQueryParameter("groupname");
            url.getQueryParameter("limited_purchase_quantity");
            final String position = url.getQueryParameter("position");
            final String bi = KGHttp.getDecodeParameter(urlString, "bi");

            KGCMSConfig config = KGCMS.getInstance().getConfig();
            // With no pay channels configured the pay callback is sent straight away with channel
            // default. Otherwise a KGPayChannelView is opened when none is showing, and its close
            // listener passes the chosen channel, cast to String, to showMaskAndCallback.
            // Analytics fire in both branches, but not when a channel view is already open.
            if (config.supportPayChannel.isEmpty()) {
                showMaskAndCallback(window_id, cms_product_id, iap_id, pay_id, groupname, null);
                BiUtil.get().clickPayForPersonalizedGift(position, bi);
            } else if (KGWindowManager.getNativeWindow(KGPayChannelView.class) == null) {
                KGPayChannelView payChannelView = new KGPayChannelView(mActivity);
                payChannelView.setOnKGViewClosedListener(new OnKGViewClosedListener() {
                    @Override
                    public void onClosed(Object obj) {
                        showMaskAndCallback( window_id, cms_product_id, iap_id, pay_id, groupname, (String) obj);
                    }
                });
                KGTools.showKGView(mActivity, payChannelView);
                BiUtil.get().clickPayForPersonalizedGift(position, bi);
            }
            return true;
        } else if ("/videoStatus".equals(path)) {
            // Forwards the page's sound state to the host as a soundControl callback; the query
            // value goes through NumberUtil.toInt first.
            OnCMSCallback cmsCallback = KGCMS.getInstance().getKGCMSCallback();
            if (cmsCallback != null) {
                int soundStatus = NumberUtil.toInt(url.getQueryParameter("soundStatus"));
                JSONObject data = new JSONObject();
                JsonUtil.put(data,"type", "soundControl");
                JsonUtil.put(data,"soundStatus",soundStatus);
                JSONObject callbackData = KGCMSError.None.toJSONObj(data);
                cmsCallback.onCMSCallback(callbackData);
            }
            return true;
        } else if ("/paramsForFront".equals(path)) {
            // A non-empty target_type closes every native window and sends openGameUI. Otherwise a
            // non-empty dashboard_type hides cms_activity2 and sends openGameScoreUI. With
            // neither, the callback carries only param. The raw query string is sent as param in
            // every case.
            String query = url.getQueryParameter("query");
            JSONObject jsonObject = JsonUtil.buildJSONObject(query);
            String target_type = jsonObject.optString("target_type","");
            String dashboard_type = jsonObject.optString("dashboard_type","");

            OnCMSCallback cmsCallback = KGCMS.getInstance().getKGCMSCallback();
            JSONObject data = new JSONObject();
            if (!TextUtils.isEmpty(target_type)) {
                JsonUtil.put(data,"type", "openGameUI");
                KGWindowManager.cleanAllNativeWindow();
            } else if (!TextUtils.isEmpty(dashboard_type)) {
                JsonUtil.put(data,"type", "openGameScoreUI");
                KGWindowManager.hideWindow("cms_activity2");
            }
            JsonUtil.put(data,"param", query);
            JSONObject callbackData = KGCMSError.None.toJSONObj(data);
            if (cmsCallback != null) {
                cmsCallback.onCMSCallback(callbackData);
            }
            return true;
        }

        return false;
    }

    /**
     * Allows a redirect only when the page now showing has the same host as openUrl, compared
     * case-insensitively, and the target's scheme is http or https. String.valueOf turns a null
     * into the text null, which parses to a Uri with no host and no scheme, so a missing page URL
     * fails the first test and a missing target fails the second.
     */
    private boolean isTrustedRedirect(WebView view, String target) {
        Uri page = Uri.parse(String.valueOf(view.getUrl()));
        Uri home = Uri.parse(String.valueOf(this.openUrl));
        Uri dest = Uri.parse(String.valueOf(target));
        String scheme = dest.getScheme();
        return page.getHost() != null && page.getHost().equalsIgnoreCase(home.getHost())
                && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
    }

    /**
     * The default channel is used without asking when the config lists no channels or when params
     * has isUseDiamond equal to 1. Otherwise the channel list from the common view package is
     * shown.
     */
    private void showPayChannelSelectView(final String params) {
        KGCMSConfig kgcmsConfig = KGCMS.getInstance().getConfig();
        final List<String> supportPayChannel = kgcmsConfig.supportPayChannel;
        int isUseDiamond = JsonUtil.buildJSONObject(params).optInt("isUseDiamond", 0);
        if (supportPayChannel == null || supportPayChannel.isEmpty() || isUseDiamond == 1) {
            selectPayTypeCall("default", params);
            return;
        }
        // This is a different KGPayChannelView from the one used by /payForGift. On an item click
        // it closes itself by class and forwards the clicked item as the channel.
        new com.lorlabex.common.view.impl.KGPayChannelView()
                .setPayChannel(supportPayChannel)
                .setOnClickItemListener(new OnKGViewClosedListener() {
                    @Override
                    public void onClosed(Object obj) {
                        KGWindowManager.closeWindow(com.lorlabex.common.view.impl.KGPayChannelView.class);
                        selectPayTypeCall(obj, params);
                    }
                }).show();
    }

    /**
     * The host receives type cms_game_pay with params as a JSON string: the page's params plus
     * payChannel, and isUseDiamond taken from the config only when the page did not send one.
     * Example: params {"id":1} with channel default becomes
     * "{\"id\":1,\"payChannel\":\"default\",\"isUseDiamond\":...}". Without a registered callback
     * nothing is sent.
     */
    private void selectPayTypeCall(Object obj, String params) {
        OnCMSCallback cmsCallback = KGCMS.getInstance().getKGCMSCallback();
        if (cmsCallback != null) {
            JSONObject paramsData = new JSONObject();
            JsonUtil.put(paramsData, "type", "cms_game_pay");
            JSONObject dataJson = JsonUtil.buildJSONObject(params);
            JsonUtil.put(dataJson, "payChannel", obj);
            if (!dataJson.has("isUseDiamond")){
                JsonUtil.put(dataJson, "isUseDiamond", KGCMS.getInstance().getConfig().isUseDiamond);
            }
            JsonUtil.put(paramsData, "params", dataJson.toString());
            JSONObject callbackData = KGCMSError.None.toJSONObj(paramsData);
            cmsCallback.onCMSCallback(callbackData);
        }
    }

    /**
     * Tells the host to open its own pay flow with type openObterexPay; nothing happens when no
     * callback is registered.
     */
    private void callbackObterexPay(){
        OnCMSCallback cmsCallback = KGCMS.getInstance().getKGCMSCallback();
        if (cmsCallback != null) {
            JSONObject paramData = new JSONObject();
            JsonUtil.put(paramData, "type", "openObterexPay");
            JSONObject callbackData = KGCMSError.None.toJSONObj(paramData);
            cmsCallback.onCMSCallback(callbackData);
        }
    }

    /**
     * Both branches capture the page region described by uri into a file named by
     * FileUtil.buildPictureName. Failure toasts and analytics for the capture step come from
     * savePicture2File; this method adds them for the gallery step.
     */
    private void saveImageToSystemDcim(final WebView view, Uri uri, final String type) {
        String fileName = FileUtil.buildPictureName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the image is written to the app cache first, a MediaStore row is
            // then inserted under DCIM, and the bytes are copied through the content resolver,
            // because direct writes to shared DCIM are not used on these versions.
            File cacheDir = FileUtil.getFilesCacheDir(getContext(), "cms");
            // 保存到缓存目录
            File file = new File(cacheDir, fileName);
            if (savePicture2File(view, uri, type, file, true)) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

                Uri imageUuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver cr = getContext().getContentResolver();
                // A null from insert means no gallery entry was created; the user gets the failure
                // toast and the anniversary window logs a Failure.
                uri = cr.insert(imageUuri, values);
                if (uri == null) {
                    CharSequence toastHint = UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_failed);
                    IToast.show(mActivity, toastHint, UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                    if ("cms_anniversary".equals(getWindowIdentifier())) {
                        BiUtil.get().savePicture("save_picture_done_event", type,"Failure");
                    }
                    return;
                }

                // b、复制保存到相册
                InputStream is = null;
                OutputStream os = null;
                try {
                    os = cr.openOutputStream(uri);
                    if (os == null) {
                        CharSequence toastHint = UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_failed);
                        IToast.show(mActivity, toastHint, UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                        if ("cms_anniversary".equals(getWindowIdentifier())) {
                            BiUtil.get().savePicture("save_picture_done_event", type,"Failure");
                        }
                        return;
                    }
                    is = new FileInputStream(file);
                    // Copies the cached file in 1024-byte chunks until read returns -1, then
                    // flushes before reporting success.
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                    os.flush();

                    CharSequence toastHint = UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_succeed);
                    IToast.show(mActivity, toastHint, UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                    if ("cms_anniversary".equals(getWindowIdentifier())) {
                        BiUtil.get().savePicture("save_picture_done_event", type, "Success");
                    }
                } catch (Exception e) {
                    CharSequence toastHint = UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_failed);
                    IToast.show(mActivity, toastHint, UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                    if ("cms_anniversary".equals(getWindowIdentifier())) {
                        BiUtil.get().savePicture("save_picture_done_event", type,"Failure");
                    }
                } finally {
                    // Runs on every exit, including the early return when openOutputStream gives
                    // null, at which point is is still null.
                    KGTools.closeIO(is, os);
                }
            }

        } else {
            // Below Q the image is written straight into the system DCIM folder and then scanned;
            // the success toast comes from the scan callback, not from here.
            File dcimDir = new File(FileUtil.getSystemDcim());
            File file = new File(dcimDir, fileName);
            if (savePicture2File(view, uri, type, file, true)) {
                scanPicture2SystemDcim(file, type);
            }
        }
    }

    /**
     * The whole call, pay callback included, only runs when no mask is open, so a second pay tap
     * while the mask is still up sends nothing. The mask cannot be cancelled and closes itself
     * after maskCancelSeconds.
     */
    private void showMaskAndCallback(String window_id, String cms_product_id, String iap_id, String pay_id, String groupname, String payChannel) {
        if (KGWindowManager.getNativeWindow(KGMaskView.class) == null) {
            KGMaskView maskView = new KGMaskView(mActivity);
            maskView.setCancelable(false);
            KGCMSConfig config = KGCMS.getInstance().getConfig();
            maskView.showAndAutoClose(config.maskCancelSeconds);

            if (KGCMS.getInstance().getKGCMSCallback() != null) {
                JSONObject data = JsonUtil.putType("pay");
                JsonUtil.put(data, "windowId", window_id);
                JsonUtil.put(data, "cmsProductId", cms_product_id);
                JsonUtil.put(data, "iapId", iap_id);
                JsonUtil.put(data, "pay_id", pay_id);
                JsonUtil.put(data, "groupName", groupname);
                // A null channel, as sent when no channels are configured, is reported as default.
                JsonUtil.put(data, "payChannel", payChannel == null ? "default" : payChannel);
                KGCMS.getInstance().getKGCMSCallback().onCMSCallback(KGCMSError.None.toJSONObj(data));
            }
        }
    }

    /**
     * Captures the region described by the page, uploads it, and opens the share panel from the
     * server's reply. uploadPath and callbackPath are read from a fully decoded copy of the URL,
     * while type, user_id and giftId come from the Uri's own query parsing.
     */
    private void clickWebShare(final WebView view, final Uri uri) {
        final String shareType = uri.getQueryParameter("type");
        final String uid = uri.getQueryParameter("user_id");
        final String giftId = uri.getQueryParameter("giftId");

        final String uriString = URLDecoder.decode(uri.toString());
        final String uploadPath = KGHttp.getQueryParameter(uriString, "uploadPath");
        final String callbackPath = KGHttp.getQueryParameter(uriString, "callbackPath");

        if ("cms_anniversary".equals(getWindowIdentifier())) {
            BiUtil.get().clickBrowserShare("click_share_event", "", "", "", shareType, "");
        }
        // 检查SD卡权限，无权访问SD卡，则保存到应用私有目录
        File sdDir = FileUtil.getSdCardDir(mActivity, "cms");
        // Without an SD-card directory the image goes to the app's private files directory and no
        // storage permission is asked for.
        if (sdDir == null) {
            sdDir = FileUtil.getAppFilesDir(mActivity, "cms");
            File file = new File(sdDir, FileUtil.buildPictureName());
            // The save result is not checked; uploadPicture tests that the file exists and shows
            // the share-failed toast when it does not.
            savePicture2File(view, uri, shareType, file, false);
            uploadPicture(uploadPath, callbackPath, file, shareType, giftId, uid);
        } else {
            final File finalSdDir = sdDir;
            PermissionUtil.requestPermissions(mActivity, new PermissionParam(PermissionType.PERMISSION_STORAGE), new PermissionCallback() {
                @Override
                public void onPermission(Map<PermissionType, Integer> results) {
                    boolean isAllow = true;
                    for (Integer result : results.values()) {
                        if (result.intValue() != 1) {
                            isAllow = false;
                            break;
                        }
                    }
                    // Same all-entries-equal-1 rule as the save-picture path; a refusal stops the
                    // flow before anything is written.
                    if (isAllow) {
                        KGLog.i(TAG, "[KGBrowserView|clickWebShare]==> get all permission succeed");
                        File file = new File(finalSdDir, FileUtil.buildPictureName());
                        savePicture2File(view, uri, shareType, file, false);
                        uploadPicture(uploadPath, callbackPath, file, shareType, giftId, uid);
                    } else {
                        IToast.show(mActivity,
                                UIUtil.getText(mActivity, R.string.kg_cms__toast_save_picture_permission_failed),
                                UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                    }
                }
            });
        }
    }

    /**
     * Returns true once the file is written and false after any exception, showing a toast only
     * when isToast is set. The query gives the page's screen size and a div's size and offset in
     * page units, which are scaled to view pixels to crop the screenshot.
     */
    private boolean savePicture2File(WebView view, Uri uri, String type, File file, boolean isToast) {
        try {
            KGLog.i(TAG, "[KGBrowserView|savePicture2File]==> start save picture to file");
            float screenWidth = NumberUtil.toFloat(uri.getQueryParameter("screenWidth"));
            float screenHeight = NumberUtil.toFloat(uri.getQueryParameter("screenHeight"));
            float divWidth = NumberUtil.toFloat(uri.getQueryParameter("width"));
            float divHeight = NumberUtil.toFloat(uri.getQueryParameter("height"));
            float offsetX = NumberUtil.toFloat(uri.getQueryParameter("x"));
            float offsetY = NumberUtil.toFloat(uri.getQueryParameter("y"));

            // If any of the six values is zero, which includes a div placed exactly at x 0 or y 0,
            // the whole view is saved without cropping.
            if (screenWidth == 0 || screenHeight == 0 || divWidth == 0 || divHeight == 0 || offsetX == 0 || offsetY == 0) {
                Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screen);
                webView.draw(canvas);
                FileUtil.createFile(file);
                FileUtil.saveBitmap2File(screen, file);
                if (!screen.isRecycled()) {
                    screen.recycle();
                }
                return true;
            }

            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            // Offsets are rounded up and sizes rounded down. Example: screenWidth 360, view width
            // 1080, x 36 and width 180 give left ceil(108) = 108 and width floor(540) = 540.
            int left = (int) Math.ceil((offsetX / screenWidth) * viewWidth);
            int top = (int) Math.ceil((offsetY / screenHeight) * viewHeight);
            int width = (int) Math.floor((divWidth / screenWidth) * viewWidth);
            int height = (int) Math.floor((divHeight / screenHeight) * viewHeight);
            Bitmap screen = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screen);
            webView.draw(canvas);
            // If the scaled rectangle reaches past the screenshot, createBitmap throws
            // IllegalArgumentException and the catch block reports a failure.
            Bitmap bitmap = Bitmap.createBitmap(screen, left, top, width, height);
            if (!screen.isRecycled()) {
                screen.recycle();
            }
            FileUtil.createFile(file);
            FileUtil.saveBitmap2File(bitmap, file);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return true;
        } catch (Exception e) {
            KGLog.w(TAG, "[KGBrowserView|savePicture2File]==> save picture failed", e);
            if(isToast) {
                IToast.show(mActivity, UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_failed), UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
            }
            if ("cms_anniversary".equals(getWindowIdentifier())){
                BiUtil.get().savePicture("save_picture_done_event", type,"Failure");
            }
            return false;
        }
    }

    /**
     * Screenshots the given view at the web view's size into the SD-card cms directory and returns
     * the file; on any exception it shows the share-failed toast and returns null.
     */
    private File saveViewDraw2File(View view) {
        try {
            Bitmap screen = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screen);
            view.draw(canvas);
            File file = new File(FileUtil.getSdCardDir(mActivity, "cms"), FileUtil.buildPictureName());
            FileUtil.createFile(file);
            FileUtil.saveBitmap2File(screen, file);
            if (!screen.isRecycled()) {
                screen.recycle();
            }
            return file;
        } catch (Exception e) {
            IToast.show(
                mActivity,
                UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed),
                UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
            return null;
        }
    }

    /**
     * The success toast and the anniversary Success event wait for onScanCompleted, which fires
     * once the gallery has indexed the file.
     */
    private void scanPicture2SystemDcim(final File file, final String biShareType) {
        FileUtil.scanFileToSystemDcim(mActivity, file, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                // NOT IMPLEMENTATION
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                IToast.show(
                    mActivity,
                    UIUtil.getText(mActivity, R.string.kg_cms__toast_biography_image_save_succeed),
                    UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                if("cms_anniversary".equals(getWindowIdentifier())) {
                    BiUtil.get().savePicture("save_picture_done_event", biShareType, "Success");
                }
            }
        });
    }

    /**
     * The loading window does two jobs: it shows progress, and while it is open any further upload
     * call does nothing. Both response paths close it.
     */
    private void uploadPicture(String uploadPath, final String callbackPath, final File file, final String shareType, final String giftId, final String uid) {
        if (!FileUtil.isExistsFile(file)) {
            KGLog.w(TAG, "[KGBrowserView|uploadPicture]==> no such file: " + file.getPath());
            IToast.show(
                mActivity,
                UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed),
                UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
            return;
        }

        if (KGWindowManager.getNativeWindow(KGLoadingView.class) == null) {
            KGTools.showKGView(mActivity, new KGLoadingView(mActivity));
            KGCMSConfig config = KGCMS.getInstance().getConfig();
            KGRequestBody body = new KGRequestBody()
                .add("uid", config.userInfo.gameUid)
                .add("share_type", shareType)
                .add("pkg_channel", config.userInfo.pkgChannel)
                .add("fpid", config.userInfo.fpid)
                .add("lang", config.userInfo.lang)
                .add("platform", "android")
                .add("game_id", config.userInfo.gameId)
                .addFile("share_img", file);
            // The request goes to cmsBaseUrl plus the page-supplied uploadPath with a 60000 ms
            // timeout, and the image is sent as share_img.
            KGRequest request = new KGRequest().body(body).url(config.cmsBaseUrl + uploadPath).callback(new Callback() {
                @Override
                public void onResponse(KGResponse result) {
                    KGLog.i(TAG, "[KGBrowserView | uploadPicture | onResponse] ==> json:" + result.string());
                    KGWindowManager.closeWindow(KGLoadingView.class);
                    JSONObject json = result.toJSONObject();
                    try {
                        // A successful reply must hold errCode 0 and a data object with share_id,
                        // title, share_img and share_url; a missing key throws JSONException,
                        // which leads to the share-failed toast.
                        int errCode = json.getInt("errCode");
                        if (errCode == 0) {
                            JSONObject data = json.getJSONObject("data");
                            final String shareId = data.getString("share_id");
                            final String shareTitle = data.getString("title");
                            final String sharePic = data.getString("share_img");
                            final String shareUrl = data.getString("share_url");
                            // Once the view has been detached, no share panel is opened for the
                            // closed window.
                            if (isDetached()) return;
                            openSharePanel(callbackPath, shareTitle, shareUrl, shareId, giftId, shareType, uid, sharePic, file);

                        } else {
                            String errMsg = json.getString("errMsg");
                            KGLog.w(TAG, "[KGBrowserView | uploadPicture] ==> errCode = " + errCode + " & errMsg:" + errMsg);
                            IToast.show(
                                mActivity,
                                UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed),
                                UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                        }
                    } catch (JSONException e) {
                        KGLog.w(TAG, "[KGBrowserView | uploadPicture | catch] ==> upload picture response data parse failed:", e);
                        IToast.show(
                            mActivity,
                            UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed),
                            UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                    }
                }

                @Override
                public void onError(KGResponse error) {
                    KGLog.w(TAG, "[KGBrowserView | uploadPicture | onError] ==> " + error.toString());
                    KGWindowManager.closeWindow(KGLoadingView.class);
                    IToast.show(
                        mActivity,
                        UIUtil.getText(mActivity, R.string.kg_cms__toast_share_failed),
                        UIUtil.getDrawableId(mActivity, "kg_cms__bg_toast"));
                }

            }).timeout(60000);
            request.start();
        }
    }

    /**
     * Shows the no-app hint when no share target exists; otherwise opens one share view, when none
     * is open, with the uploaded title and link and the local image.
     */
    private void openSharePanel(final String callbackPath, final String shareTitle, final String shareUrl, final String shareId,
         final String giftId, final String shareType, final String uid, final String sharePic, final File bmp) {
        List<ActivityInfo> list = ShareUtil.getShareTargetInfo(mActivity, true);
        if (list.isEmpty()) {
            final KGHintView hintView = new KGHintView(mActivity);
            hintView.setTitleText(R.string.kg_cms__none_social_app_title)
                .setMessage(R.string.kg_cms__none_social_app_content)
                .setOnlyOneButton()
                .setFirstBtnText(R.string.kg_cms__ok)
                .setFirstBtnBackground(UIUtil.getDrawableId(mActivity, "kg_cms__btn_red"))
                .setOnFirstBtnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hintView.close();
                    }
                }).show();
        } else if (KGWindowManager.getNativeWindow(KGShareView.class) == null) {
            KGShareView shareView = new KGShareView(mActivity);
            shareView.setShareData(shareTitle, shareUrl, bmp, list);
            KGShareView.showShareView(mActivity, shareView);
            // Every close of the share view reports the share to the server through
            // shareAfterCallback, whatever close result it passes; that result, cast to String,
            // only goes to the anniversary analytics.
            shareView.setOnKGViewClosedListener(new OnKGViewClosedListener() {
                @Override public void onClosed(Object obj) {
                    shareAfterCallback(callbackPath, shareId, giftId, uid, shareType);
                    if (("cms_anniversary".equals(getWindowIdentifier()))) {
                        BiUtil.get().browserShareResult(shareTitle, sharePic, shareUrl, shareType, shareId, (String) obj);
                    }
                }
            });
            if (("cms_anniversary".equals(getWindowIdentifier()))) {
                BiUtil.get().clickBrowserShare("start_share_event", shareTitle, sharePic, shareUrl, shareType, shareId);
            }
        }
    }

    /**
     * Tells the activity server that a share happened, posting to activityBaseUrl plus the
     * page-supplied callbackPath. The reply is only logged and errors are logged and dropped.
     */
    private void shareAfterCallback(String callbackPath, String shareId, String giftId, String uid, String shareType) {
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        KGRequestBody body = new KGRequestBody()
            .add("user_id", uid)
            .add("game_id", config.userInfo.gameId)
            .add("fpid", config.userInfo.fpid)
            .add("uid", config.userInfo.gameUid)
            .add("share_id", shareId)
            .add("gift_id", giftId)
            .add("lang", config.userInfo.lang)
            .add("task_type", shareType)
            .add("game_token", config.userInfo.gameToken);
        new KGRequest().body(body).url(config.activityBaseUrl + callbackPath).callback(new Callback() {
            @Override
            public void onResponse(KGResponse result) {
                KGLog.i(TAG, "[KGBrowserView|shareAfterCallback]==> share after callback result: " + result.string());
            }

            @Override
            public void onError(KGResponse error) {
                KGLog.w(TAG, "[KGBrowserView|shareAfterCallback]==> share after callback failed: " + error.toString());
            }
        }).start();
    }

    public String getSloganText() {
        return mSlogan == null ? "" : mSlogan;
    }

    private Runnable runnable;

    /**
     * Before the first load finishes, the spinner is shown and the query is saved in refreshTask;
     * onPageFinished posts it and the second call takes the ready branch. Example: refresh("a")
     * then refresh("b") during loading sends only b once loading ends.
     */
    public void refresh(final String query) {
        if (webView == null) {
            KGLog.w(TAG, "[KGBrowserView|refresh]==> webView is null");
            return;
        }
        if (initLoadEnd) {
            // The page receives the query through its refresh JS API and the diamond count is
            // pushed again. The spinner hide is posted to the web view so it runs after any
            // pending UI work.
            webView.callJSApi("refresh", query);
            changeDiamondCount();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    kg_loading.setVisibility(GONE);
                }
            });
        } else {
            KGLog.w(TAG, "[KGBrowserView|refresh]==> initLoadEnd == false & " + getWindowIdentifier());
            kg_loading.setVisibility(VISIBLE);
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    KGLog.i(TAG, "[KGBrowserView|refresh|run]==> run delayed refresh task");
                    kg_loading.setVisibility(GONE);
                    refresh(query);
                }
            };
        }
    }

    /**
     * Same deferral as refresh but without a spinner: before the first load finishes only the
     * latest query is kept, and setPayConf receives it after onPageFinished.
     */
    public void refreshPayConfig(final String query) {
        if (webView == null) {
            KGLog.w(TAG, "[KGBrowserView|refreshPayConfig]==> webView is null");
            return;
        }
        if (initLoadEnd) {
            webView.callJSApi("setPayConf", query);
        } else {
            refreshPayConfigTask = new Runnable() {
                @Override
                public void run() {
                    KGLog.i(TAG, "[KGBrowserView|refreshPayConfig|run]==> run delayed refresh task");
                    refreshPayConfig(query);
                }
            };
        }
    }

    /**
     * The window is closed before the web view is destroyed. The field then holds whatever
     * destroyWebView returns, and refresh, refreshPayConfig, changeDiamondCount and the button
     * listeners all check webView for null before using it.
     */
    public void finish() {
        closeCurrentWindow();
        webView = KGTools.destroyWebView(fl_webview, webView);
        KGLog.i(TAG, "[KGBrowserView|finish]==> finish window: " + getWindowIdentifier());
    }

    /**
     * Sends open analytics chosen by window id; cms_lottery only reads its stored properties here,
     * and onDetached removes them.
     */
    @Override
    protected void onAttached() {
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        if ("gog".equals(KGCMS.GAME_NAME) && "cms_anniversary".equals(getWindowIdentifier())){
            BiUtil.get().openAnniversaryWindow();
        }
        if ("cms_activity".equals(getWindowIdentifier())) {
            BiUtil.get().openGameActivity(from, openUrl);
        } else if ("cms_lottery".equals(getWindowIdentifier())) {
            JSONObject data = (JSONObject)KGTools.getProperties("cms_lottery");
            if (data != null) {
                BiUtil.get().openLotteryView( data.optString("bi_track_key"));
            }
        } else if ("gold_activity".equals(getWindowIdentifier())) {
            BiUtil.get().openGoldActivity("gold_activity", config.trackKey);
        }
    }
    /**
     * An open share panel is closed whenever this window pauses.
     */
    @Override
    protected void onPause() {
        KGWindowManager.closeWindow(KGShareView.class);
    }

    /**
     * Pending deferred tasks are dropped first, so a page load that finishes after detach cannot
     * run them. Close analytics follow, then the entry that opened this window is re-initialised
     * by id. For cms_lottery and droprate the stored properties are removed here, so each stored
     * entry yields one close event.
     */
    @Override
    protected void onDetached() {
        refreshTask = null;
        runnable = null;
        refreshPayConfigTask = null;
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        String windowIdentifier = getWindowIdentifier();
        if ("cms_activity".equals(windowIdentifier)) {
            BiUtil.get().closeGameActivity(from,openUrl, mSlogan);
        } else if ("gog".equals(KGCMS.GAME_NAME) && "cms_anniversary".equals(windowIdentifier)){
            BiUtil.get().closeAnniversaryWindow();
        } else if ("cms_lottery".equals(windowIdentifier)) {
            JSONObject data = (JSONObject)KGTools.removeProperties("cms_lottery");
            if (data != null) {
                BiUtil.get().closeLotteryView(data.optString("bi_track_key"));
            }
        } else if ("droprate".equals(windowIdentifier)) {
            JSONObject data = (JSONObject) KGTools.removeProperties("droprate");
            if (data != null) {
                BiUtil.get().closeProbability(data.optString("targetKey"),data.optString("bi_track_key"));
            }
        }
        if ("gold_activity".equals(windowIdentifier)) {
            BiUtil.get().closeGoldActivity(windowIdentifier, config.trackKey);
        }
        // These ids share the activity entry re-initialisation; cms_personalized_gift
        // re-initialises its own entry instead.
        if (
            "cms_activity".equals(windowIdentifier) ||
            "cms_activity2".equals(windowIdentifier) ||
            "cms_reservation".equals(windowIdentifier) ||
            "cms_lottery".equals(windowIdentifier) ||
            "koaExpansion202007".equals(windowIdentifier) ||
            "gold_activity".equals(windowIdentifier)
        ) {
            KGCMS.getInstance().initCmsActivity();
        } else if ("cms_personalized_gift".equals(windowIdentifier)) {
            KGCMS.getInstance().initPersonalizedGiftPackage();
        }
        // Tells the host that the reservoir view closed.
        if ("cms_reservoir".equals(windowIdentifier)) {
            JSONObject data = new JSONObject();
            JsonUtil.put(data, "type", "closeReservoirView");
            KGCMS.getInstance().getKGCMSCallback().onCMSCallback(KGCMSError.None.toJSONObj(data));
        }
        if (TextUtils.equals("loss_activity", windowIdentifier)) {
            KGCMS.getInstance().initLossActivityEntry();
        }
    }
    /**
     * The window closes only after the host callback has been sent; with no callback registered
     * the window stays open.
     */
    private void toGamePlayGC() {
        OnCMSCallback cmsCallback = KGCMS.getInstance().getKGCMSCallback();
        JSONObject data = JsonUtil.putType("playGog4thGC");
        if (cmsCallback != null) {
            cmsCallback.onCMSCallback(KGCMSError.None.toJSONObj(data));
            closeCurrentWindow();
        }
    }


    public KGWebView getWebView(){
        return webView;
    }

    /**
     * Pushes the current diamond count to activity2 pages through setInfo, as {"diamond": count}.
     * Other activity types and a cleared web view return early, and before the first load finishes
     * the call is dropped, since onPageFinished calls it again. The posted task re-checks webView
     * because finish may clear it before the task runs.
     */
    public void changeDiamondCount(){
        if (webView == null || !TextUtils.equals("activity2", activityType)) {
            KGLog.w(TAG, "[KGBrowserView|changeDiamondCount]==> webView is null");
            return;
        }
        if (initLoadEnd) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if(webView != null) {
                        KGCMSConfig config = KGCMS.getInstance().getConfig();
                        JSONObject params = new JSONObject();
                        JsonUtil.put(params, "diamond", config.getDiamondCount());
                        webView.callJSApi("setInfo", params.toString());
                    }
                }
            });
        }
    }

}
