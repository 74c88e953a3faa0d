// Stand-in for PictureSelector's screen (com.luck.picture.lib, an AAR not on Maven Central): asks
// the system's pick screen for images, videos or both, then gives the picked items, at most the
// request's maximum, to the request's listener as LocalMedia (path and size), or reports a cancel.
package com.luck.picture.lib.basic;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, which shows its own album grid, this stub reads the pending request from
 * PictureSelector.current and clears it once an answer comes. It finishes before it calls the
 * listener, and it quietly drops picks past maxSelectNum, where zero or less counts as one. A
 * content item's size is 0 when its provider reports none.
 */
public class PictureSelectorSupporterActivity extends Activity {

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PictureSelector request = PictureSelector.current;
        if (request == null) {
            finish();
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        if (request.mimeType == SelectMimeType.ofImage()) {
            pick.setType("image/*");
        } else if (request.mimeType == SelectMimeType.ofVideo()) {
            pick.setType("video/*");
        } else {
            pick.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        }
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.maxSelectNum > 1);
        startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PictureSelector request = PictureSelector.current;
        PictureSelector.current = null;
        finish();
        if (request == null || request.listener == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            request.listener.onCancel();
            return;
        }
        List<LocalMedia> result = new ArrayList<>();
        for (Uri uri : uris.subList(0, Math.min(uris.size(), Math.max(1, request.maxSelectNum)))) {
            result.add(media(uri));
        }
        request.listener.onResult(result);
    }

    /** A file's path and length; for content, the URI's text and the size its provider reports. */
    private LocalMedia media(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return new LocalMedia(file.getPath(), file.length());
        }
        long size = 0;
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                size = cursor.getLong(0);
            }
        } catch (Exception ignored) {
        }
        return new LocalMedia(uri.toString(), size);
    }
}
