/*
 * Builds one plain-text ACTION_SEND intent from the params map and starts it from FunSdk's
 * activity. Subclasses supply only the target package and the platform name that is reported back.
 * share fills EXTRA_TEXT and the subject, then either opens the chooser directly or first checks
 * that the named package can take the intent. It reports 1 when an activity was started and 0
 * otherwise.
 */
package com.obterex.fpsharesdk.base;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;

import java.util.Map;

/**
 * Shares text (share_content, then share_url) through an ACTION_SEND intent aimed at the app named
 * by getShareTypePackageName; an empty name opens the system chooser instead.
 */
public abstract class FPBaseShare {

    public interface ShareCallback {

        /** code 1: the share was handed over; 0: it could not be. */
        void onResult(String platform, int code);
    }

    public void share(Map<String, Object> params, ShareCallback shareCallback) {
        Activity activity = FunSdk.getActivity();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // Checked for null first because String.valueOf would turn a missing value into the text
        // "null".
        String content = params.get("share_content") == null ? null : String.valueOf(params.get("share_content"));
        String url = params.get("share_url") == null ? null : String.valueOf(params.get("share_url"));
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(content)) {
            sb.append(content).append(' ');
        }
        // With content "Join me" and a URL, the text is "Join me", one space, then the URL.
        if (!TextUtils.isEmpty(url)) {
            sb.append(url);
        }
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

        String title = params.get("share_title") == null ? null : String.valueOf(params.get("share_title"));
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        try {
            String packageName = getShareTypePackageName();
            if (TextUtils.isEmpty(packageName)) {
                activity.startActivity(Intent.createChooser(intent, "share to"));
                // Sent as soon as startActivity returns, so 1 means the chooser opened, not that
                // the user finished sharing.
                shareCallback.onResult(getSocialType(), 1);
                return;
            }
            intent.setPackage(packageName);
            // resolveActivity gives null when no activity in that package takes the intent, so the
            // share reports 0 without starting anything.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(Intent.createChooser(intent, "share to"));
                shareCallback.onResult(getSocialType(), 1);
            } else {
                shareCallback.onResult(getSocialType(), 0);
            }
        } catch (Exception e) {
            FunLog.w("[FPBaseShare|share]==> start activity failed", e);
            shareCallback.onResult(getSocialType(), 0);
        }
    }

    /**
     * Null or empty sends the share to the system chooser.
     */
    protected abstract String getShareTypePackageName();

    public abstract String getSocialType();
}
