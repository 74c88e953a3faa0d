/*
 * Opens Google Play screens from the current KGTools activity: the in-app review flow, a deep link
 * with an optional store fallback, and this app's own store page. Failures when starting
 * activities are caught and logged, not thrown to the caller.
 */
package com.lorlabex.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public final class AppStoreUtil {

    /**
     * Only the SDK level is checked; Lollipop or newer counts as supported.
     */
    public static boolean isSupportedInAppReview() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Works in two asynchronous steps. It first requests a ReviewInfo, and only if that succeeds
     * launches the flow with it. Both outcomes end in a log line.
     */
    public static void openInAppReview() {
        ReviewManager manager = ReviewManagerFactory.create(KGTools.getActivity());
        com.google.android.play.core.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                com.google.android.play.core.tasks.Task<Void> flow = manager.launchReviewFlow(KGTools.getActivity(), reviewInfo);
                flow.addOnCompleteListener(task_flow -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    KGLog.w("[sdk-log]", "[AppStoreUtil|openInAppReview] in-app review complete");

                });
            } else {
                // There was some problem, log the error.
                Exception ex = task.getException();
                KGLog.w("[sdk-log]", "[AppStoreUtil|openInAppReview] request failed", ex);
            }
        });
    }

    public static void openAppForDeepLink(String deepLink, String googleMarketId, boolean autoOpenStore ){
        try{
            // Below Lollipop nothing is started and nothing throws, so the store fallback is
            // skipped as well.
            if(android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
                Intent intent = new Intent();
                // The intent carries only the parsed link and no action. If no app handles it,
                // startActivity throws and the catch below takes over.
                intent.setData(Uri.parse(deepLink));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                KGTools.getActivity().startActivity(intent);
            }
        }catch (Throwable t){
            Log.w("[sdk-log]", "[AppStoreUtil|openAppForDeeplink] open deeplink failed", t);
            if(autoOpenStore){
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.android.vending");
                    // For googleMarketId "a.b" this opens the Play page with id=a.b, limited to
                    // the Play Store package.
                    intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + googleMarketId));
                    KGTools.getActivity().startActivity(intent);

                }catch (Throwable t_inner){
                    Log.w("[sdk-log]", "[AppStoreUtil|openAppForDeeplink] open Google Play failed", t_inner);
                }
            }
        }
    }

    public static void openAppStore(){
        try {
            // The page shown is the one for this app's own package name.
            String appPkgName = KGTools.getActivity().getPackageName();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.android.vending");
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPkgName));
            KGTools.getActivity().startActivity(intent);
        } catch (Exception e) {
            Log.w("[sdk-log]", "[AppStoreUtil|openStore] open Google Play failed", e);
        }
    }

}
