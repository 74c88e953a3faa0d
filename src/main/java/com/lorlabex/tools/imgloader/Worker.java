/*
 * Loads the image a Request describes and shows it on the request's target view, or passes a
 * file-only request straight to the downloader. startWork serves memory-cache hits at once and
 * otherwise hands handleDiffTypeImage to ImgLoader.startLoad, which picks a GIF path producing a
 * Movie or a bitmap path. The bitmap path tries the memory cache, then the disk cache, then a
 * placeholder plus a download for network sources, or decodes a local id, asset, file or content
 * Uri, and ends in loadSrcImageComplete and then loadBitmapComplete. Every view update is posted
 * with ThreadUtil.runOnUI and applied only while the view's tag is still the same Request object,
 * so results for a view that has moved on to another request are dropped. The request's mNeedRetry
 * flag is shared state, consumed at most once per completion by checkIsNeedRetry.
 */
package com.lorlabex.tools.imgloader;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.imgloader.interfaces.IWorker;
import com.lorlabex.tools.imgloader.interfaces.SimpleTarget;
import com.lorlabex.tools.imgloader.widget.GifImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Has no fields; all per-load state travels in the Request, so one instance can serve many
 * requests.
 */
public class Worker implements IWorker {


    @Override
    public void startWork(Request request) {
        // File-mode requests skip caching and decoding; the downloader reports straight to the
        // request's own SimpleTarget.
        if (request.isAsFile()) {
            ImgLoader.getDownloader().download(request, request.mSimpleTarget);
        } else {
            if (request.isUseRAMCache()) {
                // A memory hit is delivered without scheduling any background work;
                // loadBitmapComplete still posts the view change to the UI thread.
                Bitmap bitmap = request.cache().getFromMemoryCache(request.ramCacheKey());
                if (bitmap != null) {
                    loadBitmapComplete(request, bitmap);
                    return;
                }
            }

            // Everything else runs through ImgLoader.startLoad as a Runnable, so the format choice
            // and decoding happen wherever that scheduler runs it.
            ImgLoader.startLoad(new Runnable() {
                @Override
                public void run() {
                    handleDiffTypeImage(request);
                }
            });
        }
    }

    /**
     * 处理不同类型的图片
     *
     * @param request               图片加载请求
     */
    private void handleDiffTypeImage(Request request) {
        //加载 GIF 图，要注意要保证 target 是 GifImageView
        if (request.isAsGif() && request.mImgPath != null
                && request.mImgPath.endsWith(".gif")
                && request.mTargetView instanceof GifImageView) {
            // The condition above has already checked with instanceof that the target is a
            // GifImageView.
            GifImageView gifView = (GifImageView) request.mTargetView;
            // When the view already holds a Movie for this same path, the method returns without
            // posting any update.
            if (gifView.getMovieIfFromSrcPath(request.mImgPath) != null) return;
            loadSrcGifOnThread(request);
        } else {
            //加载正常的大部分图片
            loadSrcImageOnThread(request);
        }
    }

