/*
 * Describes one image load as a fluent builder: the source (a path, a Uri or a drawable id),
 * target size, output kind, placeholder and error images, transforms, caching and retry. The
 * public setters only store values and return this, so calls can be chained in any order before
 * into() or submit(). into(View) works out the pixel size from an explicit size, the measured
 * view, its layout params or a posted runnable, then submit() hands the request to ImgLoader's
 * worker. Package-level fields and helpers expose the settings and derived keys. ramCacheKey is
 * computed once and cached, so every setter that affects it must run before its first call.
 */
package com.lorlabex.tools.imgloader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.imgloader.interfaces.ICache;
import com.lorlabex.tools.imgloader.interfaces.ITransformBitmap;
import com.lorlabex.tools.imgloader.interfaces.ITransformDrawable;
import com.lorlabex.tools.imgloader.interfaces.OnDownloadComplete;
import com.lorlabex.tools.imgloader.interfaces.SimpleTarget;

import java.io.File;

final public class Request {

    /**
     * mCallbackType starts at 0, so a request with no as*() call is treated as TYPE_BITMAP.
     */
    private static final int TYPE_BITMAP = 0;
    private static final int TYPE_DRAWABLE = 1;
    private static final int TYPE_FILE = 2;
    private static final int TYPE_GIF = 3;

    /**
     * Each constructor sets exactly one of these three source fields and leaves the other two
     * null.
     */
    final String mImgPath;
    final Uri    mImgUri;
    final Integer mImgId;
    String mCustomKey;
    boolean mNeedRetry;
    ICache mDiskCache;
    View mTargetView;
    /**
     * Pixel sizes; zero means unset, which makes into(View) derive them from the view.
     */
    int height;
    int width;
    boolean autoMirrored;
    SimpleTarget mSimpleTarget;
    Object mPlaceholder;
    Object mError;
    ITransformBitmap   mTransformBitmap;
    ITransformDrawable mTransformDrawable;
    Bitmap.Config mBitmapConfig;

    private               int     mCallbackType;
    /**
     * Remaining retries, counted down by setRetryIfAllow.
     */
    private               int     mMaxRetryCount;
    private               boolean isSkipMemoryCache;
    /**
     * Hash produced by ramCacheKey() on its first call and reused afterwards.
     */
    private               String  ramCacheKey;
    private OnDownloadComplete mDownloadCompleteCallback;

    public Request(String imgPath) {
        mImgPath = imgPath;
        mImgId = null;
        mImgUri = null;
    }

    public Request(Uri uri) {
        mImgPath = null;
        mImgId = null;
        mImgUri = uri;
    }

    public Request(int idOfDrawable) {
        mImgId = idOfDrawable;
        mImgPath = null;
        mImgUri = null;
    }

    /**
     * Square size: both width and height are set to px.
     */
    public Request size(int px) {
        height = width = px;
        return this;
    }

    public Request size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public Request asFile() {
        mCallbackType = TYPE_FILE;
        return this;
    }

    public Request asBitmap() {
        mCallbackType = TYPE_BITMAP;
        return this;
    }

    public Request asDrawable() {
        mCallbackType = TYPE_DRAWABLE;
        return this;
    }

    public Request asGif() {
        mCallbackType = TYPE_GIF;
        return this;
    }

    public Request placeholder(String filePath) {
        mPlaceholder = filePath;
        return this;
    }

    public Request placeholder(File file) {
        mPlaceholder = file;
        return this;
    }

    public Request placeholder(Integer idOfDrawable) {
        mPlaceholder = idOfDrawable;
        return this;
    }

    public Request setAutoMirrored(boolean val) {
        autoMirrored = val;
        return this;
    }

    public Request error(String filePath) {
        mError = filePath;
        return this;
    }

    public Request error(File file) {
        mError = file;
        return this;
    }

    public Request error(Integer idOfDrawable) {
        mError = idOfDrawable;
        return this;
    }

    public Request config(Bitmap.Config config) {
        mBitmapConfig = config;
        return this;
    }

    public Request skipMemoryCache() {
        isSkipMemoryCache = true;
        return this;
    }

    /**
     * Each later setRetryIfAllow call uses up one of these; zero or a negative count allows no
     * retry.
     */
    public Request retryCount(int count) {
        mMaxRetryCount = count;
        return this;
    }

    /**
     * A non-empty custom key replaces the source in sourceKey() and is also mixed into
     * ramCacheKey().
     */
    public Request setCustomKey(String key) {
        mCustomKey = key;
        return this;
    }

