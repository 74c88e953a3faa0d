/*
 * Reads the Facebook install referrer for a given Facebook app id and delivers it either to a
 * native Listener or, as JSON, to a Unity GameObject. Both entry points end in findFBReferrerInfo,
 * which picks the Facebook content provider if it is installed and otherwise the Instagram one,
 * queries a single row and calls back only when that row is read. Every failure is logged and
 * swallowed, so callers hear nothing at all when no referrer is found. A second path reads the app
 * id from a JSON file in the app's assets.
 */
package com.obterex.sdk.ads_facebook_referrer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

public final class FBReferrerHelper {

    /**
     * Log tag shared by every message in this class.
     */
    private static final String TAG = "sdk-log-fbReferrer";
    /**
     * Authority of the Facebook app's install referrer provider. It is tried before the Instagram
     * one.
     */
    private final static String facebook = "com.facebook.katana.provider.InstallReferrerProvider";
    private final static String instagram = "com.instagram.contentprovider.InstallReferrerProvider";

    /**
     * 通过unity 调用
     */
    public static void callFromUnity(final String goName, final String func,
                                     final String fbAppId) {
        Log.d(TAG, String.format("callFromUnity: go[%s], func[%s], id[%s]",
                goName, func, fbAppId));
        // The query runs on the UI thread of Unity's current activity, and the result is returned
        // through UnitySendMessage rather than as a return value.
        runOnUIAndSendMessageToUnity(goName, func, fbAppId);
    }

    /**
     * 通过SDK调用
     */
    public static void callFromNative(Context context, String fbAppId, final Listener callback) {
        Log.d(TAG, "callFromNative id: " + fbAppId);
        findFBReferrerInfo(context, fbAppId, callback);
    }

    private static void runOnUIAndSendMessageToUnity(final String goName, final String func,
                                                     final String fbAppId) {
        final Activity activity = UnityPlayer.currentActivity;
        // The Listener is invoked only on success, so Unity receives no message when the referrer
        // cannot be read.
        activity.runOnUiThread(() -> findFBReferrerInfo(activity,
                fbAppId, (is_ct, actual_timestamp, install_referrer) -> {
                    try {
                        // Packs the three fields under their column names, e.g.
                        // {"is_ct":1,"actual_timestamp":1690000000,"install_referrer":"..."}, and
                        // sends the JSON text as the message string.
                        JSONObject data = new JSONObject();
                        data.put("is_ct", is_ct);
                        data.put("actual_timestamp", actual_timestamp);
                        data.put("install_referrer", install_referrer);
                        sendMessageToUnity(goName, func, data.toString());
                    } catch (Throwable e) {
                        Log.w(TAG, "FBReferrerHelper.callFromUnity error...", e);
                    }
                }));
    }

    private static void findFBReferrerInfo(final Context context, String fbAppId, final Listener callback) {
        // An empty or null id returns before any provider lookup, and the callback is never
        // called.
        if (TextUtils.isEmpty(fbAppId)) {
            Log.d(TAG, "Error: fbAppId is empty...");
            return;
        }
        Log.d(TAG, "FBReferrerHelper.findFacebookReferrerInfo -> fbAppId: " + fbAppId);
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"install_referrer", "is_ct", "actual_timestamp",};

