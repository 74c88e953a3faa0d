// Stand-in for Play Core's in-app review API: the request always succeeds with a ReviewInfo, the
// launch completes at once and is recorded in LAUNCHES.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class ReviewManager {

    /** Every activity that launchReviewFlow was called with, oldest first. */
    public static final List<Activity> LAUNCHES = new ArrayList<>();

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        synchronized (LAUNCHES) {
            LAUNCHES.add(activity);
        }
        return new Task<>(null);
    }
}
