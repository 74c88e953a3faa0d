/*
 * Turns a Request into a shown image or a downloaded file. startWork hands file requests to the
 * downloader; otherwise it tries the memory cache on the calling thread and then queues loadImage
 * on the image-load limiter. loadImage decodes from the disk cache, a download, a resource id, an
 * asset or a file. Every decoded result passes through loadImageComplete, which transforms and
 * caches it, and then updateUI, which posts an UpdateViewRunnable to the UI thread. The runnable
 * applies only while the view's tag is still the same Request, so a reused view ignores stale
 * results.
 */
package com.obterex.sdk.img_loader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.sdk.img_loader.interfaces.IWorker;

import java.io.File;
import java.io.FileInputStream;

class FPWorker implements IWorker {

    @Override
    public void startWork(final Request request) {
        if (request.isAsFile()) {
            ImgLoader.downloaderImpl().download(request);
        } else {
            // A memory hit calls updateUI right away on the caller's thread, skipping the queue.
            if (fromMemoryCacheLoadSuccess(request)) {
                return;
            }
            ImgLoader.startLoadImage(() -> loadImage(request));
        }
    }

    @Override
    public void loadImage(final Request request) {
        // Checked again because the cache may have been filled while this task waited in the
        // limiter.
        if (fromMemoryCacheLoadSuccess(request)) {
            return;
        }
        Bitmap bitmap;
        boolean isFromNet = request.isFromNet(request.mImgPath);
        if (isFromNet) {
            final String key = request.sourceKey();
            // A disk-cache decode hit skips both the placeholder and the download.
            bitmap = request.cache().getBitmapFromDist(key, request);
            if (bitmap != null) {
                loadImageComplete(request, bitmap);
                return;
            }
            // The placeholder is shown only when one is set and the path is non-empty.
            // loadPlaceholder may return null, and that null is still posted.
            if (request.mPlaceholder != null && !TextUtils.isEmpty(request.mImgPath)) {
                bitmap = loadPlaceholder(request, request.placeholderKey());
                deliveryPlaceholderToUIThread(request, bitmap);
            }
            // The callback decodes the downloaded file. A null file yields a null bitmap, which
            // makes updateUI fall back to mError.
            ImgLoader.downloaderImpl().download(request, (req, file) -> loadImageComplete(req, loadLocalFile(req, file)));
        } else {
            // A resource id takes precedence over mImgPath for local sources.
            if (request.mImgId != null) {
                bitmap = loadLocalId(request, request.mImgId);
            } else {
                bitmap = loadLocalResource(request, request.mImgPath);
            }
            loadImageComplete(request, bitmap);
        }
    }

    @Override
    public void loadImageComplete(Request request, Bitmap bitmap) {
        // The transform runs before caching, so the memory cache holds transformed bitmaps. Memory
        // hits therefore go straight to updateUI without transforming again.
        if (bitmap != null && request.mTransformBitmap != null) {
            bitmap = request.mTransformBitmap.transform(request, bitmap);
        }
        if (bitmap != null && request.isUseMemoryCache()) {
            request.cache().addToMemoryCache(request.memoryCacheKey(), bitmap);
        }
        updateUI(request, bitmap);
    }

    @Override
    public void updateUI(Request request, Bitmap bitmap) {
        Drawable drawable = null;
        if (bitmap != null && request.mTransformDrawable != null) {
            drawable = request.mTransformDrawable.transform(request, bitmap);
            // The source bitmap is recycled only when the transform made a new bitmap and the
            // source is not held by the memory cache, since recycling a cached bitmap would break
            // later hits.
            if (drawable != null && request.mTransformDrawable.isCreateBitmap() && !bitmap.isRecycled() && !request.isUseMemoryCache()) {
                bitmap.recycle();
            }
        }
        if (drawable == null) {
            // mError may be an Integer id, a File or a String path. The error bitmap is neither
            // transformed nor cached.
            if (bitmap == null && request.mError != null) {
                if (request.isFromId(request.mError)) {
                    bitmap = loadLocalId(request, (Integer) request.mError);
                } else if (request.isFile(request.mError)) {
                    bitmap = loadLocalFile(request, ((File) request.mError).getPath());
                } else {
                    bitmap = loadLocalResource(request, (String) request.mError);
                }
            }
            if (request.isAsDrawable()) {
                if (bitmap != null) {
                    drawable = new BitmapDrawable(FunSdk.getActivity().getResources(), bitmap);
                }
                // isClearTag true clears the view's tag after applying, so any later result for
                // this request is dropped. Placeholders pass false so the final result still
                // matches.
                ThreadUtil.runOnUI(new UpdateViewRunnable(request.mTargetView, drawable, request, true));
            } else {
                // Without isAsDrawable the bitmap is applied with setImageBitmap, for which run()
                // casts the target to ImageView.
                ThreadUtil.runOnUI(new UpdateViewRunnable(request.mTargetView, bitmap, request, true));
            }
        } else {
            ThreadUtil.runOnUI(new UpdateViewRunnable(request.mTargetView, drawable, request, true));
        }
    }

    private boolean fromMemoryCacheLoadSuccess(Request request) {
        if (request.isUseMemoryCache()) {
            Bitmap bitmap = request.cache().getBitmapFromMemory(request.memoryCacheKey());
            if (bitmap != null) {
                updateUI(request, bitmap);
                return true;
            }
        }
        return false;
    }

