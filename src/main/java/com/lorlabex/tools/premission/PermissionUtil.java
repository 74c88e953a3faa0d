/*
 * Checks and requests runtime permissions for PermissionType values. requestPermissions stores a
 * callback in shared static state and marks each requested type 1 or 2 from its current grant
 * status. If everything is granted it reports at once; otherwise, after 500 ms on the UI thread,
 * it opens PermissionSplashActivity with the PermissionParam. Results reach the stored callback
 * through callbackPermissions. The other helpers swap the storage permissions for the media image
 * and video permissions when both the device and the app's target are API 33 or higher.
 */
package com.lorlabex.tools.premission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class PermissionUtil {

    /**
     * Only one callback is kept. Each request replaces it, so callbackPermissions reports to the
     * most recent requester.
     */
    private static PermissionCallback callback;

    public static boolean hasPermissions(PermissionType... permissionTypes) {
        if (permissionTypes == null) {
            return false;
        }
        return hasPermissions(Arrays.asList(permissionTypes));
    }

    /**
     * 是否获取到权限
     */
    public static boolean hasPermissions(List<PermissionType> permissionTypes) {
        Activity activity = KGTools.getActivity();
        if (permissionTypes == null || activity == null) {
            return false;
        }

        // An empty list gives true. The break leaves only the current type's loop, and the result
        // stays false once set.
        boolean hasPermissions = true;
        for (PermissionType type : permissionTypes) {
            List<String> androidPermissions = type.getPermissions();
            for (String permission : androidPermissions) {
                int stores = ContextCompat.checkSelfPermission(activity, permission);
                // 有权限没有通过，需要申请
                if (stores == PackageManager.PERMISSION_DENIED) {
                    hasPermissions = false;
                    break;
                }
            }
        }
        return hasPermissions;
    }

    public static boolean hasPermissions(int[] permission) {
        if (permission == null || permission.length == 0) {
            return false;
        }

        List<PermissionType> permissions = new ArrayList<>();
        // Any unknown code makes the whole check false: {1, 9} returns false without checking
        // storage.
        for (int code : permission) {
            PermissionType permissionByCode = PermissionType.getPermissionByCode(code);
            if (permissionByCode == null) {
                return false;
            } else {
                permissions.add(permissionByCode);
            }
        }
        return PermissionUtil.hasPermissions(permissions);
    }

    /**
     * 根据json封装
     *
     * @param callback 回调
     */
    public static void requestPermissions(String paramJson, PermissionCallback callback) {
        Activity activity = KGTools.getActivity();
        if (TextUtils.isEmpty(paramJson) || activity == null) {
            Log.e("[sdk-log-tools]", "PermissionUtil|requestPermissions ==> paramJson is empty!");
            return;
        }

        PermissionParam permissionParam = new PermissionParam(paramJson);
        requestPermissions(activity, permissionParam, callback);
    }

    /**
     * 向用户发起权限申请，兼容报错
     */
    public static synchronized void requestPermissions(Activity activity, PermissionParam permissionParam, PermissionCallback callback) {
        if (permissionParam == null || activity == null) {
            Log.e("[sdk-log-tools]", "PermissionUtil|requestPermissions ==> paramJson is empty!");
            return;
        }

        // Stored before validation, so a request that fails checkParams still replaces the
        // previous callback without calling it.
        PermissionUtil.callback = callback;

        if (!checkParams(permissionParam)) {
            return;
        }

        boolean allPermissionState = true;

        Map<PermissionType, Integer> paramType = permissionParam.getPermissionParamType();

        for (PermissionType permissionType : paramType.keySet()) {

            // The state is rewritten for each permission string, so a type ends with the state of
            // its last string.
            List<String> permissions = permissionType.getPermissions();

            for (String permission : permissions) {
                int stores = ContextCompat.checkSelfPermission(activity, permission);
                //有权限
                if (stores == PackageManager.PERMISSION_GRANTED) {
                    paramType.put(permissionType, 1);
                } else {
                    paramType.put(permissionType, 2);
                }

                if (stores == PackageManager.PERMISSION_DENIED) {
                    allPermissionState = false;
                }
            }
        }

        // A fully granted request calls back at once on the calling thread; otherwise the splash
        // activity handles the prompt.
        if (allPermissionState) {
            callbackPermissions(paramType);
        } else {
            ThreadUtil.runOnUI(() -> {
                Intent intent = new Intent(activity, PermissionSplashActivity.class);
                intent.putExtra("permissionParam", permissionParam);
                activity.startActivity(intent);

            }, 300 + 200);
        }
    }

    private static boolean checkParams(PermissionParam permissionParam) {
        if (permissionParam == null) {
            return false;
        }

        // A JSON request with no known codes leaves the map null. That yields an empty array here,
        // which stops the request.
        if (permissionParam.getAndroidPermissions() == null || permissionParam.getAndroidPermissions().length == 0) {
            return false;
        }
        return true;
    }

    private static JSONArray buildJsonArray(Integer[] cache) {
        JSONArray jsonArray = new JSONArray();
        // Null or empty input gives an empty array.
        if (null != cache && cache.length > 0) {
            for (int i = 0; i < cache.length; i++) {
                jsonArray.put(cache[i]);
            }
        }
        return jsonArray;
    }

    /**
     * 权限转换
     */
    public static List<String> conversionPermission(int permission) {
        // An unknown code gives a new empty list.
        PermissionType permissionByCode = PermissionType.getPermissionByCode(permission);
        if (permissionByCode != null) {
            return permissionByCode.getPermissions();
        }
        return new ArrayList<>();
    }

    /**
     * 针对Android13的读写权限处理
     */
    public static String[] getReadPermissions(Context context) {
        // The media pair is used only when the device runs API 33+ and the app targets 33+;
        // otherwise the single legacy read permission is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context != null && context.getApplicationInfo().targetSdkVersion >= 33) {
            return new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    public static String getReadImagePermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context != null && context.getApplicationInfo().targetSdkVersion >= 33) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * 处理权限兼容问题
     * 适配Android33之后的兼容处理
     * 这里提供一个非空集合，建议 new ArrayList<>()
     */
    public static List<String> compatiblePermissions(List<String> list) {
        // Edits the given list in place and returns it, so the list must be mutable. Example on a
        // qualifying device: [WRITE_EXTERNAL_STORAGE, CAMERA] becomes [CAMERA, READ_MEDIA_IMAGES,
        // READ_MEDIA_VIDEO]. The media pair is added once, even when both storage permissions were
        // present.
        if (list == null || list.isEmpty()) {
            return list;
        }

        Activity context = KGTools.getActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context != null && context.getApplicationInfo().targetSdkVersion >= 33) {
            boolean isAdd = false;
            if (list.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                list.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
                isAdd = true;
            }

            if (list.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                list.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                isAdd = true;
            }

            if (isAdd) {
                list.add(Manifest.permission.READ_MEDIA_IMAGES);
                list.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
        }
        return list;
    }

    /**
     * 修改权限
     */
    public static String[] compatiblePermissions(String... original) {
        // Builds a new array and drops null or empty entries. On a qualifying device each storage
        // entry expands to the media pair, so [READ, WRITE] yields four entries with repeats.
        if (original == null) {
            return original;
        }
        List<String> list = new ArrayList<>();
        for (String permission : original) {
            if (!TextUtils.isEmpty(permission)) {
                if (isTargetTo33(KGTools.getActivity()) && (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))) {
                    list.addAll(Arrays.asList(getReadPermissions(KGTools.getActivity())));
                } else {
                    list.add(permission);
                }
            }
        }
        // A new array of the list's size, so a dropped entry leaves no trailing null.
        return list.toArray(new String[0]);
    }

    public static void callbackPermissions(Map<PermissionType, Integer> permissionParamType) {
        // Does nothing when no callback has been stored.
        if (callback != null && permissionParamType != null) {
            callback.onPermission(permissionParamType);
        }
    }

    /**
     * 目标版本为33、Android13以上
     */
    public static boolean isTargetTo33(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context != null && context.getApplicationInfo().targetSdkVersion >= 33;
    }

}
