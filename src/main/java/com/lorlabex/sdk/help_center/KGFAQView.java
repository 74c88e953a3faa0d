/*
 * Hosts a web help page inside a layered view: a background image, a loading indicator and a
 * transparent KGWebView are stacked in the constructor, and a subclass supplies the close control,
 * failure hint and extra link handling. Page links are routed by URI path. Close and contact
 * requests are handled here, and the open-file path runs a permission request, then the album
 * picker, then the upload SDK. Results are pushed back to the page through callJsApi on the UI
 * thread. A keyboard listener registered at construction shifts the web view's bottom margin until
 * onDetached unregisters it and destroys the web view.
 */
package com.lorlabex.sdk.help_center;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obterex.sdk.upload.FunUploadListener;
import com.obterex.sdk.upload.FunUploadSDK;
import com.obterex.sdk.upload.bean.FPUploadFile;
import com.lorlabex.common.view.KGLoading;
import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KeyNewBoardListener;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.premission.PermissionCallback;
import com.lorlabex.tools.premission.PermissionParam;
import com.lorlabex.tools.premission.PermissionType;
import com.lorlabex.tools.premission.PermissionUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses fill in the close control, the failure hint, the background image and handling for
 * URL paths this class does not intercept.
 */
public abstract class KGFAQView extends KGViewGroup implements ICalRealScale, KeyNewBoardListener.OnKeyBoardChangeListener {
    public KGWebView webView;
    /**
     * Set once in the constructor and used by realSize and realSizeF to convert design sizes into
     * pixels.
     */
    protected final float SCALE;
    private KGLoading loading;
    private KeyNewBoardListener keyBoardListener;
    /**
     * Holds the URI of the latest /openFile request so the asynchronous permission callback opens
     * the album with it. A second request before the grant replaces the first.
     */
    private Uri openFileUrl;
    private static final int WEB_VIEW_PERMISSIONS_REQUEST_CODE = 0x1000;

