/*
 * Hosts a web page in a window with a loading indicator on top, and turns navigation to special
 * URL paths into native actions. The constructor builds the layout, starts the load and arms a
 * 45-second timeout. The WebViewClient callbacks either clear the loader when the page finishes,
 * or close the window and show a failure hint on an error, an SSL error, a main-frame HTTP error
 * or the timeout. Page-triggered actions (close, share, photo pick and upload, picture save,
 * system browser) are routed by overrideUrlLoading and answered back to the page through callJsApi
 * on the UI thread. onDetached tears the view down and notifies the host callback.
 */
package com.lorlabex.sdk_community;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGLoading;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGCompressUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KeyBoardListener;
import com.lorlabex.tools.NumberUtil;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.premission.PermissionCallback;
import com.lorlabex.tools.premission.PermissionParam;
import com.lorlabex.tools.premission.PermissionType;
import com.lorlabex.tools.premission.PermissionUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the background, close button, failure hint and extra URL routes.
 * calculateScale runs inside this constructor, before subclass field initialisers have run, so an
 * implementation must not depend on its own instance fields.
 */
public abstract class KGH5View extends KGViewGroup implements ICalRealScale, KeyBoardListener.OnKeyBoardChangeListener {

    /**
     * Preference key written by callbackSetOrientation: false for portrait, true for every other
     * orientation.
     */
    public static final String IGNORE_CHECK_ORIENTATION = "com.lorlabex.ignoreCheckOrientation";

    private static final int REQUEST_CODE = 99998;

    private final KeyBoardListener keyBoardListener;

    private KGLoading loading;

    private String openUrl;
    protected KGWebView webView;
    /**
     * True while the first load is pending; onPageFinished clears it so the delayed webViewTimeout
     * runnable does nothing.
     */
    private volatile boolean isTimeOut;
    /**
     * Fixed at construction; realSize converts design-pixel values by multiplying by it.
     */
    protected final float SCALE;
    /**
     * Set only by a main-frame HTTP error and read when the page finishes, so the failure path
     * runs only after the error page has loaded.
     */
    private boolean isWebHttpError = false;

    protected abstract void setParentContainerBackground();

    protected abstract void initCloseView(Context context, int statusBarH);

    protected abstract void hideCloseView();

    /**
     * Default no-op; "/changeCloseMode" passes the raw "mode" query value, which is null when the
     * parameter is absent.
     */
    protected void changeCloseMode(String mode) {

    }

    protected abstract void loadFailedHintView();

    /**
     * Receives every path the built-in routes don't match; returning true stops the WebView from
     * loading the URL.
     */
    protected abstract boolean overrideUrlLoading(WebView view, Uri uri, String url, String path);