    /**
     * Overrides the global cache that cache() would otherwise return.
     */
    public Request setDiskCache(BaseCache diskCache) {
        mDiskCache = diskCache;
        return this;
    }

    public Request transformBitmap(ITransformBitmap transform) {
        mTransformBitmap = transform;
        return this;
    }

    public Request transformDrawable(ITransformDrawable transform) {
        mTransformDrawable = transform;
        return this;
    }

    /**
     * Tags the view with this request, then picks the size in priority order: explicit size,
     * measured view size, positive layout-param size, else after layout; padding is then
     * subtracted. Example: size(200, 100) with 10+10 horizontal and 5+5 vertical padding loads at
     * 180x90.
     */
    public void into(View view) {
        if (view == null)
            return;
        mTargetView = view;
        mTargetView.setTag(this);
        final int vPaddingHorizontal = mTargetView.getPaddingLeft() + mTargetView.getPaddingRight();
        final int vPaddingVertical = mTargetView.getPaddingTop() + mTargetView.getPaddingBottom();
        if (width > 0 && height > 0) {// 用户指定了图片的宽高
            checkAndCalPaddingImpact(vPaddingHorizontal, vPaddingVertical);
            submit();
        } else {// 需要根据View来算图片的宽高
            // A view that has already been laid out reports its real size.
            if (mTargetView.getWidth() > 0 && mTargetView.getHeight() > 0) {
                width = mTargetView.getWidth();
                height = mTargetView.getHeight();
                checkAndCalPaddingImpact(vPaddingHorizontal, vPaddingVertical);
                submit();
            } else {
                if (Util.isParamsValid(mTargetView.getLayoutParams())) {
                    final ViewGroup.LayoutParams vParams = mTargetView.getLayoutParams();
                    final int vW = vParams.width;
                    final int vH = vParams.height;
                    // MATCH_PARENT and WRAP_CONTENT are negative constants, so only fixed layout
                    // sizes pass this check.
                    if (vW > 0 && vH > 0) {
                        width = vW;
                        height = vH;
                        checkAndCalPaddingImpact(vPaddingHorizontal, vPaddingVertical);
                        submit();
                    } else {
                        // The size is not known yet, so the load is deferred until the view has
                        // been laid out.
                        postCalWidthHeightAndStartLoad(vPaddingHorizontal, vPaddingVertical);
                    }
                } else {
                    postCalWidthHeightAndStartLoad(vPaddingHorizontal, vPaddingVertical);
                }
            }
        }
    }

    /**
     * No size resolution happens here; width and height keep the size() values, or zero.
     */
    public void into(SimpleTarget<?> simpleTarget) {
        mSimpleTarget = simpleTarget;
        submit();
    }

    /**
     * Every call hands this same object to the worker again; nothing guards against submitting
     * twice.
     */
    public void submit() {
        ImgLoader.getWorker().startWork(this);
    }

    /**
     * Joins the source, size, placeholder, error and transform keys with '&' and hashes the
     * result. Null fields are appended as the text "null", and the size appears as e.g. "200*100".
     * The result is cached, so later size or key changes do not alter it.
     */
    public String ramCacheKey() {
        if (ramCacheKey == null) {
            final StringBuilder temp = new StringBuilder(512)
                    .append(mCustomKey).append('&')
                    .append(mImgPath).append('&')
                    .append(mImgId).append('&')
                    .append(mImgUri).append('&')
                    .append(width).append('*').append(height).append('&')
                    .append(mPlaceholder).append('&')
                    .append(mError);
            if (mTransformBitmap != null) {
                temp.append('&');
                temp.append(mTransformBitmap.getKey(this));
            }
            if (mTransformDrawable != null) {
                temp.append('&');
                temp.append(mTransformDrawable.getKey(this));
            }
            ramCacheKey = KGTools.md5(temp.toString());
        }
        return ramCacheKey;
    }

    /**
     * Padding is removed only when both dimensions exceed it, which keeps the size positive. For
     * example, width 15 with 20 px of horizontal padding stays 15.
     */
    private void checkAndCalPaddingImpact(int vPaddingHorizontal, int vPaddingVertical) {
        if (width > vPaddingHorizontal && height > vPaddingVertical) {
            width -= vPaddingHorizontal;
            height -= vPaddingVertical;
        }
    }