    public KGFAQView(Activity activity, String openUrl, boolean showBackwardArrow) {
        super(activity);
        setWindowGroup(KGHelpCenter.GROUP_VIEW_ID);
        setWindowIdentifier(KGFAQView.class.getName());
        // SCALE must be assigned before loadUrl below, because loadUrl calls realSize.
        SCALE = calculateScale();
        keyBoardListener = new KeyNewBoardListener(activity);
        keyBoardListener.registerKeyBoardChangeListener(this);
        KGConfig config = KGHelpCenter.Instance().getConfig();
        // Margin applied to both sides of the web view and passed on to initCloseView.
        int cutoutWidth = getSafeArea(activity, config.cutoutWidth);

        ImageView iv_background = new ImageView(getContext());
        iv_background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams lp_background = new RelativeLayout.LayoutParams(-1, -1);
        // Views are added in stacking order. The background goes first, then loading, then the web
        // view on top, and the web view's transparent background lets the layers beneath show
        // through.
        addView(iv_background, lp_background);
        setParentContainerBackground(iv_background);

        loading = getKGLoading();
        RelativeLayout.LayoutParams lp_loading = new RelativeLayout.LayoutParams(-2, -2);
        lp_loading.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(loading, lp_loading);

        // If creating or loading the web view throws, the failure is reported to the host callback
        // as a webViewCrash event and webView stays null. That is why every later use of webView
        // checks for null.
        try {
            webView = new KGWebView(activity);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams lp_web = new RelativeLayout.LayoutParams(-1, -1);
            lp_web.rightMargin = cutoutWidth;
            lp_web.leftMargin = cutoutWidth;
            addView(webView, lp_web);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    KGLog.i("[sdk-log-help]", "[KGFAQView|onPageStarted]==> url: ", url);
                }

                @Override
                public void onPageFinished(WebView v, String url) {
                    KGLog.i("[sdk-log-help]", "[KGFAQView|onPageFinished]");
                    // Turns automatic image loading back on if it was off, so deferred images
                    // appear once the page is done.
                    if (!v.getSettings().getLoadsImagesAutomatically()) {
                        v.getSettings().setLoadsImagesAutomatically(true);
                    }
                    // Safe on repeated page loads: after the first finish, loading is null and the
                    // method returns at once.
                    removeLoadingViewAndCloseView();
                }

                @Override
                public void onReceivedError(WebView view, int errCode, String desc, String failingUrl) {
                    KGLog.w_F("[sdk-log-help]", "[KGFAQView|onReceivedError] errCode:{0}, desc:{1}, failingUrl:{2}", errCode, desc, failingUrl);
                    // A subclass may recover by loading a local page. Only when it returns false
                    // are all help views closed and the failure hint shown.
                    if (loadLocalH5(view, errCode, desc, failingUrl)) {
                        return;
                    }
                    KGHelpCenter.Instance().closeAllView(false);
                    loadFailedHintView();
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    KGLog.w("[sdk-log-help]", "[KGFAQView|onRenderProcessGone]");
                    closeCurrentWindow();
                    // Returning true tells WebView the app has handled the dead renderer, so the
                    // app process is not ended. The window is closed instead of reusing the broken
                    // view.
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // The older overload has no Uri, so null is passed and overrideUrlLoading
                    // parses the string itself.
                    boolean isIntercept = overrideUrlLoading(webView, null, url);
                    if (isIntercept) {
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(webView, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    boolean isIntercept = overrideUrlLoading(webView, uri, uri.toString());
                    if (isIntercept) {
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(webView, request);
                }
            });

            // The header height is added only for the V2 layout with a back arrow. initCloseView
            // below still runs even if the try block failed, so the user can always close the
            // view.
            loadUrl(openUrl, config.isFaqV2 && showBackwardArrow);
        } catch (Throwable th) {
            th.printStackTrace();

            JSONObject data = new JSONObject();
            JsonUtil.put(data, "sdkEvent", "webViewCrash");
            JsonUtil.put(data, "errorStack", Log.getStackTraceString(th));

            JSONObject json = KGHelpCenter.buildJson(0, "action", "ok", data);
            KGHelpCenter.Instance().getCallback().onCallback(json);
        }

        initCloseView(activity, cutoutWidth, config.isFaqV2);
    }

    /**
     * From API 28 on, the real display cutout decides the margin. Older devices, or a window with
     * no cutout, fall back to the configured width.
     */
    private int getSafeArea(Activity activity, int cutoutWidth) {
        if (Build.VERSION.SDK_INT >= 28) {
            View root_view = activity.getWindow().getDecorView();
            if (root_view != null) {
                DisplayCutout dcs = root_view.getRootWindowInsets().getDisplayCutout();
                if (dcs != null) {
                    int left = dcs.getSafeInsetLeft();
                    int right = dcs.getSafeInsetRight();
                    // Taking the larger inset keeps the content centred. With a left inset of 80
                    // and a right inset of 0, both margins become 80.
                    return Math.max(left, right);
                }
            }
        }
        return cutoutWidth;
    }

    /**
     * Appends to an existing query string. With SCALE 2.0, realSize(61) gives 122, so the URL ends
     * in "&head_height=122".
     */
    public void loadUrl(String openUrl, boolean showBackwardArrow) {
        if (showBackwardArrow) {
            openUrl += "&head_height=" + realSize(61f);
        }

        if (webView != null) {
            webView.loadUrl(openUrl);
        }
    }

    /**
     * Removes the loading view only once, then asks the subclass to hide its close control now
     * that the page has rendered.
     */
    private void removeLoadingViewAndCloseView() {
        if (loading == null) {
            return;
        }

        loading.setVisibility(GONE);
        removeView(loading);
        loading = null;
        hideCloseView();
    }

    @Override
    public float currentScale() {
        return SCALE;
    }

    @Override
    public int realSize(float size) {
        // The cast truncates. With SCALE 1.5, a size of 61 becomes 91.5, which becomes 91.
        return (int) (SCALE * (float) size);
    }

