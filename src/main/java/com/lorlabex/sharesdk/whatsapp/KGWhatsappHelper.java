/*
 * Builds an ACTION_SEND intent aimed at WhatsApp and starts it. It replaces the inherited share
 * flow but reuses this class's package name, tip and type values. The share map may hold an image
 * path, content, a URL and a title. An image path switches the intent from plain text to an image
 * stream, with the text still attached. The callback gets the social type with 1 when an activity
 * resolves and is started, and 0 when none resolves or starting throws.
 */
package com.lorlabex.sharesdk.whatsapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorlabex.sharesdk.BaseSocial;
import com.lorlabex.sharesdk.base.KGBaseShare;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.UIUtil;

import java.io.File;
import java.util.Map;

public class KGWhatsappHelper extends KGBaseShare {

    @Override
    protected String getShareTypePackageName() {
        return "com.whatsapp";
    }

    @Override
    protected String notInstallTip() {
        String tipTemp = UIUtil.getString(KGTools.getActivity(), "kg_share__no_installed");
        return StrUtil.formatStr(tipTemp, "WhatsApp");
    }

    @Override
    public String getSocialType() {
        return "whatsapp";
    }

    @Override
    public void share(final Map<String, Object> share, final BaseSocial.ShareCallback callback) {
        Activity activity = KGTools.getActivity();
        Intent intent = new Intent(Intent.ACTION_SEND);

        // An absent key and an empty value both lead to the text-only branch. Non-string values
        // are turned into text with String.valueOf.
        String shareImagePath = (share.get("share_image") == null ? null : String.valueOf(share.get("share_image")));
        if (!TextUtils.isEmpty(shareImagePath)) {
            // Share image
            File imageFile = new File(shareImagePath);
            Uri imageUri = FileUtil.getUriForFile(activity, imageFile);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);


            String shareContent = share.get("share_content") == null ? null : String.valueOf(share.get("share_content"));
            String shareUrl = share.get("share_url") == null ? null : String.valueOf(share.get("share_url"));
            StringBuilder messageBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(shareContent)) {
                messageBuilder.append(shareContent).append(' ');
            }
            if (!TextUtils.isEmpty(shareUrl)) {
                messageBuilder.append(shareUrl);
            }

            intent.putExtra(Intent.EXTRA_TEXT, messageBuilder.toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N the receiving app needs access granted to the stream URI before
                // it can open it, and these flags grant that access along with the intent.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            // Share text
            intent.setType("text/plain");

            String shareContent = share.get("share_content") == null ? null : String.valueOf(share.get("share_content"));
            String shareUrl = share.get("share_url") == null ? null : String.valueOf(share.get("share_url"));
            StringBuilder messageBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(shareContent)) {
                messageBuilder.append(shareContent).append(' ');
            }
            if (!TextUtils.isEmpty(shareUrl)) {
                messageBuilder.append(shareUrl);
            }

            intent.putExtra(Intent.EXTRA_TEXT, messageBuilder.toString());
        }

        String shareTitle = (share.get("share_title") == null ? null : String.valueOf(share.get("share_title")));
        if (!TextUtils.isEmpty(shareTitle)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        }


        // Chooser path for an empty package name. Success is reported without knowing whether the
        // user picked a target.
        if (TextUtils.isEmpty(getShareTypePackageName())) {
            // 调用系统的分享面板
            activity.startActivity(Intent.createChooser(intent, "share to"));
            callback.onResult(getSocialType(), 1);
            return;
        }

        intent.setPackage(getShareTypePackageName());
        try {
            // Resolving first avoids starting an intent that no installed app handles. The
            // callback gets 1 before startActivity runs, and if starting then throws, the catch
            // also reports 0.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                callback.onResult(getSocialType(), 1);
                // On MIUI the intent is started directly. Everywhere else it is wrapped in a
                // chooser titled "share to".
                if (isMIUI()) {
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(Intent.createChooser(intent, "share to"));
                }
            } else {
                callback.onResult(getSocialType(), 0);
                Toast.makeText(activity, notInstallTip(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            KGLog.w("[sdk-log-shareSdk]", "[KGSystemShareHelper|share]==> start activity failed", ex);
            callback.onResult(getSocialType(), 0);
        }
    }

}
