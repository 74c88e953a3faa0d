// Stand-in for Google sign-in's GoogleSignInAccount (play-services-auth, a Google Maven AAR).
// Serializable so that it travels in the sign-in result intent.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {

    private final String id;
    private final String displayName;
    private final String email;
    private final String idToken;

    /**
     * Google's class has no public constructor, is Parcelable and adds getters such as getPhotoUrl
     * and getServerAuthCode.
     */
    public GoogleSignInAccount(String id, String displayName, String email, String idToken) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