    @Override
    public float realSizeF(float size) {
        return SCALE * (float) size;
    }

    @Override
    protected void onAttached() {
        super.onAttached();
    }

    @Override
    protected void onDetached() {
        keyBoardListener.unRegisterKeyBoardChangeListener();
        // Stops keyboard callbacks first, then replaces the field with the result of
        // destroyWebView. Later calls rely on the null checks around webView.
        webView = KGTools.destroyWebView(this, webView);
    }

    /**
     * Returns true when the navigation is consumed here. Paths other than the three below go to
     * the subclass's four-argument overload, which decides whether loading continues.
     */
    private boolean overrideUrlLoading(WebView webView, Uri uri, String url) {
        KGLog.i("[sdk-log-help]", "[KGFAQView|overrideUrlLoading]==> url: ", url);

        if (uri == null) {
            uri = Uri.parse(url);
        }
        String path = uri.getPath();
        // A null path is mapped to an empty string because switching on a null String throws a
        // NullPointerException.
        switch (path == null ? "" : path) {
            case "/close":                  // 关闭
                closeCurrentWindow();
                return true;
            case "/concat":                 // 联系我们
                concat(uri);
                return true;
            case "/openFile"://打开相册或文件:
                openFileUrl = uri;
                // Storage and camera are requested together, and the hint texts are looked up from
                // string resources.
                PermissionParam permissionParam = new PermissionParam(PermissionType.PERMISSION_STORAGE, PermissionType.PERMISSION_CAMERA);
                permissionParam.setContentHint(UIUtil.getString(getContext(), "kg_help__permission_setting"));
                permissionParam.setForbidHint(UIUtil.getString(getContext(), "kg_help__permission_warning"));
                permissionParam.setGoHint(UIUtil.getString(getContext(), "ps_go_setting"));
                PermissionUtil.requestPermissions(KGTools.getActivity(), permissionParam, new PermissionCallback() {
                    @Override
                    public void onPermission(Map<PermissionType, Integer> grants) {
                        boolean showWarning = false;
                        // One missing grant is enough: the loop stops at the first value that is
                        // not 1, and the album is not opened.
                        for (int grant : grants.values()) {
                            // 1 means the permission was granted
                            showWarning = grant != 1;
                            if (showWarning) {
                                break;
                            }
                        }
                        if (!showWarning) {
                            //弹层整个生命周期结束后再弹选图片对话框
                            if (openFileUrl != null) {
                                ThreadUtil.runOnUI(() -> {
                                    clickOpenPhotoAlbum(openFileUrl);
                                }, 500L);
                            }
                        }
                    }
                });
                return true;
        }
        return overrideUrlLoading(webView, uri, url, path);
    }