    private Bitmap loadLocalResource(final Request request, final String imgPath) {
        Bitmap bitmap = null;
        if (request.isFromAssets(imgPath)) {
            final String name = request.toAssetsName(imgPath);
            // Assets are decoded at the request's config and target size, as are ids and files.
            bitmap = FPDecoder.decodeFromAssets(name, request.mBitmapConfig, request.mWidth, request.mHeight);
        } else if (request.isFromFile(imgPath)) {
            final String fileName = request.toFileName(imgPath);
            // A path that is neither an asset nor a file leaves the bitmap null.
            bitmap = loadLocalFile(request, fileName);
        }
        return bitmap;
    }

    private Bitmap loadLocalFile(final Request request, File file) {
        return file == null ? null : loadLocalFile(request, file.getPath());
    }

    private Bitmap loadLocalFile(final Request request, final String filePath) {
        Bitmap bitmap = null;
        // An empty path returns null. Open or decode exceptions are logged and also give null.
        if (!TextUtils.isEmpty(filePath)) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(filePath);
                bitmap = FPDecoder.decodeFD(fis.getFD(), request.mBitmapConfig, request.mWidth, request.mHeight);
            } catch (Exception e) {
                FunLog.w("[FPWorker|loadLocalFile] load file failed: {0}", request, e);
            } finally {
                FunIOUtil.close(fis);
            }
        }
        return bitmap;
    }

    private Bitmap loadLocalId(final Request request, final Integer id) {
        return FPDecoder.decodeFromRes(id, request.mBitmapConfig, request.mWidth, request.mHeight);
    }

    private Bitmap loadPlaceholder(Request request, final String key) {
        Bitmap bitmap;
        try {
            // Placeholders are cached under placeholderKey, separate from the image key, so
            // requests sharing a placeholder reuse one decode.
            if (request.isUseMemoryCache()) {
                bitmap = request.cache().getBitmapFromMemory(key);
                if (bitmap == null) {
                    if (request.isFromId(request.mPlaceholder)) {
                        bitmap = loadLocalId(request, (Integer) request.mPlaceholder);
                    } else if (request.isFile(request.mPlaceholder)) {
                        bitmap = loadLocalFile(request, ((File) request.mPlaceholder).getPath());
                    } else {
                        bitmap = loadLocalResource(request, (String) request.mPlaceholder);
                    }
                    if (bitmap != null) {
                        request.cache().addToMemoryCache(key, bitmap);
                    }
                }
            } else {
                if (request.isFromId(request.mPlaceholder)) {
                    bitmap = loadLocalId(request, (Integer) request.mPlaceholder);
                } else if (request.isFile(request.mPlaceholder)) {
                    bitmap = loadLocalFile(request, ((File) request.mPlaceholder).getPath());
                } else {
                    bitmap = loadLocalResource(request, (String) request.mPlaceholder);
                }
            }
        } catch (Exception e) {
            FunLog.w("[FPWorker|loadPlaceholder] load placeholder failed, placeholder: {0}", request.mPlaceholder, e);
            bitmap = null;
        }
        return bitmap;
    }

    private void deliveryPlaceholderToUIThread(final Request request, final Bitmap bitmap) {
        if (request.mTargetView == null) return;
        if (request.mTargetView instanceof ImageView) {
            // 是ImageView直接设置图像而不使用setBackground，避免Scale属性引起的不正确
            ThreadUtil.runOnUI(new UpdateViewRunnable(request.mTargetView, bitmap, request, false));
        } else {
            // Targets other than ImageView get the placeholder as a background drawable.
            final Drawable drawable = new BitmapDrawable(request.mTargetView.getResources(), bitmap);
            ThreadUtil.runOnUI(new UpdateViewRunnable(request.mTargetView, drawable, request, false));
        }
    }

    private static class UpdateViewRunnable implements Runnable {

        private final View target;
        private final Bitmap bitmap;
        private final Drawable drawable;
        private final Request tag;
        private final boolean isBitmap;
        private final boolean isClearTag;

        private UpdateViewRunnable(View target, Bitmap bitmap, Request tag, boolean isClearTag) {
            this.target = target;
            this.bitmap = bitmap;
            this.drawable = null;
            this.tag = tag;
            this.isBitmap = true;
            this.isClearTag = isClearTag;
        }

        private UpdateViewRunnable(View target, Drawable drawable, Request tag, boolean isClearTag) {
            this.target = target;
            this.bitmap = null;
            this.drawable = drawable;
            this.tag = tag;
            this.isBitmap = false;
            this.isClearTag = isClearTag;
        }

        @Override
        public void run() {
            // The target's tag must be the very same Request object. This identity check drops
            // results for a view since rebound to another request.
            if (target == null || target.getTag() != tag) {
                return;
            }
            if (isClearTag) {
                target.setTag(null);
            }
            try {
                if (!isBitmap) {
                    // setAutoMirrored exists only from API 19, hence the version check.
                    if (Build.VERSION.SDK_INT >= 19 && drawable != null && tag.mAutoMirrored) {
                        drawable.setAutoMirrored(true);
                    }
                    // An ImageView gets the drawable as its image; any other view gets it as its
                    // background.
                    if (target instanceof ImageView) {
                        ((ImageView) target).setImageDrawable(drawable);
                    } else {
                        target.setBackground(drawable);
                    }
                } else {
                    ((ImageView) target).setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                FunLog.e("[FPWorker|UpdateViewRunnable] failed", e);
            }
        }

        @Override
        public String toString() {
            return "UpdateViewRunnable{" +
                    "target=" + target +
                    ", bitmap=" + bitmap +
                    ", drawable=" + drawable +
                    ", isBitmap=" + isBitmap +
                    ", isClearTag=" + isClearTag +
                    '}';
        }
    }
}
