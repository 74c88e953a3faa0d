/*
 * Finds installed activities that accept a send intent and keeps only a fixed set of package and
 * activity-name pairs. It also builds an explicit share intent aimed at one chosen ActivityInfo.
 * An entry from getShareTargetInfo fits createShareIntent, which can attach a file as a content
 * URI. Neither method starts an activity; launching the returned intent is left to the caller.
 */
package com.lorlabex.cms.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.lorlabex.tools.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtil {
    /**
     * setClassName makes the intent explicit, so only that activity can receive it; ainfo is
     * dereferenced at once and so must not be null.
     */
    public static Intent createShareIntent(Context context, ActivityInfo ainfo, String type, String title, String content, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.setPackage(ainfo.packageName);
        intent.setClassName(ainfo.packageName, ainfo.name);

        // Without a file, the intent carries only subject and text; with one, FileUtil turns it
        // into a URI placed in EXTRA_STREAM.
        if (file != null) {
            Uri uri = FileUtil.getUriForFile(context, file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        // From Android N on, these grants let the receiver open the content URI; they are added
        // even when no file is attached, and below N they are not added at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        return intent;
    }

    // Keeps only the known share activities of supported apps
    public static List<ActivityInfo> getShareTargetInfo(Context context, boolean containWxCircle){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*, text/plain");

        // MATCH_DEFAULT_ONLY limits results to activities that accept the default category, the
        // set a plain startActivity could reach.
        List<ResolveInfo> resolveInfos = context.getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // No match gives a new empty list, never null.
        if (resolveInfos.isEmpty()) {
            return new ArrayList<>();
        }

        List<ActivityInfo> activityInfos = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            ActivityInfo ainfo = resolveInfo.activityInfo;
            String packageName = ainfo.packageName;
            // Each listed package has its own accepted activity names; an activity of a listed
            // package under another name, or of any unlisted package, is skipped.
            if ("com.tencent.mm".equals(packageName)) {
                if ("com.tencent.mm.ui.tools.ShareImgUI".equals(ainfo.name)) {
                    activityInfos.add(ainfo);
                    continue;
                }

                // This package's second activity is accepted only when containWxCircle is true;
                // with false, the package contributes at most one entry.
                if (containWxCircle && "com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(ainfo.name)) {
                    activityInfos.add(ainfo);
                }

            } else if ("com.sina.weibo".equals(packageName)) {
                if ("com.sina.weibo.composerinde.ComposerDispatchActivity".equals(ainfo.name)) {
                    activityInfos.add(ainfo);
                }

            } else if ("com.twitter.android".equals(packageName)) {
                // Either of two class names is accepted for this package.
                if ("com.twitter.composer.ComposerActivity".equals(ainfo.name) || "com.twitter.android.composer.ComposerActivity".equals(ainfo.name)) {
                    activityInfos.add(ainfo);
                }

            } else if ("com.facebook.katana".equals(packageName)) {
                if ("com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias".equals(ainfo.name)) {
                    activityInfos.add(ainfo);
                }
            } else if ("com.vkontakte.android".equals(packageName)) {
                if ("com.vkontakte.android.SendActivity".equals(ainfo.name)) {
                    activityInfos.add(ainfo);
                }
            } else if ("com.kakao.story".equals(packageName)) {
                if ("com.kakao.story.ShareToKakaoStory".equals(ainfo.name)) {
                    activityInfos.add(ainfo);
                }
            } else if ("jp.naver.line.android".equals(packageName)) {
                if ("jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity".equals(ainfo.name)) {
                    activityInfos.add(ainfo);
                }
            } else if ("com.facebook.lite".equals(packageName)) {
                if ("com.facebook.lite.composer.activities.ShareIntentMultiPhotoAlphabeticalAlias".equals(ainfo.name)) {
                    activityInfos.add(ainfo);
                }
            }
        }
        // Entries keep the order of the resolver's list.
        return activityInfos;
    }
}
