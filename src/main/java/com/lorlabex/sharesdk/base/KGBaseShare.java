/*
 * Shares text or an image through an ACTION_SEND intent aimed at one app package that a subclass
 * supplies, and falls back to the system chooser when the subclass gives no package. share builds
 * the intent from the params map. It then either launches the intent or reports failure and shows
 * the subclass's not-installed tip. Results go to the ShareCallback as 1 for launched and 0 for
 * not launched. Subclasses supply the package, the tip and getSocialType.
 */
package com.lorlabex.sharesdk.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorlabex.sharesdk.BaseSocial;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public abstract class KGBaseShare extends BaseSocial {

    /**
     * The config is not read; the call only logs.
     */
    @Override
    public void initWithConfig(JSONObject config) {
        KGLog.i("[sdk-log-shareSdk]", "[KGSystemShareHelper|initWithConfig]==> ignore");
    }

    @Override
    public void share(Map<String, Object> params, ShareCallback shareCallback) {
        Activity activity = KGTools.getActivity();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        String img_path = params.get("share_image") == null ? null : String.valueOf(params.get("share_image"));
        // Text is sent unless share_priority is exactly "image" and share_image is non-empty, so a
        // priority of "image" with no path still falls back to text.
        if (!"image".equals(params.get("share_priority")) || TextUtils.isEmpty(img_path)) {
            intent.setType("text/plain");

            String content = params.get("share_content") == null ? null : String.valueOf(params.get("share_content"));
            String url = params.get("share_url") == null ? null : String.valueOf(params.get("share_url"));

            // Joins content and url with one space: content "Hi" and url "u" give "Hi u", and
            // content alone gives "Hi " with a trailing space.
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(content)) {
                sb.append(content).append(' ');
            }
            if (!TextUtils.isEmpty(url)) {
                sb.append(url);
            }
            intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        } else {
            File srcFile = new File(img_path);
            // FileUtil turns the file into a content Uri; on Android N and above the receiving app
            // needs the grant flags below to open it.
            Uri uri = FileUtil.getUriForFile(activity, srcFile);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        String title = params.get("share_title") == null ? null : String.valueOf(params.get("share_title"));
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        String packageName = getShareTypePackageName();
        // no target app: let the user pick from the system chooser
        if (TextUtils.isEmpty(packageName)) {
            activity.startActivity(Intent.createChooser(intent, "share to"));
            shareCallback.onResult(getSocialType(), 1);
            return;
        }

        intent.setPackage(packageName);
        try {
            // resolveActivity returns null when no activity in the target package handles the
            // intent, which is how a missing app is detected.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                shareCallback.onResult(getSocialType(), 1);
                // On MIUI the intent is started directly; elsewhere it goes through a chooser,
                // which still lists only the target app because the package is set.
                if (isMIUI()) {
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(Intent.createChooser(intent, "share to"));
                }
            } else {
                shareCallback.onResult(getSocialType(), 0);
                Toast.makeText(activity, notInstallTip(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception from resolving or starting is logged and reported as 0.
            KGLog.w("[sdk-log-shareSdk]", "[KGSystemShareHelper|share]==> start activity failed", e);
            shareCallback.onResult(getSocialType(), 0);
        }
    }

    /**
     * Detects MIUI by whether the class miui.os.MiuiInit can be loaded; a ClassNotFoundException
     * means another system.
     */
    protected boolean isMIUI() {
        try {
            Class.forName("miui.os.MiuiInit");
            return true;
        } catch (Exception e) {
            KGLog.i("[sdk-log-shareSdk]", "[KGSystemShareHelper|isMIUI]==> not miui");
        }
        return false;
    }

    protected abstract String getShareTypePackageName();

    protected abstract String notInstallTip();
}