    @Override
    public void loadSrcImageOnThread(final Request request) {
        //1, 先判断内存中是否有该图片
        if (request.isUseRAMCache()) {
            // Checked again because the cache can be filled between startWork scheduling this call
            // and the call running.
            Bitmap bitmap = request.cache().getFromMemoryCache(request.ramCacheKey());
            if (bitmap != null) {
                loadBitmapComplete(request, bitmap);
                return;
            }
        }

        //如果是网络图片
        boolean isFromNet = request.isFromNet(request.mImgPath);
        if (isFromNet) {
            //2, 再判断磁盘中是否有该文件的磁盘缓存
            String sourceKey = request.sourceKey();
            // A disk hit goes through loadSrcImageComplete rather than loadBitmapComplete, so it
            // still gets the retry check, the transform and the memory-cache insert.
            Bitmap bitmap = request.cache().loadBitmapFromDisk(request, sourceKey);
            if (bitmap != null) {
                loadSrcImageComplete(request, bitmap);
                return;
            }

            //3, 展示占位图
            if (request.mPlaceholder != null
                    && !TextUtils.isEmpty(request.mImgPath)) {
                // The placeholder has its own cache key, so loadPlaceholder can keep it in memory
                // apart from the real image.
                String placeholderKey = request.placeholderKey();
                Bitmap placeholder = loadPlaceholder(request, placeholderKey);
                // Posted with isClearTag false, so the Request stays as the view's tag and the
                // final image posted later still passes the tag check.
                deliveryPlaceholderToUIThread(request, placeholder);
            }

            //4, 如果什么缓存都没有，则下载图片到本地
            ImgLoader.getDownloader().download(request, new SimpleTarget<File>() {
                @Override
                public void onReady(File file, String err) {
                    // A failed download passes null, which leads to the retry check and then the
                    // error image.
                    if (file == null) {
                        loadSrcImageComplete(request, null);
                    } else {
                        loadSrcImageComplete(request, loadLocalFile(request, file.getPath()));
                    }
                }
            });
        } else {
            //加载本地资源
            Bitmap bitmap;
            // A resource id takes priority over mImgPath for local sources.
            if (request.mImgId != null) {
                bitmap = loadLocalId(request, request.mImgId);
            } else {
                bitmap = loadLocalResource(request, request.mImgPath);
            }
            loadSrcImageComplete(request, bitmap);
        }
    }

    @Override
    public void loadSrcImageComplete(Request request, Bitmap bitmap) {
        //如果需要重试，则重新开始加载
        if (checkIsNeedRetry(request)) return;

        // Logs only when the request had a usable source, so a request that was empty from the
        // start stays quiet.
        if (bitmap == null && request.isValidSource() && KGLog.isLogI()) {
            KGLog.i("[sdk-log]", "[Worker|loadSrcImageComplete]==> the original image could not be loaded: ", request);
        }

        //1, 尝试加载 error 图片
        boolean isErrorImage = bitmap == null && request.mError != null;
        if (isErrorImage) {
            // mError may be a resource id, a File or a String path, and is decoded with the same
            // helpers as the main source.
            if (request.isFromId(request.mError)) {
                bitmap = loadLocalId(request, (Integer) request.mError);
            } else if (request.isFile(request.mError)) {
                bitmap = loadLocalFile(request, ((File) request.mError).getPath());
            } else {
                bitmap = loadLocalResource(request, (String) request.mError);
            }
        }

        //对 bitmap 进行最后的变换
        if (bitmap != null && request.mTransformBitmap != null) {
            // The transform runs on error images too, and it runs before caching.
            bitmap = request.mTransformBitmap.transform(request, bitmap);
        }

        //2, 添加图片资源到内存缓存中
        if (bitmap != null && !isErrorImage && request.isUseRAMCache()) {
            // The transformed bitmap is what gets cached, so later memory hits in startWork are
            // shown without transforming again.
            request.cache().addToMemoryCache(request.ramCacheKey(), bitmap);
        }

        //展示原请求图片
        loadBitmapComplete(request, bitmap);
    }


    @Override
    public void loadBitmapComplete(Request request, Bitmap bitmap) {
        // Drawable requests convert here, off the UI thread, either through mTransformDrawable or
        // a plain BitmapDrawable built with the activity's resources.
        if (request.isAsDrawable()) {
            Drawable drawable = null;
            if (bitmap != null) {
                if (request.mTransformDrawable == null) {
                    drawable = new BitmapDrawable(KGTools.getActivity().getResources(), bitmap);
                } else {
                    drawable = request.mTransformDrawable.transform(request, bitmap);
                }
            }
            // isClearTag true marks this as the final delivery: once applied, the view's tag is
            // reset to null.
            ThreadUtil.runOnUI(new UpdateViewRunnable(request.mTargetView, drawable, request, true, request.autoMirrored));
        } else {
            ThreadUtil.runOnUI(new UpdateViewRunnable(request.mTargetView, bitmap, request, true, request.autoMirrored));
        }
    }

