// Stand-in for Play Core's in-app review API (com.google.android.play:core 1.x is not served):
// only what tools/AppStoreUtil calls.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