    public KGH5View(Activity context, String url) {
        super(context);

        this.keyBoardListener = new KeyBoardListener(context);
        this.openUrl = url;
        keyBoardListener.registerKeyBoardChangeListener(this);

        setWindowGroup(KGCommunity.GROUP_VIEW_ID);
        setWindowIdentifier(KGH5View.class.getName());

        SCALE = calculateScale();

        setParentContainerBackground();

        // Added after the background and before the web view, whose transparent background lets
        // the loader show through until the page paints.
        loading = KGLoading.create(0f);
        RelativeLayout.LayoutParams lp_loading = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_loading.addRule(RelativeLayout.CENTER_IN_PARENT);

        KGConfig config = KGCommunity.Instance().getConfig();

        addView(loading, lp_loading);

        webView = new KGWebView(context);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setBackgroundColor(0x00000000);

        RelativeLayout.LayoutParams lp_web = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        addView(webView, lp_web);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KGLog.i("[sdk-log-community]", "[KGH5View|onPageStarted]==> url: ", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.i("[sdk-log-community]", "[KGH5View|onPageFinished]");
                // Turns image loading back on if the settings had it off, so the finished page's
                // images get fetched.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }

                // Clearing the flag first disarms the pending timeout;
                // removeLoadingViewAndCloseView also removes the native close button, so after
                // this the page itself must offer "/close".
                isTimeOut = false;
                removeLoadingViewAndCloseView();
                // 确定是页面加载的，但是出现错误。排除DNS错误
                if (isWebHttpError) {
                    // Reports the page URL with code -1 and the "WebHttpError" reason before
                    // showing the hint.
                    closeCurrentWindow();
                    BiUtil.loadWebView(url, -1, "WebHttpError");
                    loadFailedHintView();
                } else {
                    BiUtil.loadWebView("webview_end");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String desc, String failingUrl) {
                KGLog.w_F("[sdk-log-community]", "[KGH5View|onReceivedError] errCode:{0}, desc:{1}, failingUrl:{2}", errorCode, desc, failingUrl);
                // Reports openUrl rather than failingUrl, so the event always names the page that
                // was opened.
                closeCurrentWindow();
                BiUtil.loadWebView(openUrl, errorCode, desc);
                loadFailedHintView();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                // Only main-frame failures count; a failed sub-resource such as an image is
                // ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && request.isForMainFrame()) {
                    isWebHttpError = true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base implementation cancels the load; the window then closes and reports
                // code -2 with the error's text.
                super.onReceivedSslError(view, handler, error);
                closeCurrentWindow();
                BiUtil.loadWebView(openUrl, -2, error.toString());
                loadFailedHintView();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w("[sdk-log-community]", "[KGH5View|onRenderProcessGone]");
                closeCurrentWindow();
                // Returning true tells the WebView the app handled the dead renderer, so the app
                // is not killed; this WebView can't be reused, hence the close.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older string-only callback: uri is passed as null so the router parses the
                // string itself.
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();

                // Both overloads end in the same private router, so routes behave the same on
                // every API level.
                if (overrideUrlLoading(view, uri, uri.toString())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        webView.loadUrl(openUrl);
        // Arms the timeout right after starting the load.
        startTimeout();

        BiUtil.loadWebView("webview_start");

        // The configured cutout width arrives as statusBarH and is used as the close button's
        // right offset.
        initCloseView(context, config.cutoutWidth);
    }

    /**
     * Idempotent: loading is nulled on the first call, so later onPageFinished calls (e.g. in-page
     * navigation) return early and don't hide the close view again.
     */
    private void removeLoadingViewAndCloseView() {
        if (loading == null) {
            return;
        }
        loading.setVisibility(View.INVISIBLE);
        removeView(loading);
        loading = null;
        hideCloseView();
    }

    private void startTimeout() {
        isTimeOut = true;
        // 3 * 15 * 1000 = 45,000 ms; the flag is raised first, so the runnable fires the failure
        // path unless onPageFinished cleared it by then.
        ThreadUtil.runOnUI(webViewTimeout, 3 * 15 * 1000);
    }

    /**
     * Runs on the UI thread after the delay and takes the same failure path as a load error,
     * reporting code -1 with "timeOut".
     */
    private Runnable webViewTimeout = new Runnable() {
        @Override
        public void run() {
            if (isTimeOut) {
                closeCurrentWindow();
                BiUtil.loadWebView(openUrl, -1, "timeOut");
                loadFailedHintView();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back walks the page history first; the window closes through the base handler only when
        // no history remains.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public float currentScale() {
        return SCALE;
    }

    @Override
    public int realSize(float i) {
        // Truncates toward zero, e.g. SCALE 1.5 gives realSize(80) = 120 and realSize(3) = 4.
        return (int) (i * SCALE);
    }

    @Override
    protected void onDetached() {

        // Unregistered first so no keyboard callback reaches the view while it is being torn down.
        keyBoardListener.unRegisterKeyBoardChangeListener();

        // The field takes whatever destroyWebView returns; callJsApi and the keyboard handlers
        // check for null before using it.
        webView = KGTools.destroyWebView(this, webView);
        KGApi.initApi();

        // Removes the pending timeout so it can't close or report on a detached view.
        ThreadUtil.UIHandler().removeCallbacks(webViewTimeout);

        JSONObject data = new JSONObject();
        JsonUtil.put(data, "sdkEvent", "close_community_view");
        // Tells the host the view closed, with code 0 and sdkEvent "close_community_view".
        KGCommunity.Instance().getCallback().onCallback(KGCommunity.buildCallbackJson(0, "action", "ok", data));
    }

    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
        KGLog.i("[sdk-log-community]", "[KGH5View|overrideUrlLoading]==> url: ", url);

        if (uri == null) {
            uri = Uri.parse(url);
        }
        String path = uri.getPath();

        switch (path == null ? "" : path) {
            case "/close": {
                closeCurrentWindow();
                return true;
            }
            case "/share": {
                clickShare(uri);
                return true;
            }
            case "/changeCloseMode": {
                String mode = uri.getQueryParameter("mode");
                changeCloseMode(mode);
                return true;
            }
            case "/openFile": {
                clickOpenPhotoAlbum(uri);
                return true;
            }
            case "/downFile": {
                clickSavePictureToDcim(uri);
                return true;
            }
            case "/fp_systemBrowser": {
                String webUrl = uri.getQueryParameter("fp_url");
                openBrowser(webUrl);
                return true;
            }
            default: {
                return overrideUrlLoading(view, uri, url, path);
            }
        }
    }

    /**
     * Builds a browsable VIEW intent with no fixed component or selector in a new task; a null URL
     * or a missing handler app throws, and the exception is printed and swallowed.
     */
    private void openBrowser(String url) {
        try {
            Uri metaUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, metaUri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            KGTools.getActivity().startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the "url" and "loginfo" query values to the host callback as a "share_url" event.
     */
    private void clickShare(Uri uri) {
        String shareUrl = uri.getQueryParameter("url");
        String logInfo = uri.getQueryParameter("loginfo");

        JSONObject data = new JSONObject();
        JsonUtil.put(data, "sdkEvent", "share_url");
        JsonUtil.put(data, "linkAddress", shareUrl);
        JsonUtil.put(data, "logInfo", logInfo);

        KGCommunity.Instance().getCallback().onCallback(KGCommunity.buildCallbackJson(0, "action", "ok", data));
    }

    /**
     * Storage permission is requested first; the query values are captured in the callback, and
     * the picked results go to a worker thread because compression and upload do file and network
     * I/O.
     */
    private void clickOpenPhotoAlbum(Uri uri) {
        checkPermissions(isSuccess -> {
                String count = uri.getQueryParameter("count");
                String actionId = uri.getQueryParameter("actionId");
                String apiKey = uri.getQueryParameter("apiKey");
                String apiSecret = uri.getQueryParameter("apiSecret");

                // The "count" query value sets the maximum number of images the picker allows.
                PictureSelector.create(KGTools.getActivity())
                        .openGallery(SelectMimeType.ofImage())
                        .setImageEngine(buildImageEngine())
                        .setMaxSelectNum(NumberUtil.toInt(count))
                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(List<LocalMedia> result) {
                                ThreadUtil.start(() -> {
                                    handlePictureOnThread(actionId, apiKey, apiSecret, result);
                                });
                            }

                            @Override
                            public void onCancel() {
                                KGLog.d("[sdk-log-community]",
                                        "[KGH5View|clickOpenPhotoAlbum] user cancel");
                            }
                        });
        });
    }

    /**
     * Must run off the UI thread: tells the page how many images were chosen, compresses them,
     * uploads them, then reports the result and deletes only File entries whose absolute path
     * contains the app's package name.
     */
    final void handlePictureOnThread(String actionId, String apiKey, String apiSecret,
            List<LocalMedia> result) {
        // The count is the number picked, taken before compression, so it still includes entries
        // that compression skips for an empty path.
        callJsStartUploadPicture(actionId, result.size());

        List<Object> list = compressImageIfNeed(result);

        KGApi.uploadImage(apiKey, apiSecret, list, dataJsonArray -> {
            callJsUploadPictureEnd(actionId, dataJsonArray);
            String packageName = getContext().getPackageName();
            for (Object o : list) {
                if (o instanceof File) {
                    File file = (File) o;
                    if (file.getAbsolutePath().contains(packageName)) {
                        FileUtil.delete(file);
                    }
                }
            }
        });
    }

    /*
     * 如果超过1M，那么压缩，否者直接传原图
     * */
    private List<Object> compressImageIfNeed(List<LocalMedia> list) {
        // Images at or under 1 MiB (1,048,576 bytes, from LocalMedia.getSize) go through
        // unchanged; larger ones are re-encoded to a temporary File, so the list mixes Uri and
        // File entries.
        long size1M = 1 * 1024 * 1024L;

        Context context = KGTools.getAppContext();
        ContentResolver contentResolver = context.getContentResolver();

        List<Object> files = new ArrayList<>(list.size());

        try {
            for (LocalMedia localMedia : list) {
                String path = localMedia.getPath();
                if (TextUtils.isEmpty(path)) {
                    continue;
                }

                ParcelFileDescriptor pfd;

                if (path.startsWith("content://")) {
                    Uri uri = Uri.parse(path);

                    if (localMedia.getSize() <= size1M) {
                        files.add(uri);
                        continue;
                    }
                    pfd = contentResolver.openFileDescriptor(uri, "r");
                } else {
                    File file = new File(path);

                    if (localMedia.getSize() <= size1M) {
                        files.add(file);
                        continue;
                    }
                    pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                }

                FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                // compressQuality is given the 1 MiB limit as its target size.
                File tempOut = KGCompressUtil.compressQuality(fis, size1M);
                files.add(tempOut);
                KGTools.closeIO(fis, pfd);
            }
        } catch (Exception e) {
            // Any exception stops the loop; entries gathered so far are still returned, so the
            // upload can carry fewer images than were picked.
            KGLog.e("[sdk-log-community]", "[KGH5View|compressImageIfNeed] fail: ", e);
        }

        return files;
    }

    /**
     * Every load variant goes to ImgLoader and ignores the size hints; pause and resume do
     * nothing.
     */
    private ImageEngine buildImageEngine() {
        return new ImageEngine() {

            @Override
            public void loadImage(Context context, String url, ImageView imageView) {
                ImgLoader.load(url).into(imageView);
            }

            @Override
            public void loadImage(Context context, ImageView imageView, String url, int maxWidth,
                    int maxHeight) {
                ImgLoader.load(url).into(imageView);
            }

            @Override
            public void loadAlbumCover(Context context, String url, ImageView imageView) {
                ImgLoader.load(url).into(imageView);
            }

            @Override
            public void loadGridImage(Context context, String url, ImageView imageView) {
                ImgLoader.load(url).into(imageView);
            }

            @Override
            public void pauseRequests(Context context) {

            }

            @Override
            public void resumeRequests(Context context) {

            }
        };
    }

    /**
     * With permission, downloads the picture to a file and saves it; without, the page gets a "0"
     * result on "downPicture".
     */
    private void clickSavePictureToDcim(Uri uri) {
        checkPermissions(isSuccess -> {
            if (isSuccess) {
                String picUrl = uri.getQueryParameter("url");
                KGLog.d("[sdk-log-community]",
                        "[KGH5View|clickSavePictureToDcim] picUrl: " + picUrl);
                ImgLoader.load(picUrl)
                        .asFile()
                        .into((File file, String path) -> saveToSystemAlbum(file));
            } else {
                callJsDownPictureFailed();
            }
        });

    }

    /**
     * The result is true only if every value in the map equals 1; an empty map also gives true.
     */
    private void checkPermissions(BoolCallback callback) {
        Activity activity = KGTools.getActivity();
        PermissionParam permissionParam = new PermissionParam(PermissionType.PERMISSION_STORAGE);
        PermissionUtil.requestPermissions(activity, permissionParam, new PermissionCallback() {

            @Override
            public void onPermission(Map<PermissionType, Integer> grantResults) {
                boolean allPermissionGranted = true;
                for (Integer value : grantResults.values()) {
                    if (value != 1) {
                        allPermissionGranted = false;
                        break;
                    }
                }

                callback.onResult(allPermissionGranted);
            }
        });
    }

    private void saveToSystemAlbum(File file) {
        // A missing download reports failure before any save is attempted.
        if (file == null || !file.exists()) {
            callJsDownPictureFailed();
            return;
        }
        FileUtil.saveImageToSystemAlbum(file, new FileUtil.FileWriteCallback() {
            @Override
            public void onSuccess() {
                callJsDownPictureSuccess();
            }

            @Override
            public void onFail(final String errorMsg) {
                callJsDownPictureFailed();
            }
        });
    }

    private void callJsDownPictureSuccess() {
        // Posted to the UI thread because the WebView must be driven from there, and these results
        // can arrive from background work.
        ThreadUtil.runOnUI(() -> {
            callJsApi("downPicture", "1");
        });
    }

    private void callJsDownPictureFailed() {
        ThreadUtil.runOnUI(() -> {
            callJsApi("downPicture", "0");
        });
    }

    private void callJsStartUploadPicture(String actionId, int count) {
        JSONObject object = new JSONObject();
        JsonUtil.put(object, "actionId", actionId);
        JsonUtil.put(object, "count", count);

        // Called from the upload worker thread, so the JS call is posted to the UI thread.
        ThreadUtil.runOnUI(() -> {
            callJsApi("chooseFinish", object.toString());
        });
    }

    private void callJsUploadPictureEnd(String actionId, JSONArray data) {
        JSONObject object = new JSONObject();
        JsonUtil.put(object, "actionId", actionId);
        // 1 when the upload supplied an array, 0 when it supplied null.
        JsonUtil.put(object, "result", data != null ? 1 : 0);
        JsonUtil.put(object, "data", data);

        ThreadUtil.runOnUI(() -> {
            callJsApi("backImgUrl", object.toString());
        });
    }

    /**
     * Lifts the web view's bottom edge by the keyboard height so focused inputs stay visible;
     * keyBoardHide resets the margin to 0. The cast holds because the view was added with
     * RelativeLayout params.
     */
    @Override
    public void keyBoardShow(int height) {
        if (webView != null) {
            RelativeLayout.LayoutParams layoutParams
                    = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.bottomMargin = height;
            webView.setLayoutParams(layoutParams);
        }
    }

    protected void callbackSetOrientation(int screenOrientation) {
        // Portrait stores false; landscape or any other value stores true, then the host gets a
        // "setOrientation" event carrying the value.
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            SPUtil.putBool(KGTools.getActivity(), IGNORE_CHECK_ORIENTATION, false);
        } else {
            SPUtil.putBool(KGTools.getActivity(), IGNORE_CHECK_ORIENTATION, true);
        }
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "screenOrientation", screenOrientation);
        JSONObject jsonObject = KGCommunity.buildCallbackJson(0, "setOrientation", "", data);
        KGCommunity.Instance().getCallback().onCallback(jsonObject);

    }

    protected void callJsApi(String name, String parameter) {
        // Becomes a no-op once onDetached has cleared webView.
        if (webView == null) {
            return;
        }
        webView.callJSApi(name, parameter);
    }

    @Override
    public void keyBoardHide(int height) {
        if (webView != null) {
            RelativeLayout.LayoutParams layoutParams
                    = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.bottomMargin = 0;
            webView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The single parameter carries the combined all-granted flag, not the per-permission map.
     */
    private interface BoolCallback {

        void onResult(boolean grantResults);
    }
}
