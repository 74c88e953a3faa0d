/*
 * Connects a caller to VK login: vkHelperInit registers this singleton with KGSDK for activity
 * results and starts the VK SDK, and vkLogin stores the caller's handler and opens VK
 * authorization. When the login screen returns, onActivityResult lets the VK SDK check the result.
 * It then either fetches the user's profile with users.get or reports a failure. Every outcome
 * reaches the stored handler as a JSON string that always has an errorCode. Zero means success.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.StrUtil;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKAuthException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KGVKHelper implements IActivityCallback {
    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static KGVKHelper instance = null;

    private final static String LOG_TAG = KGVKHelper.class.getSimpleName();
    /**
     * Set only after VK.initialize returns without throwing; vkLogin and onActivityResult do
     * nothing while it is false.
     */
    private boolean isVKHelperInit = false;
    /**
     * Set by vkLogin and read by the auth callbacks, so each login reports to the handler of the
     * most recent vkLogin call.
     */
    private KGSDK.SocialAuthHandler socialAuthHandler = null;

    private KGVKHelper() {}
    public static KGVKHelper getInstance() {
        if (instance == null) {
            instance = new KGVKHelper();
        }
        return instance;
    }

    /**
     * Registers for activity callbacks before initializing VK so login results are forwarded here.
     * If anything throws, the flag stays false and a later call tries again. Once it succeeds,
     * repeat calls return at once.
     */
    public void vkHelperInit(Activity activity) {
        if (isVKHelperInit) return;
        try {
            KGSDK.getInstance().setActivityCallback(this);

            VK.initialize(activity);

            isVKHelperInit = true;
            KGLog.d("[sdk-log]", "[KGVKHelper|vkHelperInit]==> vk init");
        } catch (Throwable throwable) {
            KGLog.e(LOG_TAG, "[KGVKHelper|vkHelperInit] vk init failed", throwable);
        }
    }

    public void vkLogin(KGSDK.SocialAuthHandler handler) {
        KGLogger.i(LOG_TAG, "[KGVKHelper]: vkLogin");
        if (!isVKHelperInit) {
            Log.e(LOG_TAG, "[KGVKHelper]: VKSDK not been init !");
            return;
        }

        // Ends any current VK session before starting a new authorization.
        VK.logout();

        // Stored before VK.login starts, because the result arrives later through
        // onActivityResult.
        socialAuthHandler = handler;

        List<VKScope> SCOPES = Arrays.asList(VKScope.FRIENDS, VKScope.WALL, VKScope.EMAIL, VKScope.PHONE, VKScope.OFFLINE);
        VK.login(KGSDK.getInstance().getContext(), SCOPES);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!isVKHelperInit) {
            KGLog.w(LOG_TAG, "[KGVKHelper|onActivityResult]==> vk not been init");
            return;
        }
        KGLog.d("[sdk-log]", "[KGVKHelper|onActivityResult]");
        VKAuthCallback callback = new VKAuthCallback() {
            @Override
            public void onLogin(VKAccessToken vkAccessToken) {
                if (vkAccessToken.isValid()) {
                    String email = vkAccessToken.getEmail();
                    String accessToken = vkAccessToken.getAccessToken();
                    int userId = vkAccessToken.getUserId();
                    // Captured by the parser lambda to choose the logged-in user's entry from the
                    // response.
                    int id = userId;
                    // Picks the entry in the "response" array whose "id" equals the logged-in user
                    // id. For example, {"response":[{"id":5,"first_name":"A"}]} with id 5 yields
                    // that object. A missing, empty or non-matching array yields an empty object,
                    // so success then sees no name.
                    VKApiResponseParser<JSONObject> parser = response -> {
                        JSONObject jsonObject = JsonUtil.buildJSONObject(response);

                        JSONArray array = jsonObject.optJSONArray("response");

                        if(array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject userInfo = array.optJSONObject(i);

                                if(userInfo != null && userInfo.optInt("id") == id) {

                                    return userInfo;
                                }
                            }
                        }
                        return new JSONObject();
                    };

                    ApiCommand<JSONObject> command = new ApiCommand<JSONObject>() {
                        @Override
                        protected JSONObject onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
                            // Calls users.get with no user ids, using the API version from the
                            // manager's config, and parses the reply with the parser above.
                            VKMethodCall call = new VKMethodCall.Builder().method("users.get")
                                    .version(manager.getConfig().getVersion())
                                    .build();
                            return manager.execute(call, parser);
                        }
                    };

                    VK.execute(command, new VKApiCallback<JSONObject>() {
                        @Override
                        public void success(JSONObject json) {
                            KGLog.i("[sdk-log]", "[KGVKHelper|onActivityResult|success]==> json: " + StrUtil.toString(json));
                            // optString gives an empty string when the field is absent, which the
                            // name check below relies on.
                            String firstName = json.optString("first_name");
                            String lastName = json.optString("last_name");

                            JSONObject vkAuthResult = new JSONObject();
                            JsonUtil.put(vkAuthResult, "errorCode", 0);
                            JsonUtil.put(vkAuthResult, "socialId", id);
                            JsonUtil.put(vkAuthResult, "socialEmail", email);
                            JsonUtil.put(vkAuthResult, "socialToken", accessToken);
                            // Adds socialName only if at least one part is non-empty. trim drops
                            // the joining space when one part is missing: "Ann" and "" give "Ann
                            // ", stored as "Ann".
                            if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                                String name = firstName + " " + lastName;
                                JsonUtil.put(vkAuthResult, "socialName", name.trim());
                            }

                            if (socialAuthHandler != null) {
                                socialAuthHandler.socialAuthFinish(StrUtil.toString(vkAuthResult));
                            }
                        }

                        @Override
                        public void fail(Exception e) {
                            KGLog.w("[sdk-log]", "[KGVKHelper|onActivityResult|fail]==> " + e.toString(), e);
                            JSONObject vkAuthResult = new JSONObject();
                            // A failed profile request uses the same 43002 code as an invalid
                            // token, with the exception text as the message.
                            JsonUtil.put(vkAuthResult, "errorCode", 43002);
                            JsonUtil.put(vkAuthResult, "errorMessage", e.toString());
                            if (socialAuthHandler != null) {
                                socialAuthHandler.socialAuthFinish(StrUtil.toString(vkAuthResult));
                            }
                        }
                    });
                } else {
                    KGLog.w("[sdk-log]", "[KGVKHelper|onActivityResult|onLogin]==> vkAccessToken is invalid: " + vkAccessToken.toString());
                    JSONObject vkAuthResult = new JSONObject();
                    JsonUtil.put(vkAuthResult, "errorCode", 43002);
                    JsonUtil.put(vkAuthResult, "errorMessage", "VK auth error: login failed");
                    if (socialAuthHandler != null) {
                        socialAuthHandler.socialAuthFinish(StrUtil.toString(vkAuthResult));
                    }
                }
            }

            @Override
            public void onLoginFailed(VKAuthException e) {
                KGLog.w("[sdk-log]", "[KGVKHelper|onLoginFailed]==> errorCode = " + e.getAuthError());
                JSONObject vkAuthResult = new JSONObject();
                // 43001 marks a failure inside VK authorization itself, as opposed to 43002 for a
                // token or profile problem.
                JsonUtil.put(vkAuthResult, "errorCode", 43001);
                JsonUtil.put(vkAuthResult, "errorMessage", "VK auth error: vkAccessToken invalid");
                if (socialAuthHandler != null) {
                    socialAuthHandler.socialAuthFinish(StrUtil.toString(vkAuthResult));
                }
            }
        };

        VK.onActivityResult(requestCode, resultCode, data, callback);
    }

    /**
     * Only onActivityResult does any work; the remaining lifecycle callbacks are empty.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onBackPressed() {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onCreate() {}

    @Override
    public void onStart() {}

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    @Override
    public void onNewIntent(Intent intent) {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onRestart() {}
}
