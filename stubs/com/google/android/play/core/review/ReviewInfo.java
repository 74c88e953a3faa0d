// Stand-in for Play Core's in-app review API: the token that requestReviewFlow hands out.
package com.google.android.play.core.review;

public class ReviewInfo {

    ReviewInfo() {
    }
}