    /**
     * The runnable runs on the view's thread after already queued work, then uses whatever width
     * and height the view reports at that point.
     */
    private void postCalWidthHeightAndStartLoad(final int vPaddingHorizontal, final int vPaddingVertical) {
        if (mTargetView != null)
            mTargetView.post(new Runnable() {
                @Override
                public void run() {
                    width = mTargetView.getWidth();
                    height = mTargetView.getHeight();
                    checkAndCalPaddingImpact(vPaddingHorizontal, vPaddingVertical);
                    submit();
                }
            });
    }

    boolean isFromNet(String imgSource) {
        // The "http" prefix also matches "https" URLs.
        return imgSource != null && imgSource.startsWith("http");
    }

    @SuppressWarnings("unused")
    boolean isFromAssets(String imgSource) {
        return imgSource != null && imgSource.startsWith("android_asset://");
    }

    @SuppressWarnings("unused")
    boolean isFromFile(String imgSource) {
        // Anything that is not an asset, http or content path counts as a file path.
        return imgSource != null && !imgSource.startsWith("android_asset://") && !imgSource.startsWith("http") && !imgSource.startsWith("content://");
    }

    boolean isFile(Object obj) {
        return obj instanceof File;
    }

    @SuppressWarnings("unused")
    String toAssetsName(String imgPath) {
        String assetsName = null;

        try {
            assetsName = imgPath.substring(16);
        } catch (Exception e) {
            KGLog.w(
                    "[sdk-log]", "[Request|toAssetsName]==> not found assets file: " + imgPath, e);
        }
        return assetsName;
    }

    String toFileName(String imgPath) {
        String fileName = imgPath;

        try {
            if (imgPath.startsWith("file://")) {
                fileName = imgPath.substring(7);
            }
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[Request|toFileName]==> not found file: " + imgPath, e);
        }
        return fileName;
    }

    boolean isFromId(Object obj) {
        return obj instanceof Integer;
    }

    /**
     * 获取标识原始图片的Key
     */
    String sourceKey() {
        // A custom key wins; otherwise the id text or the path is hashed. Size and transforms are
        // not included, so the same source at different sizes shares this key, unlike
        // ramCacheKey().
        return TextUtils.isEmpty(mCustomKey) ? KGTools.md5(mImgId != null ? mImgId.toString() : mImgPath) : KGTools.md5(mCustomKey);
    }

    String placeholderKey() {
        // The placeholder object is turned into text before hashing, so a path, a File or an id
        // each give their own key.
        return KGTools.md5(StrUtil.toString(mPlaceholder));
    }

    boolean isAsBitmap() {
        return mCallbackType == TYPE_BITMAP;
    }

    boolean isAsDrawable() {
        return mCallbackType == TYPE_DRAWABLE;
    }

    boolean isAsGif() {
        return mCallbackType == TYPE_GIF;
    }

    boolean isAsFile() {
        return mCallbackType == TYPE_FILE;
    }

    /**
     * Example: after retryCount(2), the first two calls set mNeedRetry and the third changes
     * nothing. The flag is never cleared here.
     */
    void setRetryIfAllow() {
        if (mMaxRetryCount > 0) {
            --mMaxRetryCount;
            mNeedRetry = true;
        }
    }

    boolean isValidSource() {
        // && binds tighter than ||, so the source is valid with a non-null path or a positive id.
        // A Uri-only request returns false.
        return mImgPath != null || mImgId != null && mImgId > 0;
    }

    boolean isUseRAMCache() {
        return !isSkipMemoryCache;
    }

    Request setOnDownloadComplete(OnDownloadComplete completeCallback) {
        mDownloadCompleteCallback = completeCallback;
        return this;
    }

    OnDownloadComplete downloadCompleteCallback() {
        return mDownloadCompleteCallback;
    }

    /**
     * A per-request disk cache takes precedence over ImgLoader's shared cache.
     */
    ICache cache() {
        return mDiskCache != null ? mDiskCache : ImgLoader.getCache();
    }

    /** ==================================<<< override >>>================================== **/

    @Override
    public String toString() {
        // Used for logging; it includes the cached key only if ramCacheKey() has already run.
        return "Request {" + "width=" + width +
                ", height=" + height +
                ", mImgId=" + mImgId +
                ", mImgPath='" + mImgPath + '\'' +
                ", mImgUri='" + mImgUri + '\'' +
                ", mCustomKey='" + mCustomKey + '\'' +
                ", mError=" + mError +
                ", mPlaceholder=" + mPlaceholder +
                ", isSkipMemoryCache=" + isSkipMemoryCache +
                ", mCallbackType=" + mCallbackType +
                ", ramCacheKey=" + ramCacheKey +
                ", mNeedRetry=" + mNeedRetry +
                '}';
    }
}
