// Stand-in for Samsung game sign-in (Samsung SDK, not on Maven Central). A test or script sets up
// the account here; the sign-in intent opens SamsungSignInActivity, which answers with it. With
// nothing set, the user is taken to have cancelled.
package com.samsung.android.sdk.gamesignin.api;

import android.content.Context;
import android.content.Intent;

public class SamsungSignIn {

    static final String EXTRA_ACCOUNT = "samsung_account";

    static SamsungAccount account;

    private final Context context;

    private SamsungSignIn(Context context) {
        this.context = context;
    }

    /**
     * The account that the next sign-in returns.
     */
    public static void setAccount(String userId, String givenName, String email, String preferredUserName) {
        account = new SamsungAccount(userId, givenName, email, preferredUserName);
    }

    public static void reset() {
        account = null;
    }

    public static SamsungSignIn getInstance(String clientId, Context context) {
        return new SamsungSignIn(context);
    }

    public Intent getSignInIntent() {
        return new Intent(context, SamsungSignInActivity.class);
    }

    /**
     * null when the intent carries no account.
     */
    public SamsungAccount getSignedInAccountFromIntent(Intent data) {
        return data == null ? null : (SamsungAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
    }
}
