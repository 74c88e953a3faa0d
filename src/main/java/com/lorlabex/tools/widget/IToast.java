/*
 * Shows a toast whose content is a white, centred, padded TextView, with an optional background
 * drawable. The shorter public overloads fill in defaults: top gravity stretched to full width,
 * duration 0, no background and text size 14. They funnel into the five- or six-argument show.
 * That method returns early on null or empty text and switches to the application context. It then
 * calls makeToast directly when already on the main looper, and otherwise hands the call to
 * ThreadUtil.runOnUI. makeToast builds and shows a fresh Toast on every call.
 */
package com.lorlabex.tools.widget;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;

@Deprecated
public class IToast {

    public static void show(Context context, CharSequence msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // Duration 0 is Toast.LENGTH_SHORT, and bgResId 0 means no background because makeToast
        // applies only ids above zero.
        show(context, msg, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
    }

    public static void show(Context context, CharSequence msg, int bgResId) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        show(context, msg, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, bgResId);
    }

    public static void show(Context context, CharSequence msg, int duration, int bgResId) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        show(context, msg, Gravity.TOP | Gravity.FILL_HORIZONTAL, duration, bgResId);
    }

    public static void show(Context context, CharSequence msg, int gravity, int duration, int bgResId) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // The deferred Runnable captures only this application context, not the caller's context.
        final Context appContext = context.getApplicationContext();

        // A Toast needs a thread with a Looper, so comparing the current looper with the main one
        // decides whether makeToast can run inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            makeToast(appContext, msg, gravity, duration, bgResId);
        } else {
            ThreadUtil.runOnUI(new Runnable() {
                @Override
                public void run() {
                    makeToast(appContext, msg, gravity, duration, bgResId);
                }
            });
        }
    }

    public static void show(final Context context, final CharSequence msg, final int gravity, final int duration, final int bgResId, final int textSize) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        final Context appContext = context.getApplicationContext();

        if (Looper.myLooper() == Looper.getMainLooper()) {
            makeToast(appContext, msg, gravity, duration, bgResId, textSize);
        } else {
            ThreadUtil.runOnUI(new Runnable() {
                @Override
                public void run() {
                    makeToast(appContext, msg, gravity, duration, bgResId, textSize);
                }
            });
        }
    }

    private static void makeToast(Context appContext, CharSequence msg, int gravity, int duration, int bgResId) {
        // Defaults the text size to 14, which TextView.setTextSize reads as scaled pixels.
        makeToast(appContext, msg, gravity, duration, bgResId, 14);
    }

    private static void makeToast(Context context, CharSequence msg, int gravity, int duration, int bgResId, int textSize) {
        Toast toast = new Toast(context);
        TextView tvMsg = new TextView(context);

        tvMsg.setGravity(Gravity.CENTER);
        tvMsg.setTextColor(0xFFFFFFFF);
        tvMsg.setTextSize(textSize);

        int pading = UIUtil.dp2px(context, 7.0F);
        tvMsg.setPadding(pading, pading, pading, pading);

        if (bgResId > 0) {
            tvMsg.setBackgroundResource(bgResId);
        }

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the text spans the full width and wraps
        // its height.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -2);
        tvMsg.setLayoutParams(layoutParams);
        toast.setView(tvMsg);

        // The vertical offset is a seventh of UIUtil.scHeight(), so a value of 1400 gives 140
        // pixels from the gravity edge.
        int yOffset = UIUtil.scHeight() / 7;
        toast.setGravity(gravity, 0, yOffset);
        toast.setDuration(duration);

        tvMsg.setText(msg);
        toast.show();
    }
}
