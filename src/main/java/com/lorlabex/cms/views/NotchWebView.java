/*
 * Web view that, for http URLs with a visible back view set, waits for that view's layout and
 * appends its safe left edge and height as query parameters, nudging the back and close views
 * clear of a display cutout. setBackView has to come before loadUrl; otherwise the URL loads
 * unchanged.
 */
package com.lorlabex.cms.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lorlabex.cms.utils.Utils;
import com.lorlabex.tools.widget.KGWebView;

public class NotchWebView extends KGWebView {

    private View backView;
    private View closeView;

    public NotchWebView(Context context) {
        super(context);
    }

    @Override
    public void loadUrl(final String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http") ||
                backView == null || backView.getVisibility() != VISIBLE) {
            super.loadUrl(url);
            return;
        }

        // Posting waits for the back view's layout so its visible rect and height are real; the
        // view is checked again because setBackView may have changed it meanwhile.
        backView.post(new Runnable() {
            @Override
            public void run() {
                String finalUrl = url;

                if (backView != null && backView.getVisibility() == VISIBLE) {

                    try {
                        String divstr;
                        if (finalUrl.contains("?"))
                            divstr = "&";
                        else
                            divstr = "?";

                        Rect rect = new Rect();
                        backView.getGlobalVisibleRect(rect);
                        // left starts at the back view's right edge in window coordinates.
                        int left = rect.right;


                        Rect safeRect = Utils.getDisplayCutout(backView);
                        if (safeRect != null) {
                            ViewGroup.LayoutParams params = backView.getLayoutParams();
                            if (params instanceof ViewGroup.MarginLayoutParams) {
                                // The margin grows by the cutout's right edge only while smaller
                                // than it, so repeated loads shift it once. Example: margin 0,
                                // cutout right 80, right edge 120 gives margin 80 and left 200.
                                if (((ViewGroup.MarginLayoutParams) params).leftMargin < safeRect.right) {
                                    ((ViewGroup.MarginLayoutParams) params).leftMargin += safeRect.right;
                                    left += safeRect.right;
                                    backView.setLayoutParams(params);
                                }
                            }
                        }

                        finalUrl += divstr + "view_safe_left=" + left;

                        finalUrl += "&view_top_height=" + backView.getHeight();
                    } catch (Exception ignore) {}
                }

                // An exception above leaves finalUrl with whatever was appended before it, and the
                // load still happens.
                NotchWebView.super.loadUrl(finalUrl);
            }
        });
    }

    public void setBackView(View view) {
        backView = view;
    }

    public void setCloseView(final View view) {
        closeView = view;

        if (closeView != null) {
            closeView.post(new Runnable() {
                @Override
                public void run() {
                    Rect safeRect = Utils.getDisplayCutout(view);
                    if (safeRect != null) {
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        if (params instanceof ViewGroup.MarginLayoutParams) {
                            // The right margin grows by the cutout's width only while smaller than
                            // it: a cutout from 0 to 80 turns margin 16 into 96, and a second call
                            // leaves 96.
                            int rshift = safeRect.right - safeRect.left;
                            if (((ViewGroup.MarginLayoutParams) params).rightMargin < rshift) {
                                ((ViewGroup.MarginLayoutParams) params).rightMargin += rshift;
                                view.setLayoutParams(params);
                            }
                        }
                    }
                }
            });
        }
    }
}