    /*
     * 异步加载 Gif
     */
    private void loadSrcGifOnThread(final Request request) {
        boolean isFromNet = request.isFromNet(request.mImgPath);
        if (isFromNet) {
            String sourceKey = request.sourceKey();
            // Only the file is looked up, not a decoded bitmap, because a Movie has to be decoded
            // from a stream.
            File file = request.cache().findFileFromDisk(sourceKey);
            if (file != null) {
                loadSrcGifComplete(request, loadGifFromDisk(request, file));
                return;
            }

            ImgLoader.getDownloader().download(request, new SimpleTarget<File>() {
                @Override
                public void onReady(File file, String err) {
                    if (file == null) {
                        // A failed GIF download falls back to the bitmap completion path, so the
                        // error image arrives through UpdateViewRunnable instead of the GIF view.
                        loadSrcImageComplete(request, null);
                    } else {
                        loadSrcGifComplete(request, loadGifFromDisk(request, file));
                    }
                }
            });
        } else {
            loadSrcGifComplete(request, loadLocalGif(request));
        }
    }

    private void loadSrcGifComplete(Request request, Movie movie) {
        // Retry is checked before the error image is loaded, the same as in loadSrcImageComplete.
        if (checkIsNeedRetry(request)) return;

        Bitmap error = null;
        if (movie == null && request.mError != null) {
            if (request.isFromId(request.mError)) {
                error = loadLocalId(request, (Integer) request.mError);
            } else if (request.isFile(request.mError)) {
                error = loadLocalFile(request, ((File) request.mError).getPath());
            } else {
                error = loadLocalResource(request, (String) request.mError);
            }
        }
        // The GifImageView gets the Movie and, when the Movie is null, the decoded error bitmap,
        // which may also be null.
        ThreadUtil.runOnUI(new UpdateGifViewRunnable((GifImageView) request.mTargetView, movie, error, request));
    }

    private Movie loadGifFromDisk(Request request, File file) {
        try {
            // The stream is closed in loadGifFromInputStream's finally block, not here.
            FileInputStream fis = new FileInputStream(file);
            return loadGifFromInputStream(request, fis);

        } catch (FileNotFoundException e) {
        }
        KGLog.w("[sdk-log]", "[Worker|loadGifFromDisk]==> open file failed from disk: " + file);
        return null;
    }

    private Movie loadLocalGif(Request request) {
        InputStream is = null;
        // For a path that is neither an asset nor a file, or when opening fails, is stays null and
        // is passed on unchanged.
        if (request.isFromAssets(request.mImgPath)) {
            String name = request.toAssetsName(request.mImgPath);
            try {
                is = KGTools.getActivity().getAssets().open(name, AssetManager.ACCESS_RANDOM);
            } catch (IOException ignored) {
                KGLog.w("[sdk-log]", "[Worker|loadLocalGif]==> open assets failed: " + request.mImgPath);
            }
        } else if (request.isFromFile(request.mImgPath)) {
            String name = request.toFileName(request.mImgPath);
            try {
                is = new FileInputStream(name);
            } catch (Exception ignored) {
                KGLog.w("[sdk-log]", "[Worker|loadLocalGif]==> open file failed: " + request.mImgPath);
            }
        }

        // loadGifFromInputStream catches any decode exception and returns null, and closeIO runs
        // on the stream either way.
        return loadGifFromInputStream(request, is);
    }

    /*
     * 加载本地资源图片 assets file uri
     */
    private Bitmap loadLocalResource(Request request, String imgPath) {
        Bitmap bitmap = null;
        if (request.isFromAssets(imgPath)) {
            String name = request.toAssetsName(imgPath);
            bitmap = ImgLoader.getDecoder().decodeFromAssets(name, request.mBitmapConfig, request.width, request.height);
        } else if (request.isFromFile(imgPath)) {
            // The video check uses the extension taken from the path; for example "a/b.mp4" gives
            // "mp4", which maps to a "video/..." type and takes the video decoder.
            String extension = MimeTypeMap.getFileExtensionFromUrl(imgPath);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (isHasVideo(mimeType)) {
                bitmap = ImgLoader.getDecoder().decodeVideoFromUri(imgPath);
            } else {
                String name = request.toFileName(imgPath);
                bitmap = loadLocalFile(request, name);
            }
        } else if (request.mImgUri != null) {
            // For a Uri the mime type comes from the ContentResolver rather than from any file
            // extension.
            String mimeType = KGTools.getAppContext().getContentResolver().getType(request.mImgUri);
            if (isHasVideo(mimeType)) {
                bitmap = ImgLoader.getDecoder().decodeVideoFromUri(request.mImgUri);
            } else {
                bitmap = ImgLoader.getDecoder().decodeFromUri(request.mImgUri, request.mBitmapConfig, request.width, request.height);
            }
        }
        return bitmap;
    }

