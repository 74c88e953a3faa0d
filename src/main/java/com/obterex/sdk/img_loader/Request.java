/*
 * Describes one image load and carries it to the shared worker. A request is built around either a
 * path or a resource id, configured through chained setters, and then started by into(View),
 * into(IFileReady) or submit(). into(View) first settles the target size from the explicit size,
 * the measured view, the layout params or a posted layout pass, and subtracts padding. submit()
 * then checks the callback type against the drawable-only options and passes the request to
 * WORKER. The worker's results come back through downloadComplete and onFileReady, and cache
 * lookups use sourceKey, memoryCacheKey and cache().
 */
package com.obterex.sdk.img_loader;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunEncrypt;
import com.milavia.sdk.base.utils.FunStrUtil;
import com.obterex.sdk.img_loader.interfaces.ICache;
import com.obterex.sdk.img_loader.interfaces.IFileReady;
import com.obterex.sdk.img_loader.interfaces.ITransformBitmap;
import com.obterex.sdk.img_loader.interfaces.ITransformDrawable;
import com.obterex.sdk.img_loader.interfaces.IWorker;
import com.obterex.sdk.img_loader.interfaces.OnDownloadComplete;

import java.io.File;

/**
 * <p>
 * 图片加载请求描述类
 * </p>
 */
@SuppressWarnings("unused")
public final class Request {
    /**
     * Callback type codes; mCallbackType starts at 0, so a request returns a bitmap unless
     * asDrawable, asFile, autoMirrored or transformDrawable changes it.
     */
    private static final int TYPE_BITMAP = 0;
    private static final int TYPE_DRAWABLE = 1;
    private static final int TYPE_FILE = 2;

    /**
     * One instance is shared by all requests, and cache() falls back to it when no disk cache was
     * set.
     */
    static final DefCacheImpl DEF_CACHE = new DefCacheImpl();
    /**
     * Static, so every submit() from any request goes to this one worker.
     */
    static final IWorker WORKER = new FPWorker();

    /**
     * Zero means unset; into(View) fills these from the view and trims the padding before
     * submitting.
     */
    int mWidth;
    int mHeight;

    /**
     * Each constructor sets exactly one of these two and leaves the other null; isValidSource
     * decides whether that source can be loaded.
     */
    final Integer mImgId;
    final String mImgPath;

    /**
     * Typed as Object so the overloads can store a String, File or Integer; their string forms
     * feed memoryCacheKey.
     */
    Object mError;
    Object mPlaceholder;
    Bitmap.Config mBitmapConfig;

    ITransformBitmap mTransformBitmap;
    ITransformDrawable mTransformDrawable;
    String mCustomKey;
    ICache mDiskCache;
    View mTargetView;
    boolean mAutoMirrored;
    private int mCallbackType;
    private boolean mUseMemoryCache;
    private String mMemoryCacheKey;

    IFileReady mFileReady;

    public Request(String imgSrc) {
        mImgPath = imgSrc;
        mImgId = null;
        // Bitmaps default to RGB_565, which has no alpha channel, until config() replaces it.
        mBitmapConfig = Bitmap.Config.RGB_565;
    }

    public Request(int resId) {
        mImgId = resId;
        mImgPath = null;
        mBitmapConfig = Bitmap.Config.RGB_565;
    }

    /**
     * set the target image size
     *
     * @param size image width and height
     */
    public Request size(int size) {
        mHeight = size;
        mWidth = size;
        return this;
    }

