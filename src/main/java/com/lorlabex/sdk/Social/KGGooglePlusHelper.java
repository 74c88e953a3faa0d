/*
 * Runs a Google sign-in flow and reports its outcome as a JSON string to a
 * KGSDK.SocialAuthHandler. googlePlusHelperInit must run first: it registers this object as the
 * activity callback and builds and connects the GoogleApiClient. googleLogin then stores the
 * handler and starts the sign-in activity, and onActivityResult turns the returned result into
 * account fields or error code 42002. Connection failures and launch failures report error code
 * 42001 to the same stored handler, and the other lifecycle hooks do nothing.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.StrUtil;

import org.json.JSONObject;

public class KGGooglePlusHelper implements GoogleApiClient.OnConnectionFailedListener, IActivityCallback {
    private static final String LOG_TAG = KGGooglePlusHelper.class.getSimpleName();

    /**
     * Request code given to startActivityForResult and matched in onActivityResult to pick out the
     * sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;
    private static KGGooglePlusHelper instance;

    private GoogleApiClient googleApiClient;
    /**
     * Replaced by each googleLogin call; the latest handler receives every later result, including
     * connection failures.
     */
    private KGSDK.SocialAuthHandler socialAuthHandler = null;
    /**
     * Set only after the client is built and connect is called, so an init that threw can be
     * retried by calling again.
     */
    private boolean isGooglePlusHelperInit = false;

    public static KGGooglePlusHelper getInstance() {
        if (instance == null) {
            instance = new KGGooglePlusHelper();
        }

        return instance;
    }

    public void googlePlusHelperInit(Activity context) {
        if (isGooglePlusHelperInit) {
            return;
        }

        // Hands this object to KGSDK as its activity callback, the route by which onActivityResult
        // below is reached.
        KGSDK.getInstance().setActivityCallback(this);

        try {
            KGLog.i(LOG_TAG, "[KGGooglePlusHelper|googlePlusHelperInit]==> clientId= ", KGSDK.getInstance().getConfig().getGoogleClientId());
            // Requests an ID token for the configured client ID and the email, which become
            // socialToken and socialEmail in onActivityResult.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(KGSDK.getInstance().getConfig().getGoogleClientId())
                    .requestEmail()
                    .build();

            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            googleApiClient.connect();
            isGooglePlusHelperInit = true;
        } catch (Throwable tr) {
            KGLog.e(LOG_TAG, "[KGGooglePlusHelper] googlePlusHelperInit error !!!", tr);
        }
    }

    public void googleLogin(KGSDK.SocialAuthHandler socialAuthHandler) {
        KGLog.i(LOG_TAG, "[KGGooglePlusHelper|googleLogin]");
        this.socialAuthHandler = socialAuthHandler;

        try {
            // Clears the default account first so the sign-in screen offers account choice instead
            // of reusing the last one.
            googleApiClient.clearDefaultAccountAndReconnect();
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            KGSDK.getInstance().getContext().startActivityForResult(signInIntent, RC_SIGN_IN);
        } catch (Exception ex) {
            KGLog.w(LOG_TAG, "[KGGooglePlusHelper|googleLogin]==> startActivityForResult failed", ex);
            try {
                JSONObject googleAuthResultJObj = new JSONObject();
                googleAuthResultJObj.put("errorCode", 42001);
                googleAuthResultJObj.put("errorMessage", "GooglePlus: connection error.");
                this.socialAuthHandler.socialAuthFinish(googleAuthResultJObj.toString());
            } catch (Exception e) {
                KGLog.e(LOG_TAG, "[KGGooglePlusHelper|googleLogin]==> callback auth failed", e);
            }
        }
    }

    public void googleLogout() {
        // The sign-out result is ignored and the stored handler is not notified.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
            }
        });
    }

    /**
     * Called by GoogleApiClient when connect fails; reports 42001 to the handler from the last
     * googleLogin, and if none was set yet the resulting exception is only logged.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            JSONObject googleAuthResultJObj = new JSONObject();
            googleAuthResultJObj.put("errorCode", 42001);
            googleAuthResultJObj.put("errorMessage", "GooglePlus: connection error.");
            socialAuthHandler.socialAuthFinish(googleAuthResultJObj.toString());
        } catch (Exception ex) {
            KGLog.e(LOG_TAG, "[KGGooglePlusHelper|onConnectionFailed]", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            JSONObject googleAuthResultJObj = new JSONObject();

            // Results with any other request code produce no callback.
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (null == result) {
                    KGLog.w(LOG_TAG, "[KGGooglePlusHelper|onActivityResult]==> result is null");
                } else {
                    KGLog.i(LOG_TAG, "[KGGooglePlusHelper|onActivityResult]==> status: ", result.getStatus());
                }

                // Success needs a non-null result, a successful status and a non-null account;
                // every other case becomes error 42002.
                if ((null != result) && result.isSuccess() && (null != result.getSignInAccount())) {
                    GoogleSignInAccount account = result.getSignInAccount();

                    googleAuthResultJObj.put("errorCode", 0);
                    googleAuthResultJObj.put("socialName", account.getDisplayName());
                    googleAuthResultJObj.put("socialEmail", account.getEmail());
                    googleAuthResultJObj.put("socialId", account.getId());
                    googleAuthResultJObj.put("socialToken", account.getIdToken());
                } else {
                    googleAuthResultJObj.put("errorCode", 42002);
                    googleAuthResultJObj.put("errorMessage", "GooglePlus: authorization error.");
                }

                socialAuthHandler.socialAuthFinish(googleAuthResultJObj.toString());
            }
        } catch (Exception ex) {
            // If building the JSON or calling the handler fails, the intent extras are logged and
            // no result is sent.
            KGLog.e(LOG_TAG, "[KGGooglePlusHelper|onActivityResult]==> " + StrUtil.toString(data.getExtras()), ex);
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionResult(int reqCode, String[] permissions, int[] results) {
    }
}
