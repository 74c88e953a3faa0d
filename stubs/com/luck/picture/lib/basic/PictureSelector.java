// Stand-in for PictureSelector (com.luck.picture.lib, an AAR not on Maven Central; the code calls a
// mix of its v2 and v3 APIs): instead of the library's own album screen, the system's pick screen
// (through PictureSelectorSupporterActivity) chooses up to the maximum number of images or videos,
// which come back to the listener as LocalMedia items.
package com.luck.picture.lib.basic;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

public final class PictureSelector {

    /** The request on screen; the supporter activity reads it and hands the result to its listener. */
    static PictureSelector current;

    private final Activity activity;
    int mimeType;
    int maxSelectNum = 1;
    ImageEngine imageEngine;
    OnResultCallbackListener<LocalMedia> listener;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /** @param mimeType one of SelectMimeType's values */
    public PictureSelector openGallery(int mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    /**
     * The engine is kept but nothing here ever calls it, whereas the library draws its own album's
     * thumbnails through it.
     */
    public PictureSelector setImageEngine(ImageEngine engine) {
        this.imageEngine = engine;
        return this;
    }

    public PictureSelector setMaxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        this.listener = listener;
        current = this;
        activity.startActivity(new Intent(activity, PictureSelectorSupporterActivity.class));
    }
}
