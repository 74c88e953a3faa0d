// Stand-in for Shumei's anti-fraud SDK (com.ishumei.smantifraud, a vendor AAR, not served).
// create() sends this device's profile to the configured profile URL; the server answers the
// device id, which is kept in the app's prefs, sent again with later profiles and handed to the
// server-id callback and to getDeviceId. track() records each event.
package com.ishumei.smantifraud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SmAntiFraud {

    public static class SmOption {
        private String organization;
        private String appId;
        private String publicKey;
        private String url;

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /** The cloud config is not fetched here: nothing reads it. */
        public void setConfUrl(String confUrl) {
        }
    }

    public interface IServerSmidCallback {
        void onSuccess(String deviceId);

        void onError(int code);
    }

    public interface IDeviceIdCallback {
        void onResult(String deviceId);
    }

    /** Every tracked event, oldest first, as {eventId, viewId}. */
    public static final List<String[]> TRACKED = new ArrayList<>();

    private static final String PREFS = "smantifraud";
    private static final String KEY_DEVICE_ID = "device_id";

    private static IServerSmidCallback serverIdCallback;
    private static Context appContext;

    private SmAntiFraud() {
    }

    public static void registerServerIdCallback(IServerSmidCallback callback) {
        serverIdCallback = callback;
    }

    /**
     * Posts the profile on a worker thread; the answer (the device id, or the failure code, -1 when
     * the server can't be reached) reaches the server-id callback on the main thread.
     */
    public static void create(Context context, SmOption option) {
        appContext = context.getApplicationContext();
        final JSONObject profile = new JSONObject();
        try {
            profile.put("organization", option.organization);
            profile.put("appId", option.appId);
            profile.put("publicKey", option.publicKey);
            profile.put("deviceId", keptDeviceId());
            profile.put("androidId", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            profile.put("brand", Build.BRAND);
            profile.put("model", Build.MODEL);
            profile.put("package", appContext.getPackageName());
        } catch (Exception ignore) {
        }
        final String url = option.url;
        new Thread(() -> {
            int code = -1;
            String deviceId = null;
            try {
                JSONObject answer = post(url, profile.toString());
                code = answer.optInt("code", -1);
                deviceId = answer.optString("deviceId");
            } catch (Exception ignore) {
            }
            final int result = code;
            final String id = deviceId;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result == 0 && !id.isEmpty()) {
                    prefs().edit().putString(KEY_DEVICE_ID, id).apply();
                    if (serverIdCallback != null) {
                        serverIdCallback.onSuccess(id);
                    }
                } else if (serverIdCallback != null) {
                    serverIdCallback.onError(result);
                }
            });
        }, "smantifraud").start();
    }

    /** Answers the kept device id; "" before any server has answered one. */
    public static void getDeviceId(IDeviceIdCallback callback) {
        callback.onResult(keptDeviceId());
    }

    public static void track(String eventId, String viewId, Map<String, Object> extra) {
        synchronized (TRACKED) {
            TRACKED.add(new String[]{eventId, viewId});
        }
    }

    private static String keptDeviceId() {
        return appContext == null ? "" : prefs().getString(KEY_DEVICE_ID, "");
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                text.write(buffer, 0, n);
            }
            return new JSONObject(text.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }
}
