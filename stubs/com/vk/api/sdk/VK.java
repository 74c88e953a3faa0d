// Stand-in for the VK SDK's VK entry point (com.vk:androidsdk, an AAR). A test or script sets up
// the account here; login opens VKAuthActivity, which answers with it. With nothing set, the user
// is taken to have cancelled.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;
import com.vk.api.sdk.internal.ApiCommand;

import java.util.Collection;

public final class VK {

    public static final int AUTH_REQUEST_CODE = 282;

    static final String EXTRA_TOKEN = "vk_access_token";
    static final String EXTRA_AUTH_ERROR = "vk_auth_error";

    /** Set up by a test: what the next login answers. */
    static VKAccessToken account;
    static String firstName;
    static String lastName;
    static int authError = VKAuthException.CANCELED;

    /** The token of the user logged in now; API calls need it. */
    static VKAccessToken token;

    private VK() {
    }

    /**
     * The account that the next login returns; users.get answers with its names.
     */
    public static void setAccount(int userId, String accessToken, String email, String firstName, String lastName) {
        account = new VKAccessToken(userId, accessToken, email);
        VK.firstName = firstName;
        VK.lastName = lastName;
    }

    /**
     * The next login fails with this error code.
     */
    public static void setFailure(int authError) {
        account = null;
        VK.authError = authError;
    }

    public static void reset() {
        setFailure(VKAuthException.CANCELED);
        firstName = null;
        lastName = null;
        token = null;
    }

    /**
     * Does nothing in this stub; the VK SDK sets itself up for the app here.
     */
    public static void initialize(Context context) {
    }

    public static void logout() {
        token = null;
    }

    public static void login(Activity activity, Collection<VKScope> scopes) {
        // Scopes are ignored here, and no VK app or web page opens.
        activity.startActivityForResult(new Intent(activity, VKAuthActivity.class), AUTH_REQUEST_CODE);
    }

    /**
     * Handles only the login's own request code, and returns whether it did.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != AUTH_REQUEST_CODE) {
            return false;
        }
        VKAccessToken signedIn = data == null ? null : (VKAccessToken) data.getSerializableExtra(EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_OK && signedIn != null) {
            token = signedIn;
            callback.onLogin(signedIn);
        } else {
            callback.onLoginFailed(new VKAuthException(data == null ? VKAuthException.CANCELED
                    : data.getIntExtra(EXTRA_AUTH_ERROR, VKAuthException.CANCELED)));
        }
        return true;
    }

    /**
     * Runs the command here and reports on the main thread.
     */
    public static <T> void execute(ApiCommand<T> command, VKApiCallback<T> callback) {
        // Unlike the SDK, which runs the command on a background thread, this runs it on the
        // calling thread and posts only the callback.
        Handler main = new Handler(Looper.getMainLooper());
        try {
            T result = command.execute(new VKApiManager());
            main.post(() -> callback.success(result));
        } catch (Exception e) {
            main.post(() -> callback.fail(e));
        }
    }
}
