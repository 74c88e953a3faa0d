/*
 * Registers two content observers, for internal and external image storage, on a main-looper
 * handler. On each change, the changed store is queried again for its newest row, which must pass
 * several checks before the listener is called. startListen records the start time and registers;
 * stopListen unregisters; a non-null externalObserver marks that listening is on. lastPath, shared
 * by both observers, keeps a screenshot from being reported twice when several notifications
 * arrive for it.
 */
package com.lorlabex.tools.screenshot;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.lorlabex.tools.KGLog;

import java.util.Locale;

/**
 * Watches the MediaStore images and reports each new image whose path looks like a screenshot,
 * added after startListen, to the listener (on the main thread).
 */
public class ScreenShotManager {

    /**
     * Matched as substrings of the lowercased path, so ".../Screenshots/Screenshot_1.png" matches
     * "screenshot".
     */
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
    };

    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED
    };

    private final Context context;
    /**
     * Passed to the observers, so onChange, the query and the listener call all run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnScreenShotListener listener;
    private ContentObserver internalObserver;
    private ContentObserver externalObserver;
    /** In seconds, as MediaStore's DATE_ADDED. */
    private long startListenTime;
    private String lastPath;

    private ScreenShotManager(Context context) {
        // The application context, so the manager keeps no reference to the activity passed to
        // newInstance.
        this.context = context.getApplicationContext();
    }

    public static ScreenShotManager newInstance(Activity activity) {
        return new ScreenShotManager(activity);
    }

    public void setListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while already listening.
     */
    public void startListen() {
        if (externalObserver != null) {
            return;
        }
        // Divided by 1000 to match DATE_ADDED in seconds; 5,432 ms becomes 5.
        startListenTime = System.currentTimeMillis() / 1000;
        internalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        externalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ContentResolver resolver = context.getContentResolver();
        // notifyForDescendants is true, so changes to single image Uris under each collection also
        // fire.
        resolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalObserver);
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalObserver);
    }

    public void stopListen() {
        if (externalObserver == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(internalObserver);
        resolver.unregisterContentObserver(externalObserver);
        internalObserver = null;
        externalObserver = null;
    }

    /**
     * Reads the newest image of contentUri and reports it if it is a screenshot taken since
     * startListen and not reported yet.
     */
    private void handleMediaChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            // Sorted newest first, so moveToFirst lands on the most recently added image; no other
            // row is read.
            cursor = context.getContentResolver().query(contentUri, PROJECTION, null, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED));

            // Rejects a missing path, an image added before startListen (added at 99 when
            // listening began at 100), the path already reported, and a path with no keyword.
            if (path == null || dateAdded < startListenTime || path.equals(lastPath) || !isScreenShotPath(path)) {
                return;
            }
            lastPath = path;
            KGLog.i("[sdk-log-tools]", "[ScreenShotManager|handleMediaChange]==> screenshot: ", path);
            if (listener != null) {
                listener.onShot(path);
            }
        } catch (Exception e) {
            KGLog.w("[sdk-log-tools]", "[ScreenShotManager|handleMediaChange]==> query failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isScreenShotPath(String path) {
        String lowerPath = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lowerPath.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private class MediaObserver extends ContentObserver {
        private final Uri contentUri;

        MediaObserver(Uri contentUri) {
            super(handler);
            this.contentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // contentUri chooses which of the two stores to query; the Uri that onChange may carry
            // is not used.
            handleMediaChange(contentUri);
        }
    }

    public interface OnScreenShotListener {
        /**
         * @param imagePath absolute path of the new screenshot
         */
        void onShot(String imagePath);
    }
}
