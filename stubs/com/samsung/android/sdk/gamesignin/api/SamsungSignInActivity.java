// Stand-in for Samsung game sign-in's screen (Samsung SDK, not on Maven Central): it finishes at
// once with the account set up on SamsungSignIn as its result, or as cancelled without one.
package com.samsung.android.sdk.gamesignin.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SamsungSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SamsungAccount account = SamsungSignIn.account;
        setResult(account != null ? RESULT_OK : RESULT_CANCELED,
                new Intent().putExtra(SamsungSignIn.EXTRA_ACCOUNT, account));
        finish();
    }
}