    /**
     * set the target image size
     *
     * @param width  desired width
     * @param height desired height
     */
    public Request size(int width, int height) {
        mWidth = width;
        mHeight = height;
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

    public Request placeholder(String placeholder) {
        mPlaceholder = placeholder;
        return this;
    }

    public Request placeholder(File placeholder) {
        mPlaceholder = placeholder;
        return this;
    }

    public Request placeholder(Integer placeholder) {
        mPlaceholder = placeholder;
        return this;
    }

    /**
     * Switches the type to drawable, so a later asBitmap() or asFile() makes checkAutoMirrored
     * throw in submit().
     */
    public Request autoMirrored() {
        mAutoMirrored = true;
        mCallbackType = TYPE_DRAWABLE;
        return this;
    }

    public Request error(String error) {
        mError = error;
        return this;
    }

    public Request error(File error) {
        mError = error;
        return this;
    }

    public Request error(Integer error) {
        mError = error;
        return this;
    }

    public Request config(Bitmap.Config config) {
        mBitmapConfig = config;
        return this;
    }

    /**
     * use memory cache if set this.
     *
     * @return this
     */
    public Request useMemoryCache() {
        mUseMemoryCache = true;
        return this;
    }

    public Request setCustomKey(String customKey) {
        mCustomKey = customKey;
        return this;
    }

    public Request setDiskCache(BaseCache diskCache) {
        mDiskCache = diskCache;
        return this;
    }

    /**
     * <p>
     * 对图片进行处理,比如,圆角,裁切,镜像等,
     * 不要在这里做对View的操作,请传入正确的图片!
     * </p>
     * Persistent image use the {@link #memoryCacheKey()}
     *
     * @param transform 你可以不处理图片直接返回原图
     * @return this
     */
    public Request transformBitmap(ITransformBitmap transform) {
        mTransformBitmap = transform;
        return this;
    }

    /**
     * <p>
     * if transform Drawable Type is not null! call {@link #checkAsDrawable()}
     * to check, not drawable can not work.
     * </p>
     *
     * @param transform any image transform
     * @return this
     */
    public Request transformDrawable(ITransformDrawable transform) {
        mTransformDrawable = transform;
        // As with autoMirrored, a later asBitmap() or asFile() undoes this, and checkAsDrawable
        // then throws in submit().
        mCallbackType = TYPE_DRAWABLE;
        return this;
    }

    /**
     * Size is resolved in this order: explicit size(), the view's measured size, positive
     * layout-param sizes, and otherwise a posted task that reads the size after layout; a null
     * view does nothing.
     */
    public void into(View view) {
        if (view == null) {
            return;
        }
        mTargetView = view;
        // Stores the request as the view's tag, replacing any tag already set on the view.
        view.setTag(this);

        int hPadding = view.getPaddingLeft() + view.getPaddingRight();
        int vPadding = view.getPaddingTop() + view.getPaddingBottom();

        // Example: size(200, 100) with 10px left and right padding and no vertical padding submits
        // at 180 by 100.
        if (mWidth > 0 && mHeight > 0) {
            checkAndCalPaddingImpact(hPadding, vPadding);
            submit();
        } else if (view.getWidth() > 0 && view.getHeight() > 0) {
            mWidth = view.getWidth();
            mHeight = view.getHeight();
            checkAndCalPaddingImpact(hPadding, vPadding);
            submit();
        } else if (isParamsValid(view.getLayoutParams())) {
            // layout params good use it firstly!
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int lW = params.width;
            int lH = params.height;
            // WRAP_CONTENT passes isParamsValid but is negative here, so that case also falls
            // through to the posted measurement.
            if (lW > 0 && lH > 0) {
                mWidth = lW;
                mHeight = lH;
                checkAndCalPaddingImpact(hPadding, vPadding);
                submit();
            } else {
                postCalWidthHeightAndStartLoad(hPadding, vPadding);
            }
        } else {
            postCalWidthHeightAndStartLoad(hPadding, vPadding);
        }
    }

    public void into(IFileReady call) {
        mFileReady = call;
        submit();
    }

    /**
     * Both checks throw IllegalArgumentException before the worker sees the request, so an invalid
     * type combination never starts loading.
     */
    public void submit() {
        checkAsDrawable();
        checkAutoMirrored();
        WORKER.startWork(this);
    }

    /**
     * The key is computed on the first call and then reused, so any size or option changed after
     * that call does not change it.
     */
    public String memoryCacheKey() {
        if (null == mMemoryCacheKey) {
            StringBuilder builder = new StringBuilder(512)
                    .append(mCustomKey).append('&')
                    .append(mImgPath).append('&')
                    .append(mImgId).append('&')
                    .append(mWidth).append('*').append(mHeight).append('&')
                    .append(mPlaceholder).append('&')
                    .append(mError);

            if (mTransformBitmap != null) {
                builder.append('&');
                builder.append(mTransformBitmap.getKey(this));
            }

            if (mTransformDrawable != null) {
                builder.append('&');
                builder.append(mTransformDrawable.getKey(this));
            }
            // Null fields are appended as "null" by StringBuilder, so absent options still take a
            // fixed place in the joined string before hashing.
            mMemoryCacheKey = FunEncrypt.md5(builder.toString());
        }
        return mMemoryCacheKey;
    }

    /**
     * Padding is removed only when both sides are larger than it; a 15px width with 20px
     * horizontal padding is left unchanged.
     */
    private void checkAndCalPaddingImpact(int hPadding, int vPadding) {
        if (mWidth > hPadding && mHeight > vPadding) {
            // when use width and height do not add the padding!
            mWidth = mWidth - hPadding;
            mHeight = mHeight - vPadding;
        }
    }

    /**
     * If the view is still unmeasured when the posted task runs, the width and height become 0 and
     * the request is submitted at that size.
     */
    private void postCalWidthHeightAndStartLoad(final int hPadding, final int vPadding) {
        if (mTargetView != null) {
            mTargetView.post(() -> {
                mWidth = mTargetView.getWidth();
                mHeight = mTargetView.getHeight();
                checkAndCalPaddingImpact(hPadding, vPadding);
                submit();
            });
        }
    }

    /**
     * Only positive sizes and WRAP_CONTENT count as valid; MATCH_PARENT is negative and fails,
     * which sends the view to the posted measurement.
     */
    private boolean isParamsValid(ViewGroup.LayoutParams params) {
        return params != null && (params.width > 0 || params.width == ViewGroup.LayoutParams.WRAP_CONTENT)
                && (params.height > 0 || params.height == ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void checkAutoMirrored() {
        if (mAutoMirrored && this.mCallbackType != TYPE_DRAWABLE) {
            throw new IllegalArgumentException("[Request.checkAutoMirrored] cannot set this type: " + this.mCallbackType);
        }
    }

    private void checkAsDrawable() {
        if (null != mTransformDrawable && this.mCallbackType != TYPE_DRAWABLE) {
            throw new IllegalArgumentException("[Request.checkAsDrawable] cannot set this type: " + this.mCallbackType);
        }
    }

    /**
     * The prefix check matches both http and https addresses.
     */
    boolean isFromNet(String path) {
        return (path != null && path.startsWith("http"));
    }

    boolean isFromAssets(String path) {
        return path != null && path.startsWith("android_asset://");
    }

    boolean isFromFile(String path) {
        return path != null && path.startsWith("file://");
    }

    boolean isFile(Object path) {
        return path instanceof File;
    }

    String toAssetsName(String path) {
        try {
            // strip the "android_asset://" prefix
            return path.substring(16);
        } catch (Exception e) {
            // A null path or one shorter than the prefix throws here; the exception is logged and
            // null is returned.
            FunLog.w("[Request|toAssetsName]==> not found assets file: {0}", path, e);
        }
        return null;
    }

    String toFileName(String path) {
        try {
            // strip the "file://" prefix
            return path.substring(7);
        } catch (Exception e) {
            FunLog.w("[Request|toFileName]==> not found file: {0}", path, e);
        }
        return null;
    }

    boolean isFromId(Object resId) {
        return resId instanceof Integer;
    }

    /**
     * <p>
     * 源图片缓存的key
     * </p>
     *
     * @return key
     */
    String sourceKey() {
        // Unlike memoryCacheKey, this ignores size, placeholder and transforms, so every variant
        // of the same source shares one source-cache key.
        if (TextUtils.isEmpty(mCustomKey)) {
            return FunEncrypt.md5(mImgId != null ? mImgId.toString() : mImgPath);
        }
        return FunEncrypt.md5(mCustomKey);
    }

    /**
     * 占位符的key
     *
     * @return key
     */
    String placeholderKey() {
        return FunEncrypt.md5(FunStrUtil.toString(mPlaceholder));
    }

    boolean isAsDrawable() {
        return this.mCallbackType == TYPE_DRAWABLE;
    }

    boolean isAsFile() {
        return this.mCallbackType == TYPE_FILE;
    }

    /**
     * <p>
     * if path is null and resId is null or not greater than 0, return false
     * </p>
     *
     * @return false invalid source value
     */
    boolean isValidSource() {
        // A resource id of 0 or below counts as missing.
        return mImgPath != null || (mImgId != null && mImgId > 0);
    }

    boolean isUseMemoryCache() {
        return mUseMemoryCache;
    }

    private OnDownloadComplete mDownloadCompleteCallback;

    Request setOnDownloadComplete(OnDownloadComplete call) {
        mDownloadCompleteCallback = call;
        return this;
    }

    /**
     * Without a registered callback this does nothing.
     */
    void downloadComplete(File file) {
        if (null != mDownloadCompleteCallback) {
            mDownloadCompleteCallback.complete(this, file);
        }
    }

    void onFileReady(File file) {
        if (null != mFileReady) {
            // Passes the original path, which is null for requests built from a resource id.
            mFileReady.onReady(file, this.mImgPath);
        }
    }

    ICache cache() {
        // A disk cache set through setDiskCache takes precedence over the shared default.
        return mDiskCache == null ? DEF_CACHE : mDiskCache;
    }

    @Override
    public String toString() {
        return "Request{" +
                "mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mImgId=" + mImgId +
                ", mImgPath='" + mImgPath + '\'' +
                ", mError=" + mError +
                ", mPlaceholder=" + mPlaceholder +
                ", mBitmapConfig=" + mBitmapConfig +
                ", mTransformBitmap=" + mTransformBitmap +
                ", mTransformDrawable=" + mTransformDrawable +
                ", mCustomKey='" + mCustomKey + '\'' +
                ", mAutoMirrored=" + mAutoMirrored +
                ", mCallbackType=" + mCallbackType +
                ", mUseMemoryCache=" + mUseMemoryCache +
                ", mMemoryCacheKey='" + mMemoryCacheKey + '\'' +
                '}';
    }
}
