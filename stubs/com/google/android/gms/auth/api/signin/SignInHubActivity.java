// Stand-in for Google sign-in's account picker screen (play-services-auth, a Google Maven AAR): it
// finishes at once with the account or failure set up on GoogleSignInApi as its result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = GoogleSignInApi.account;
        Intent data = new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ACCOUNT, account)
                .putExtra(GoogleSignInApi.EXTRA_STATUS, account != null ? 0 : GoogleSignInApi.failureCode);
        setResult(account != null ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