    /**
     * Forwards the page's "source" query value to the host callback as an openConversation event,
     * then does nothing more locally.
     */
    private void concat(Uri uri) {
        // 通知“联系我们”按钮已点击 (sdkEvent=openConversation)
        String source = uri.getQueryParameter("source");
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "sdkEvent", "openConversation");
        JsonUtil.put(data, "source", source);
        JSONObject json = KGHelpCenter.buildJson(0, "action", "ok", data);
        KGHelpCenter.Instance().getCallback().onCallback(json);
    }

    /**
     * Returns without initialising when the config, upload URL or storage is missing. Empty fpid
     * and uid values are sent as "-1", and the other user fields default to empty strings.
     */
    private void initUploadSDK(String fileUploadUrl, String fpid, String storage) {
        KGConfig config = KGHelpCenter.Instance().getConfig();
        if (config == null) {
            KGLog.e("HelpCenter", "KGFAQView | initUploadSDK error: config == null");
            return;
        }
        if (fileUploadUrl == null || fileUploadUrl.isEmpty()) {
            KGLog.e("HelpCenter", "KGFAQView | initUploadSDK error: url == null || url.isEmpty");
            return;
        }
        if (storage == null || storage.isEmpty()) {
            KGLog.e("HelpCenter", "KGFAQView | initUploadSDK error: storage == null || storage.isEmpty");
            return;
        }
        String uid = config.userInfo.optString("uid", "-1");
        FunUploadSDK.Builder builder = new FunUploadSDK.Builder().setAppId("YOUR_UPLOAD_APP_ID")
                .setApiKey("YOUR_UPLOAD_API_KEY")
                .setServerUrl(fileUploadUrl)
                .setFpId(TextUtils.isEmpty(fpid) ? "-1" : fpid)
                .setStorage(storage)
                .setUserId(TextUtils.isEmpty(uid) ? "-1" : uid)
                .setServerId(config.userInfo.optString("serverId", ""))
                .setGameId(config.userInfo.optString("gameId", ""))
                .setChannel(config.userInfo.optString("pkgChannel", ""))
                .setLang(config.userInfo.optString("lang",""));
        FunUploadSDK.getInstance().init(KGTools.getActivity(), builder);
    }

    /**
     * Reads the picker options from the query string, prepares the upload SDK, then opens the
     * picker. The selection result decides whether to report an error to the page or start the
     * upload.
     */
    private void clickOpenPhotoAlbum(Uri uri) {
        String count = uri.getQueryParameter("count"); //最少一张，最多选取可通过本参数控制。
        String actionId = uri.getQueryParameter("actionId");
        uri.getQueryParameter("apiKey");
        uri.getQueryParameter("apiSecret");
        String albumType = uri.getQueryParameter("albumType");//1(仅图片)，2（仅文件）
        String fileUploadUrl = uri.getQueryParameter("fileUploadUrl");
        KGConfig config = KGHelpCenter.Instance().getConfig();
        String fpid = config.userInfo.optString("fpid");
        String storage = uri.getQueryParameter("storage");
        initUploadSDK(fileUploadUrl, fpid, storage);
        // count and albumType come straight from the page's query parameters and are parsed as
        // integers here.
        KGPictureSelectorHelper.openAlbum(Integer.parseInt(count), Integer.parseInt(albumType),
                new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> selectedFiles) {
                        if (selectedFiles != null) {
                            List<String> selectedPaths = new ArrayList<>();
                            boolean isStandard = true;//文件大小是否超过50M
                            for (LocalMedia localMedia : selectedFiles) {
                                String path = localMedia.getPath();
                                long fileSize = localMedia.getSize();
                                KGLog.i("[sdk-log]", "size == " + fileSize);
                                selectedPaths.add(path);
                                if (albumType.equals("2")) {//如果是仅文件，则判断是否<50M
                                    // 50 << 20 is 52,428,800 bytes. One file above this marks the
                                    // whole selection as invalid.
                                    if (fileSize > 50 << 20L) {
                                        isStandard = false;//不符合文件大小规范
                                    }
                                }
                            }
                            // The page is told the outcome of selection first: code 0 with the
                            // file count, or 11000 for an oversized file. In the oversized case
                            // nothing is uploaded.
                            callJsStartUploadPicture(isStandard ? 0 : 11000, actionId, selectedFiles.size());
                            KGHelpCenter.Instance().BiFileUploadReport(0, 0);
                            if (!isStandard) return;
                            KGPictureSelectorHelper.uploadFile(selectedPaths, new FunUploadListener() {
                                @Override
                                public void process(double v) {
                                }

                                @Override
                                public void onComplete(List<FPUploadFile> list) {
                                    // When the SDK returns a null list, the page still receives
                                    // code 0 with an empty data array, because the array passed on
                                    // is never null.
                                    JSONArray array = new JSONArray();
                                    if (list != null) {
                                        for (FPUploadFile fpUploadFile : list) {
                                            JSONObject object = new JSONObject();
                                            JsonUtil.put(object, "file_type", fpUploadFile.getType());
                                            JsonUtil.put(object, "url", fpUploadFile.getUrl());
                                            JsonUtil.put(object, "file_name", fpUploadFile.getName());
                                            array.put(object);
                                        }
                                    }
                                    callJsUploadPictureEnd(actionId, array);
                                    KGHelpCenter.Instance().BiFileUploadReport(1, 1);
                                }

                                @Override
                                public void onFail(String s) {
                                    // Passing null makes callJsUploadPictureEnd send code 1 with
                                    // no data.
                                    callJsUploadPictureEnd(actionId, null);
                                    KGHelpCenter.Instance().BiFileUploadReport(1, 0);
                                }
                            });
                        } else {
                            // A null selection is reported to the page as code -1 with a count of
                            // 0.
                            callJsStartUploadPicture(-1, actionId, 0);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Default hook reports no recovery, so onReceivedError falls through to closing the views.
     */
    protected boolean loadLocalH5(WebView webView, int errCode, String desc, String failingUrl) {
        return false;
    }

    protected KGLoading getKGLoading() {
        return KGLoading.create(0.0F);
    }

    protected abstract void initCloseView(Context context, int cutoutWidth, boolean showBackwardArrow);

    protected abstract boolean overrideUrlLoading(WebView webView, Uri uri, String url, String path);

    protected abstract void loadFailedHintView();

    protected abstract void setParentContainerBackground(ImageView iv_background);

    protected abstract void hideCloseView();

    @Override
    public void keyBoardShow(int height) {
        if (webView != null) {
            // The bottom margin is set to the keyboard height, so the page shrinks to the area
            // above the keyboard instead of being covered by it.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            //新增参数height是软键盘的高度
            params.bottomMargin = height;
            webView.setLayoutParams(params);
        }
    }

    @Override
    public void keyBoardHide(int height) {
        if (webView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            //软键盘隐藏清除底部距离
            params.bottomMargin = 0;
            webView.setLayoutParams(params);
        }
    }

    /**
     * 是否选取图片/附件
     *
     * @param count 选取的file个数
     */
    private void callJsStartUploadPicture(int code, String actionId, int count) {
        JSONObject params = new JSONObject();
        JsonUtil.put(params, "code", code);
        JsonUtil.put(params, "actionId", actionId);
        JsonUtil.put(params, "count", count);
        // The call is posted to the UI thread because WebView methods must run there, and this may
        // be reached from picker or upload callbacks.
        ThreadUtil.runOnUI(() -> {
            callJsApi("chooseFinish", params.toString());
        });
    }

    /**
     * 图片上传结束
     *
     * @param actionId 操作id
     * @param jsonArray 图片url和name
     */
    private void callJsUploadPictureEnd(String actionId, JSONArray jsonArray) {
        JSONObject params = new JSONObject();
        JsonUtil.put(params, "actionId", actionId);
        // A null array means the upload failed and gives code 1. Only a successful call (code 0)
        // carries the "data" field.
        int code = jsonArray != null ? 0 : 1;
        JsonUtil.put(params, "code", code);
        if (code == 0) {
            JsonUtil.put(params, "data", jsonArray);
        }
        ThreadUtil.runOnUI(() -> {
            callJsApi("backImgUrl", params.toString());
        });
    }

    protected void callJsApi(String key, String data) {
        // After a failed construction or after onDetached, messages to the page are dropped
        // silently.
        if (webView == null) {
            return;
        }
        webView.callJSApi(key, data);
    }

    protected void setBgDrawable(View view) {
        // View.setForeground exists only from API 23, so API 21 and 22 put the ripple in the
        // background instead. Below API 21 the view is left unchanged.
        if (Build.VERSION.SDK_INT >= 21) {
            ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor("#30FFFFFF"));
            // A ripple with no content and no mask is drawn over the view's bounds as touch
            // feedback.
            Drawable drawable = new RippleDrawable(colorStateList, null, null);
            if (Build.VERSION.SDK_INT >= 23) {
                view.setForeground(drawable);
            } else {
                view.setBackground(drawable);
            }
        }
    }
}
