/*
 * Exposes native features (image picking, data-update subscription, store and review pages, deep
 * links, saving to the album, permissions, app exit, email) as static methods, and reports results
 * back to Unity through UnityPlayer.UnitySendMessage. Most methods forward straight to helpers
 * such as AppStoreUtil, AppUtil, PermissionUtil and KGTools. Results that arrive later go to the
 * game object stored by setGameObject, under fixed callback method names. GAME_OBJECT_NAME is null
 * until setGameObject is called.
 */
package com.lorlabex.tools.unity;

import android.app.Activity;
import android.content.Intent;

import com.lorlabex.tools.AppStoreUtil;
import com.lorlabex.tools.AppUtil;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGAppsflyerHelper;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.image_picker.ImageImportActivity;
import com.lorlabex.tools.premission.PermissionCallback;
import com.lorlabex.tools.premission.PermissionParam;
import com.lorlabex.tools.premission.PermissionType;
import com.lorlabex.tools.premission.PermissionUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UnityBridge {

    private final static int REQUEST_CODE = 1005;

    /**
     * Every callback to Unity is addressed to this game object name.
     */
    private static String GAME_OBJECT_NAME;


    public static void setGameObject(String gameObjectName) {
        GAME_OBJECT_NAME = gameObjectName;
    }

    /**
     * The three values are passed as intent extras to ImageImportActivity. The current activity is
     * used both to build the intent and to start it.
     */
    public static void selectPicture(int image_from, int width, int height) {
        KGLog.i_F("[sdk-log-tools]", "[selectPicture|from-unity] type={0}, width={1}, height={2}", image_from, width, height);

        Intent intent = new Intent(KGTools.getActivity(), ImageImportActivity.class);
        intent.putExtra("image_from_type", image_from);
        intent.putExtra("output_width", width);
        intent.putExtra("output_height", height);
        KGTools.getActivity().startActivity(intent);
    }

    public static void setUpdateNativeDataHandler(String key) {
        KGLog.i("[sdk-log-tools]", "[setUpdateNativeDataHandler|from-unity]");
        // Posting to the UI thread keeps registration on the same thread as
        // KGUnityHelper.updateData, which works on the same maps.
        ThreadUtil.runOnUI(() -> KGUnityHelper.setUpdateNativeDataHandler(key));
    }


    public static void notifyUnity(String paramJson) {
        KGLog.i("[sdk-log-tools]", "[notifyUnity|to-unity] msg: ", paramJson);
        // Unity receives general results in nativeKGToolsCallback and data updates in
        // nativeKGToolsUpdateDataCallback on the same game object.
        sendMsgToUnity(GAME_OBJECT_NAME, "nativeKGToolsCallback", paramJson);
    }

    public static void notifyUnityUpdateData(String paramJson) {
        KGLog.i("[sdk-log-tools]", "[notifyUnityUpdateData|to-unity] data: ", paramJson);
        sendMsgToUnity(GAME_OBJECT_NAME, "nativeKGToolsUpdateDataCallback", paramJson);
    }


    /**
     * Any throwable from UnitySendMessage is logged as a warning and not rethrown.
     */
    public static void sendMsgToUnity(String gameobject, String method, String message) {
        try {
            UnityPlayer.UnitySendMessage(gameobject, method, message);
        } catch (Throwable e) {
            KGLog.w("[sdk-log]", "[KGTools.UnityBridge] send msg to unity failed", e);
        }
    }

    public static String findImplClassPath(String impl_class_key) {
        return UIUtil.getString(KGTools.getActivity(), impl_class_key);
    }


    public static boolean isSupportedInAppReview() {
        return AppStoreUtil.isSupportedInAppReview();
    }

    public static void openInAppReview() {
        KGLog.i("[sdk-log]", "[KGTools.UnityBridge] openInAppReview");
        AppStoreUtil.openInAppReview();
    }

    public static void openAppStore() {
        KGLog.i("[sdk-log]", "[KGTools.UnityBridge] openAppStore");
        AppStoreUtil.openAppStore();
    }

    public static void openAppForDeepLink(String url_scheme, String backup, boolean enable_open_store) {
        AppStoreUtil.openAppForDeepLink(url_scheme, backup, enable_open_store);
    }


    /**
     * The storage permission is requested first, and the file is saved only if access is granted.
     * Unity then receives code 0 for success, 2 when the save fails, or 1 when permission is
     * missing.
     */
    public static void savePicture2Album(final String mediaPath) {
        Activity activity = KGTools.getActivity();
        PermissionParam permission = new PermissionParam(PermissionType.PERMISSION_STORAGE);
        PermissionUtil.requestPermissions(activity, permission, new PermissionCallback() {
            @Override
            public void onPermission(Map<PermissionType, Integer> permissionResults) {
                boolean isGrantAll = false;

                // A null result map counts as not granted. An empty map leaves isGrantAll true, so
                // the save goes ahead.
                if (permissionResults != null) {
                    isGrantAll = true;

                    // every result must be 1 (granted) for the save to go ahead
                    Iterator<Integer> iter = permissionResults.values().iterator();
                    // The loop ends at the first result that is not 1, which leaves isGrantAll
                    // false.
                    while (iter.hasNext() && isGrantAll) {
                        isGrantAll = iter.next() == 1;
                    }
                }

                if (isGrantAll) {
                    File file = new File(mediaPath);
                    boolean isSuccess = FileUtil.saveImageToSystemAlbum(file);
                    callbackSavePictureResult(isSuccess);
                } else {
                    sendMsgToUnity(GAME_OBJECT_NAME, "nativeKGToolsSavePictureCallback", getCallback(1, "no permission"));
                }

            }
        });
    }

    public static void exitApp() {
        AppUtil.exitApp();
    }

    /**
     * A delay of zero or less exits at once, the same as the no-argument overload.
     */
    public static void exitApp(long delay) {
        if (delay > 0) {
            AppUtil.exitApp(delay);
        } else {
            AppUtil.exitApp();
        }
    }

    public static boolean sendEmail(String addressee, String subject, String content) {
        KGLog.i_F("[sdk-log-tools]", "[sendEmail|from-unity] addresses={0}, title={1}, content={2} ", addressee, subject, content);
        return KGTools.sendEmail(addressee, subject, content);
    }

    public static void requestDevicePermission(String paramJson) {
        KGLog.d("[sdk-log-tools]", "requestDevicePermission==> paramJson = " + paramJson);
        // The JSON parameters go to PermissionUtil unchanged, and its result string is passed
        // through as-is to nativeKGToolsPermissionsResult.
        PermissionUtil.requestPermissions(paramJson, new PermissionCallback() {
            @Override
            public void onPermission(String result) {
                KGLog.d("[sdk-log-tools]", "requestDevicePermission==> onPermission = " + result);
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "nativeKGToolsPermissionsResult", result);
            }
        });
    }

    public static boolean hasDevicePermission(String paramArray) {
        // Turns a JSON array of permission numbers into an int array. For example, "[1,3]" becomes
        // {1,3}, and optInt gives 0 for an entry that is not a number.
        JSONArray source = JsonUtil.buildJSONArray(paramArray);
        int[] target = new int[source.length()];

        for (int idx = 0; idx < source.length(); idx++) {
            target[idx] = source.optInt(idx);
        }

        return PermissionUtil.hasPermissions(target);
    }

    public static void setAppsflyerAppId(String appsflyerId) {
        KGLog.i("[sdk-log]", "setAppsflyerAppId = " + appsflyerId);
        KGAppsflyerHelper.setAppId(appsflyerId);
    }

    private static void callbackSavePictureResult(boolean result) {
        // Uses the same callback method as the no-permission case in savePicture2Album, with code
        // 0 for success and 2 for failure.
        if (result) {
            UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "nativeKGToolsSavePictureCallback", getCallback(0, "success"));
        } else {
            UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "nativeKGToolsSavePictureCallback", getCallback(2, "save fail"));
        }
    }

    public static boolean isCoverNativeView() {
        // Returns true while KGWindowManager counts any native window as open.
        return KGWindowManager.getNativeWindowCount() != 0;
    }

    /**
     * For example, getCallback(1, "no permission") produces {"code":1,"message":"no permission"}.
     */
    private static String getCallback(int code, String message) {
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "code", Integer.valueOf(code));
        JsonUtil.put(jsonObject, "message", message);
        return jsonObject.toString();
    }

}