    /**
     * 判断 Uri 的 mimeType 是否为 video
     */
    public boolean isHasVideo(String mimeType) {
        // Matches any "video" prefix: "video/mp4" gives true, while "image/png" or a null type
        // gives false.
        return mimeType != null && mimeType.startsWith("video");
    }

    /**
     * 加载文件
     *
     * @param request request
     * @param name    File#path
     * @return bitmap
     */
    private Bitmap loadLocalFile(Request request, String name) {
        // An empty or null path returns null before any file is opened.
        if (TextUtils.isEmpty(name)) return null;
        Bitmap bitmap = null;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(name);
            // Decodes from the file descriptor with the request's config and size; any exception
            // is logged, yields null, and the stream is still closed in finally.
            bitmap = ImgLoader.getDecoder().decodeFD(fis.getFD(), request.mBitmapConfig, request.width, request.height);
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[Worker|loadLocalFile]==> load file failed: " + request, e);
        } finally {
            KGTools.closeIO(fis);
        }
        return bitmap;
    }

    /**
     * 从输入流加载 gif movie
     *
     * @param request request
     * @param is      输入流
     * @return gif
     */
    private Movie loadGifFromInputStream(Request request, InputStream is) {
        try {
            return Movie.decodeStream(is);
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[Worker|loadGifFromInputStream]==> load gif failed: " + request, e);
        } finally {
            KGTools.closeIO(is);
        }
        return null;
    }

    /*
     * id 图片资源 -> bitmap
     */
    private Bitmap loadLocalId(Request request, Integer id) {
        // Resource ids are decoded at the request's target width and height with its bitmap
        // config.
        return ImgLoader.getDecoder().decodeFromRes(id, request.mBitmapConfig, request.width, request.height);
    }

    /*
     * 占位图片 -> bitmap
     */
    private Bitmap loadPlaceholder(Request request, String key) {
        try {
            Bitmap bitmap;
            // With the RAM cache on, a placeholder decoded once is reused by later requests that
            // have the same placeholder key.
            if (request.isUseRAMCache()) {
                bitmap = request.cache().getFromMemoryCache(key);
                if (bitmap == null) {
                    if (request.isFromId(request.mPlaceholder)) {
                        bitmap = loadLocalId(request, (Integer) request.mPlaceholder);
                    } else if (request.isFile(request.mPlaceholder)) {
                        bitmap = loadLocalFile(request, ((File) request.mPlaceholder).getPath());
                    } else {
                        bitmap = loadLocalResource(request, (String) request.mPlaceholder);
                    }

                    if (bitmap != null) {
                        // Only a successful decode is cached, so a failing placeholder is
                        // attempted again on the next request.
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
            return bitmap;
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[Worker|loadPlaceholder]==> load placeholder failed, placeholder: " + request.mPlaceholder, e);
        }
        return null;
    }

    /*
     * 检查是否需要重试，需要则重新开始加载
     */
    private boolean checkIsNeedRetry(Request request) {
        // The flag is cleared before restarting, so the next completion of this request finishes
        // normally instead of retrying again.
        if (request.mNeedRetry) {
            request.mNeedRetry = false;
            ImgLoader.getWorker().startWork(request);
            return true;
        }
        return false;
    }

    private void deliveryPlaceholderToUIThread(Request request, Bitmap bitmap) {
        // A request with no view has nowhere to show a placeholder.
        if (request.mTargetView == null) return;
        // Only a non-drawable request aimed at an ImageView gets the raw bitmap; every other case
        // gets a BitmapDrawable.
        if (request.mTargetView instanceof ImageView && !request.isAsDrawable()) {
            ThreadUtil.runOnUI(new UpdateViewRunnable(request.mTargetView, bitmap, request, false, request.autoMirrored));
        } else {
            // A drawable request or a view that is not an ImageView receives a drawable, which
            // run() sets as the image of an ImageView or as the background of another view.
            Drawable drawable = new BitmapDrawable(request.mTargetView.getResources(), bitmap);
            ThreadUtil.runOnUI(new UpdateViewRunnable(request.mTargetView, drawable, request, false, request.autoMirrored));
        }
    }

    private static class UpdateViewRunnable implements Runnable {
        private final View target;
        private final Bitmap bitmap;
        private final Drawable drawable;
        private final Request tag;
        /**
         * isBitmap records which constructor was used but is read only by toString; run() decides
         * by tag.isAsDrawable().
         */
        private final boolean isBitmap;
        private final boolean isClearTag;
        private boolean autoMirrored;

        private UpdateViewRunnable(View target, Bitmap bitmap, Request tag, boolean isClearTag, boolean autoMirrored) {
            this.target = target;
            this.bitmap = bitmap;
            this.drawable = null;
            this.tag = tag;
            this.isBitmap = true;
            this.isClearTag = isClearTag;
            this.autoMirrored = autoMirrored;
        }

        private UpdateViewRunnable(View target, Drawable drawable, Request tag, boolean isClearTag, boolean autoMirrored) {
            this.target = target;
            this.bitmap = null;
            this.drawable = drawable;
            this.tag = tag;
            this.isBitmap = false;
            this.isClearTag = isClearTag;
            this.autoMirrored = autoMirrored;
        }

        @Override
        public void run() {
            // Identity comparison with the view's tag drops results for a view that has since been
            // given another Request or had its tag cleared.
            if (target != null && target.getTag() == tag) {
                if (isClearTag) {
                    target.setTag(null);
                }

                try {
                    if (tag.isAsDrawable()) {
                        // setAutoMirrored exists only from KITKAT (API 19), hence the version
                        // check; on older versions the drawable is set unmirrored.
                        if (drawable != null && autoMirrored && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            drawable.setAutoMirrored(true);
                        }

                        if (target instanceof ImageView) {
                            ((ImageView) target).setImageDrawable(drawable);
                        } else {
                            // Views that are not ImageViews receive the drawable as their
                            // background.
                            target.setBackground(drawable);
                        }

                    } else {
                        // The non-drawable branch casts to ImageView; any exception in this block,
                        // including a failed cast, is caught and logged below.
                        if (autoMirrored) {
                            BitmapDrawable b = new BitmapDrawable(KGTools.getActivity().getResources(), bitmap);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                b.setAutoMirrored(true);
                            }

                            ((ImageView) target).setImageDrawable(b);

                        } else {
                            ((ImageView) target).setImageBitmap(bitmap);
                        }

                    }

                    // A null result is logged only when the request had a real source.
                    if (bitmap == null && drawable == null && tag.isValidSource()) {
                        KGLog.w("[sdk-log]", "[Worker|NotFoundResource]==> " + this);
                    }
                } catch (Exception e) {
                    KGLog.e("[sdk-log]", "[Worker|UpdateViewRunnable]==> failed", e);
                }
            }
        }

        @Override
        public String toString() {
            return "UpdateViewRunnable {" +
                    "bitmap=" + bitmap +
                    ", drawable=" + drawable +
                    ", tag=" + tag +
                    ", isBitmap=" + isBitmap +
                    ", isClearTag=" + isClearTag +
                    '}';
        }
    }

    /**
     * GIF counterpart of UpdateViewRunnable; it always clears the tag, since GIF results are only
     * ever final deliveries.
     */
    private static class UpdateGifViewRunnable implements Runnable {
        private final GifImageView target;
        private final Movie movie;
        private final Bitmap error;
        private final Request tag;

        private UpdateGifViewRunnable(GifImageView target, Movie movie, Bitmap error, Request tag) {
            this.target = target;
            this.movie = movie;
            this.error = error;
            this.tag = tag;
        }

        @Override
        public void run() {
            if (target != null && target.getTag() == tag) {
                target.setTag(null);
                // Width and height are passed along with the error bitmap so the view can size
                // either result.
                target.setGifResource(movie, tag.mImgPath, error, tag.width, tag.height);
            }
        }
    }
}
