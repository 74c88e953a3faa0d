/*
 * A translucent KGView that is shown through KGTools.showKGView and closes itself after a delay
 * given in seconds. showAndAutoClose records the show time and posts autoClose. resetCloseTime
 * reposts that same Runnable with a new delay, so showAndAutoClose must be called first. Detaching
 * removes any pending close.
 */
package com.lorlabex.tools.widget;

import android.app.Activity;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.R;

public class KGMaskView extends KGView {

    private Activity activity;
    private Runnable autoClose;
    private long showTime;

    public KGMaskView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(getResources().getColor(R.color.kg_tools__translucent));
    }

    public void showAndAutoClose(long defaultCloseTime) {
        showTime = System.currentTimeMillis() / 1000L;
        KGTools.showKGView(activity, this);

        // Seconds become milliseconds, so 5 posts the close 5000 ms later.
        postDelayed(autoClose = new Runnable() {
            @Override
            public void run() {
                closeCurrentWindow();
            }
        }, defaultCloseTime * 1000L);

        KGLog.i("[sdk-log]", "[KGMaskView|showAndAutoClose]==> show mask view: seconds=", defaultCloseTime);
    }

    public void resetCloseTime(long reSetCloseTime) {
        KGLog.i("[sdk-log]", "[KGMaskView|resetCloseTime]==> reset close time: seconds=", reSetCloseTime);

        removeCallbacks(autoClose);
        postDelayed(autoClose, reSetCloseTime * 1000L);
    }

    @Override
    public void closeCurrentWindow() {
        super.closeCurrentWindow();
        if (KGLog.isLogV()) {
            // Logs the whole seconds between show and close; both timestamps are truncated by
            // integer division.
            KGLog.v("[sdk-log]", "[KGMaskView|closeCurrentWindow]==> time difference: " + (System.currentTimeMillis() / 1000L - showTime));
        }
    }

    @Override
    protected void onDetached() {
        removeCallbacks(autoClose);
    }
}
