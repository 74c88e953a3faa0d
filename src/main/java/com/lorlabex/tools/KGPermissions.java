/*
 * Wraps runtime permission requests and relays their results to registered listeners. Requested
 * names pass through PermissionUtil.compatiblePermissions first. The result method widens
 * READ_MEDIA_IMAGES results and hands them to every listener in a static list, which exists only
 * while at least one listener is registered. The read-permission helpers choose between media and
 * storage permissions by platform and target SDK level.
 */
package com.lorlabex.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback;

import com.lorlabex.tools.premission.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class KGPermissions {
    private static List<OnRequestPermissionsResultCallback> callbacks;

    /**
     * JsonUtil turns the argument into a JSONArray, whose entries are copied into an array of the
     * same length. Any failure, including a parse error, is logged at debug level and no request
     * is made.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        try {
            JSONArray array = JsonUtil.buildJSONArray(permission);
            String[] permissions = new String[array.length()];
            JsonUtil.toArray(array, permissions);

            ActivityCompat.requestPermissions(activity, PermissionUtil.compatiblePermissions(permissions), requestCode);
        } catch (Throwable t) {
            KGLog.d(KGLog._TAG, "requestPermission error:", t);
        }
    }

    /**
     * Returns false below API 23, or when every compatible permission is already granted.
     * Otherwise it requests the whole set, granted ones included, and returns true; the outcome
     * arrives later through the platform result callback for requestCode.
     */
    public static boolean isNeedRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        String[] compatiblePermissions = PermissionUtil.compatiblePermissions(permissions);

        if (Build.VERSION.SDK_INT >= 23) {
            boolean isNeedRequestPermission = false;

            for (String permission : compatiblePermissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    isNeedRequestPermission = true;
                    break;
                }
            }

            if (!isNeedRequestPermission) {
                return false;
            } else {
                ActivityCompat.requestPermissions(activity, compatiblePermissions, requestCode);
                return true;
            }
        } else {
            return false;
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (callbacks == null || callbacks.isEmpty()) return;

        try {
            // READ_MEDIA_IMAGES also answers for READ_EXTERNAL_STORAGE: added once, with its result.
            int images = permissions == null ? -1 : Arrays.asList(permissions).indexOf(Manifest.permission.READ_MEDIA_IMAGES);
            // Example: permissions [CAMERA, READ_MEDIA_IMAGES] with results [0, -1] become
            // [CAMERA, READ_MEDIA_IMAGES, READ_EXTERNAL_STORAGE] and [0, -1, -1]. Arrays.copyOf
            // makes new arrays, so the caller's arrays stay unchanged.
            if (images >= 0) {
                permissions = Arrays.copyOf(permissions, permissions.length + 1);
                permissions[permissions.length - 1] = Manifest.permission.READ_EXTERNAL_STORAGE;
                grantResults = Arrays.copyOf(grantResults, permissions.length);
                grantResults[permissions.length - 1] = grantResults[images];
            }
            // Iterates over a copy so a listener may unregister itself during delivery; an
            // exception from one listener skips the rest and is only logged.
            for (OnRequestPermissionsResultCallback callback : new ArrayList<>(callbacks)) {
                callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch (Throwable e) {
            KGLog.d("[sdk-log-tools]", "[KGPermissions | onRequestPermissionsResult] error:" + e.getMessage());
        }
    }

    public static void registerRequestPermissionsResultCallback(OnRequestPermissionsResultCallback callback) {
        KGLog.d("[sdk-log-tools]", "[KGPermissions | registerRequestPermissionsResultCallback]");
        if (callbacks == null) {
            callbacks = new ArrayList<>();
        }

        // Duplicates are kept, so a listener added twice is called twice for each result.
        callbacks.add(callback);
    }

    public static void unregisterRequestPermissionsResultCallback(OnRequestPermissionsResultCallback callback) {
        KGLog.d("[sdk-log-tools]", "[KGPermissions | unregisterRequestPermissionsResultCallback]");
        if (callback != null && callbacks != null) {
            callbacks.remove(callback);

            // Resetting to null matches the null check in onRequestPermissionsResult; a later
            // registration creates a new list.
            if (callbacks.isEmpty()) {
                callbacks = null;
            }
        }
    }

    public static String[] getReadPermissions(Context context) {
        // Media permissions are chosen only when the device runs API 33 or later and the app also
        // targets 33 or later; a null context falls back to READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= 33 && context != null && context.getApplicationInfo().targetSdkVersion >= 33 ?
                new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    public static String getReadImagePermissions(Context context) {
        return Build.VERSION.SDK_INT >= 33 && context != null && context.getApplicationInfo().targetSdkVersion >= 33 ?
                Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }
}
