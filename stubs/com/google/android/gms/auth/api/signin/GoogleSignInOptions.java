// Stand-in for Google sign-in's GoogleSignInOptions (play-services-auth, a Google Maven AAR). The
// stand-in account carries whatever was set up on GoogleSignInApi, so the options are not kept.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        /**
         * The id is dropped; the id token comes from GoogleSignInApi.setAccount.
         */
        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
