/*
 * Shows a CMS popup as a web page in a centered panel over a translucent full-screen overlay, with
 * a loading spinner and a close button pinned to the panel's top-right corner. The constructor
 * builds the layout, installs the progress and page clients, and loads a URL built from the
 * config's base URL and the popup id. Links the page opens go through overrideUrlLoading, which
 * either opens native gift or activity views, sends JSON messages to the app's CMS callback, or
 * reloads the last failed URL. The close button, finish and detaching all destroy the web view;
 * only the close button also asks KGCMS to show the next waiting popup. getPopWebView chooses a
 * transparent subclass for certain game names.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.KGCMSError;
import com.lorlabex.cms.OnCMSCallback;
import com.lorlabex.cms.PreloadViews;
import com.lorlabex.cms.utils.BiUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import org.json.JSONObject;

public class KGPopWebView extends KGViewGroup {

    /**
     * Created as a NotchWebView; replaced by the result of KGTools.destroyWebView on finish or
     * detach, which is why the close handler checks it for null.
     */
    protected KGWebView webView;

    private RelativeLayout rl_web_container;

    private Activity mActivity;

    /**
     * URL of the last page that failed to load; the refresh link reloads it after the error page
     * is shown.
     */
    private String lastUrl;

    /**
     * Popup id, used to build the page URL and reported to BiUtil when the popup is closed.
     */
    public String mPopWindId;

    /**
     * Spinner shown over the page until progress reaches 90 or the page finishes, whichever comes
     * first.
     */
    private KGLoading2 kg_loading;

    /**
     * The whole build runs inside one try block, and any Throwable is only logged, so a failure
     * partway leaves a partly built view with no page loaded.
     */
    public KGPopWebView(Activity activity, String popwindid) {
        super(activity);
        try {
            mActivity = activity;
            mPopWindId = popwindid;
            setBackgroundColor(UIUtil.getColor(activity, "kg_tools__translucent"));
            float msg_img_percent = 0.9f;
            // The panel's bounds are 90% of the screen width and the screen height minus 60dp;
            // calculateViewSize fits the fixed ratio inside those bounds and returns {width,
            // height}, which size the centered container.
            int msg_width = (int) (UIUtil.scWidth() * msg_img_percent);
            int margin = (int) (UIUtil.dp2px(activity, 60));
            int msg_height = UIUtil.scHeight() - margin;
            float ratio = 1.8481481f;
            int[] msg_size = UIUtil.calculateViewSize(msg_width, msg_height, ratio);

            rl_web_container = new RelativeLayout(activity);
            // The container gets an id so the close button can align its right and top edges to
            // it.
            rl_web_container.setId(UIUtil.getId(activity, "kg_tools__message_panel"));
            rl_web_container.setBackgroundDrawable(null);
            RelativeLayout.LayoutParams rlp_content = new RelativeLayout.LayoutParams(msg_size[0], msg_size[1]);
            rlp_content.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(rl_web_container, rlp_content);

            NotchWebView nwv = new NotchWebView(activity);
            webView = nwv;
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
            // Black shows behind the page while it loads; onPageFinished switches the background
            // to transparent.
            webView.setBackgroundColor(Color.BLACK);
            rl_web_container.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // loading
            kg_loading = new KGLoading2(activity);
            RelativeLayout.LayoutParams loading_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            loading_layout_params.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_web_container.addView(kg_loading, loading_layout_params);

            // 关闭按钮 固定右上角
            View view_close = new View(activity);
            int sizeClose = UIUtil.dp2px(activity, 40);
            RelativeLayout.LayoutParams rlp_close = new RelativeLayout.LayoutParams(sizeClose, sizeClose);
            rlp_close.addRule(RelativeLayout.ALIGN_RIGHT, rl_web_container.getId());
            rlp_close.addRule(RelativeLayout.ALIGN_TOP, rl_web_container.getId());
            addView(view_close, rlp_close);
            view_close.setBackgroundResource(UIUtil.getDrawableId(activity, "kg_cms__btn_popup_close"));
            view_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KGLog.d("[sdk-log-cms]", "[KGPopWebView | onClick | close] ==> close window");
                    // 关闭 当前弹窗
                    closeCurrentWindow();
                    if (null != webView) {
                        webView.callJSApi("close", null);
                    }

                    // 如果还有待展示的弹窗则展示
                    PreloadViews preloadViews = KGCMS.getInstance().getPreloadViews();
                    // If another popup or popup id is waiting in PreloadViews, KGCMS is asked to
                    // show it 200 ms later, posted on this view.
                    if (preloadViews.hasPopWebView() || preloadViews.hasPopViewIds()) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                KGCMS.getInstance().showPopWebView(mActivity);
                            }
                        }, 200);
                    }

                    // Uses the popup id captured from the constructor argument.
                    BiUtil.get().closePopupWindow(popwindid);
                }
            });

            // 设置 CloseView
            nwv.setCloseView(view_close);

            // web 加载进度
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Hides the spinner once progress reaches 90 rather than waiting for 100;
                    // onPageFinished hides it too if it is still visible.
                    if (newProgress >= 90 && kg_loading.getVisibility() == View.VISIBLE) {
                        kg_loading.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // web 加载
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    KGLog.d("[sdk-log-cms]", "[KGPopWebView | onPageStarted] ==> url: " + url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    KGLog.i("[sdk-log-cms]", "[KGPopWebView | onPageFinished]==> url: " + url);
                    // Clears the black background set in the constructor so the page's own
                    // transparency shows through.
                    view.setBackgroundColor(0x00000000);
                    if (kg_loading.getVisibility() == View.VISIBLE) {
                        kg_loading.setVisibility(INVISIBLE);
                    }
                    // Turns automatic image loading back on if it is off when a page finishes.
                    if (!view.getSettings().getLoadsImagesAutomatically()) {
                        view.getSettings().setLoadsImagesAutomatically(true);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    KGLog.w("[sdk-log-cms]", "[KGCmsView | initWebView | onReceivedError] ==> desc: " + description + "; failingUrl: " + failingUrl + "; errorCode: " + errorCode);
                    // Saved so the refresh link on the error page can reload the page that failed.
                    lastUrl = failingUrl;
                    try {
                        view.stopLoading();
                        view.clearView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A blank page is loaded first; the error page load is posted so it runs after
                    // this callback returns, and the view's width at that time picks the error
                    // page path.
                    view.loadUrl("about:blank");

                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.loadUrl(KGCMS.getInstance().getConfig().getErrorHtmlPath(view.getWidth()));
                        }
                    });

                    BiUtil.get().webLoadFailed("Popup");
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    KGLog.w("[sdk-log-cms]", "[KGPopWebView|onRenderProcessGone]");
                    // Returning true reports the lost render process as handled; finish closes the
                    // window and destroys the web view.
                    finish();
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    KGLog.d("[sdk-log-cms]", "[KGPopWebView | shouldOverrideUrlLoading-1] ==> url: " + url);
                    // Both overloads share overrideUrlLoading; this older one passes a null Uri,
                    // so the string is parsed there.
                    if (overrideUrlLoading(view, null, url)) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri _url = request.getUrl();
                    String url = _url.toString();
                    KGLog.d("[sdk-log-cms]", "[KGPopWebView | shouldOverrideUrlLoading-2] ==> url: " + url);
                    if (overrideUrlLoading(view, _url, url)) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });

            KGCMSConfig config = KGCMS.getInstance().getConfig();
            // The page URL comes from the configured CMS base URL plus this popup's id.
            String url = config.buildUrl(config.cmsBaseUrl, popwindid);
            webView.loadUrl(url);
        } catch (Throwable throwable) {
            KGLog.d("[sdk-log-cms]", "[KGPopWebView|init error:] ==> " + throwable.getMessage());
        }

    }

    /**
     * Matches the link's path, or for refresh the whole URL, against fixed routes; true stops the
     * WebView from navigating, false lets it load normally. For example, a link with path
     * /toGiftList and popup_button=x opens the gift view and logs x as the button.
     */
    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
        if (uri == null) {
            uri = Uri.parse(url);
        }
        KGLog.d("[sdk-log-cms]", "[overrideUrlLoading| url] ==> " + uri.toString());
        String path = uri.getPath();
        String param = uri.getQueryParameter("query");
        if ("/toGiftList".equals(path)) {
            // Opens the gift view only if no native window named "cms_gift" is already showing;
            // the link is consumed either way.
            if (null == KGWindowManager.getNativeWindow("cms_gift")) {
                PreloadViews preloadViews = KGCMS.getInstance().getPreloadViews();
                // The gift view is created once, cached in PreloadViews and reused by later
                // clicks.
                if (preloadViews.mGiftView == null) {
                    preloadViews.mGiftView = new KGGiftView(mActivity);
                    preloadViews.mGiftView.setWindowIdentifier("cms_gift");
                }
                KGTools.showKGView(mActivity, preloadViews.mGiftView);
                preloadViews.mGiftView.refresh(KGCMS.getInstance().getConfig().getIapConfig());
                preloadViews.mGiftView.updateGoldCount();
                String popup_button = uri.getQueryParameter("popup_button");
                BiUtil.get().clickPopWindowButton(popup_button, "GiftWindow");
                BiUtil.get().openGiftWindow("pop_window");
            }
            return true;
        }
        if ("/openActivity".equals(path)) {
            String type = uri.getQueryParameter("type");
            String query = KGHttp.getQueryParameter(url, "query");
            String popup_button = uri.getQueryParameter("popup_button");
            PreloadViews preloadViews = KGCMS.getInstance().getPreloadViews();
            // Only the types "anniversary" and "activity" with an already preloaded view are
            // shown; any other type, or a missing view, is still consumed with nothing shown, and
            // only the anniversary case is logged to BiUtil.
            if ("anniversary".equals(type) && preloadViews.mAnniversaryView != null) {
                preloadViews.mAnniversaryView.setEventFrom("SDK");
                preloadViews.mAnniversaryView.refresh(query);
                KGTools.showKGView(mActivity, preloadViews.mAnniversaryView);
                BiUtil.get().clickPopWindowButton(popup_button, "Anniversary");
            } else if ("activity".equals(type) && preloadViews.mActivityView != null) {
                preloadViews.mActivityView.setEventFrom("SDK");
                preloadViews.mActivityView.refresh(query);
                KGTools.showKGView(mActivity, preloadViews.mActivityView);
            }
            return true;
        }
        if ("/paramsForFront".equals(path)) {
            OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
            // Builds {"type":"openGameUI","param":<query>} wrapped by KGCMSError.None, sends it if
            // a callback is set, then closes the popup whether or not one exists.
            JSONObject data = new JSONObject();
            JsonUtil.put(data, "type", "openGameUI");
            JsonUtil.put(data, "param", param);
            JSONObject jsonObject = KGCMSError.None.toJSONObj(data);
            if (null != callback) {
                callback.onCMSCallback(jsonObject);
            }
            finish();
            return true;
        }
        // Compared against the full URL rather than the path; reloads the saved failing URL into
        // the current web view.
        if ("http://app.example/refresh".equals(url)) {
            view.stopLoading();
            webView.loadUrl(lastUrl);
            BiUtil.get().clickWebErrorRefresh("Popup");
            return true;
        }

        if ("/videoStatus".equals(path)) {
            try {
                String soundStatus_s = uri.getQueryParameter("soundStatus");
                // soundStatus must parse as an int; a missing or non-numeric value throws, is
                // logged and sends nothing, but the link is still consumed. For example,
                // soundStatus=1 sends {"type":"soundControl","soundStatus":1}.
                int soundStatus = Integer.parseInt(soundStatus_s);
                OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
                if (null != callback) {
                    JSONObject data = new JSONObject();
                    JsonUtil.put(data, "type", "soundControl");
                    JsonUtil.put(data, "soundStatus", soundStatus);
                    JSONObject json = KGCMSError.None.toJSONObj(data);
                    callback.onCMSCallback(json);
                }
            } catch (Exception e) {
                KGLog.e("[sdk-log-cms]", "[KGCmsView | videoStatus]==》", e);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onDetached() {
        // web view
        webView = KGTools.destroyWebView(rl_web_container, webView);
        KGTools.resetAndRecycle(mActivity);
    }

    /**
     * Used by render process loss and /paramsForFront; unlike the close button it neither calls
     * the JS close api nor shows the next popup.
     */
    public void finish() {
        closeCurrentWindow();
        webView = KGTools.destroyWebView(rl_web_container, webView);
    }

    @Override
    public String getWindowIdentifier() {
        // Returns this class's name for every instance, subclasses included unless they override
        // it.
        return KGPopWebView.class.getName();
    }

    public static KGPopWebView getPopWebView(Activity activity, String popWinId) {
        String gameName = KGCMS.GAME_NAME;
        // Games named "gog" or "koa" get the transparent subclass; every other name gets the plain
        // popup.
        if("gog".equals(gameName) || "koa".equals(gameName)) {
            return new KGTransparentPopWebView(activity,popWinId);
        }
        return new KGPopWebView(activity, popWinId);
    }
}
