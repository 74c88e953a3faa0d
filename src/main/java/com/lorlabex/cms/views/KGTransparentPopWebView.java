/*
 * Pop web view variant that uses the kg_cms__back_translucent color as its backdrop when that
 * color resolves to a non-zero value, and makes the inherited webView fully transparent so the
 * backdrop shows through the page.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.lorlabex.tools.UIUtil;

public class KGTransparentPopWebView extends KGPopWebView {

    public KGTransparentPopWebView(Activity activity, String popWinId) {
        super(activity, popWinId);

        int color = UIUtil.getColor(activity, "kg_cms__back_translucent");
        if (color != 0) {
            setBackgroundColor(color);
        }

        if (webView != null) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            Drawable background = webView.getBackground();
            if (background != null) {
                background.setAlpha(0);
            }
        }
    }
}
