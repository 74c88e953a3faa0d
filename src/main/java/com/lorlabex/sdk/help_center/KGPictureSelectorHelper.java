/*
 * Bridges the help center to a media picker and a file uploader. openAlbum opens the
 * PictureSelector gallery on the current activity, renders thumbnails through ImgLoader via one
 * shared static ImageEngine, and hands the chosen media to the caller's listener. uploadFile
 * passes a path list straight to FunUploadSDK.
 */
package com.lorlabex.sdk.help_center;

import android.content.Context;
import android.widget.ImageView;

import com.obterex.sdk.upload.FunUploadListener;
import com.obterex.sdk.upload.FunUploadSDK;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.List;

public class KGPictureSelectorHelper {

    /**
     * Every load method ignores the context and size limits and loads the URL straight into the
     * view. pause and resume do nothing, so loading continues while the gallery scrolls.
     */
    private static ImageEngine imageEngine = new ImageEngine(){
        @Override
        public void loadImage(Context context, String url, ImageView imageView) {
            ImgLoader.load(url).into(imageView);
        }

        @Override
        public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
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

    public static void openAlbum(int maxSelectedCount, int selectType, OnResultCallbackListener<LocalMedia> callback) {
        // Maps selectType 0 to all media, 1 to images and 2 to video. Any other value keeps the
        // initial image type, so a value of 5 opens an image-only gallery.
        int mime = SelectMimeType.ofImage();
        if(selectType == 0) {
            mime = SelectMimeType.ofAll();
        } else if(selectType == 2) {
            mime = SelectMimeType.ofVideo();
        } else if(selectType == 1) {
            mime = SelectMimeType.ofImage();
        }

        // Selection is capped at maxSelectedCount, and the result is delivered to the given
        // callback.
        PictureSelector.create(KGTools.getActivity())
                .openGallery(mime)
                .setImageEngine(imageEngine)
                .setMaxSelectNum(maxSelectedCount)
                .forResult(callback);
    }

    public static void uploadFile(List<String> paths, FunUploadListener listener) {
        // The paths go unchanged to uploadFilesByUri, and the listener receives the upload
        // outcome.
        FunUploadSDK.getInstance().uploadFilesByUri(paths, listener);
    }
}
