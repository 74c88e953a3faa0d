// Stand-in for Google sign-in's GoogleSignInApi (play-services-auth, a Google Maven AAR). The
// sign-in intent opens SignInHubActivity, which answers at once with the account that a test or
// script set up here; with none set, the user is taken to have cancelled (status 12501).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final int SIGN_IN_CANCELLED = 12501;

    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    static final String EXTRA_STATUS = "googleSignInStatus";

    static GoogleSignInAccount account;
    static int failureCode = SIGN_IN_CANCELLED;

    /**
     * The account that the next sign-in returns.
     */
    public static void setAccount(String id, String displayName, String email, String idToken) {
        account = new GoogleSignInAccount(id, displayName, email, idToken);
    }

    /**
     * The next sign-in fails with this status code (e.g. 12500 failed, 12501 cancelled).
     */
    public static void setFailure(int statusCode) {
        account = null;
        failureCode = statusCode;
    }

    public static void reset() {
        setFailure(SIGN_IN_CANCELLED);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        // Here signing out only reports success and clears nothing, so the account set by
        // setAccount still answers the next sign-in; the library clears the signed-in account.
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    /**
     * null when there is no result intent.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        GoogleSignInAccount signedIn = (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
        return new GoogleSignInResult(signedIn, new Status(data.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED)));
    }
}