            Uri uri;
            PackageManager pm = context.getPackageManager();
            // resolveContentProvider returns null when no installed app exposes the authority,
            // which is why it is checked before building the URI.
            if (pm.resolveContentProvider(facebook, 0) != null) {
                uri = Uri.parse("content://" + facebook + "/" + fbAppId);
            } else if (pm.resolveContentProvider(instagram, 0) != null) {
                uri = Uri.parse("content://" + instagram + "/" + fbAppId);
            } else {
                Log.d(TAG, "Error: not found facebook or instagram provider...");
                return;
            }

            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                Log.d(TAG, "Error: not found ContentResolver...");
                return;
            }
            cursor = resolver.query(uri, projection, null, null, null);
            if (cursor == null) {
                Log.d(TAG, "Error: cursor is null...");
                return;
            }
            // Only the first row is read. An empty result is treated like a missing provider and
            // returns silently.
            if (!cursor.moveToFirst()) {
                Log.d(TAG, "Error: the cursor is empty...");
                return;
            }
            // Any column the provider lacks gives index -1. The getter that follows then throws,
            // and the catch below swallows it, so the callback is skipped.
            int index1 = cursor.getColumnIndex("install_referrer");
            int index2 = cursor.getColumnIndex("actual_timestamp");
            int index3 = cursor.getColumnIndex("is_ct");
            String install_referrer = cursor.getString(index1);
            long actual_timestamp = cursor.getLong(index2);
            int is_ct = cursor.getInt(index3);

            String msg = ">>> success >>>>>>>>>" +
                    "\n installReferrer: " + install_referrer +
                    "\n actualTimestamp: " + actual_timestamp +
                    "\n isCT: " + is_ct;
            Log.d(TAG, msg);
            // Reached only after all three values were read. The listener runs on the calling
            // thread, which is the UI thread when the call comes from Unity.
            callback.onObtain(is_ct, actual_timestamp, install_referrer);
        } catch (Throwable throwable) {
            Log.w(TAG, "FBReferrerHelper.findFacebookReferrerInfo error", throwable);
        } finally {
            // Runs on every exit path, including the early returns, so the cursor is closed
            // whenever the query returned one.
            closeRes(cursor);
        }
    }

    private static void showToast(Context context, String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() ->
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                , 1000L);
    }

    /**
     * Returns the facebookAppId string from the "facebook" object of Android_ChannelConfig.json.
     * It returns null when that object is absent or the text is not valid JSON, and an empty
     * string when the key is missing.
     */
    public static String findKGFacebookId(Context context) {
        String json = fromAssetsFile(context, "Android_ChannelConfig.json");
        try {
            JSONObject root = new JSONObject(json);
            JSONObject facebookObj = root.optJSONObject("facebook");
            if (facebookObj != null) {
                return facebookObj.optString("facebookAppId");
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "FBReferrerHelper.findKGFacebookId exception", throwable);
        }
        return null;
    }

    /**
     * 工具 -> 读取assets文件夹下的文件文本
     */
    public static String fromAssetsFile(Context context, String fileName) {
        AssetManager assets = context.getAssets();
        // Lines are joined without separators, which is harmless for JSON but drops the line
        // breaks of other text.
        StringBuilder buf = new StringBuilder();
        InputStreamReader input = null;
        BufferedReader bufReader = null;
        try {
            input = new InputStreamReader(assets.open(fileName));
            bufReader = new BufferedReader(input);
            String line;
            while ((line = bufReader.readLine()) != null) {
                buf.append(line);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "FBReferrerHelper.fromAssetsFile: error", throwable);
            // On a missing file or a read error the partial text is discarded, so callers get ""
            // and never a truncated file.
            buf.setLength(0);
        } finally {
            closeRes(input, bufReader);
        }
        return buf.toString().trim();
    }

    /**
     * Closes each non-null resource in order and ignores close errors, so one failing close does
     * not stop the rest.
     */
    private static void closeRes(AutoCloseable... cs) {
        if (cs == null) {
            return;
        }
        for (AutoCloseable closeable : cs) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static void sendMessageToUnity(final String goName,
                                           final String func, final String msg) {
        try {
            Log.d(TAG, "FBReferrerHelper.sendMessageToUnity -> msg: " + msg);
            // goName and func name the Unity GameObject and the method that receives msg as its
            // single string argument.
            UnityPlayer.UnitySendMessage(goName, func, msg);
        } catch (Throwable e) {
            Log.w(TAG, "FBReferrerHelper.sendMessageToUnity error...", e);
        }
    }

    /**
     * Implemented by native callers. onObtain fires at most once per lookup, and only when the
     * referrer row was read.
     */
    public interface Listener {
        void onObtain(int is_ct, long actual_timestamp, String install_referrer);
    }
}
