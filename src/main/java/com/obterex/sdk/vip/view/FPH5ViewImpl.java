/*
 * Concrete popup built by FPH5View.create. It uses a 750x1334 design size and leaves the layout
 * and background hooks empty.
 */
package com.obterex.sdk.vip.view;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.widget.fun_view.FunWebView;
import com.obterex.sdk.vip.FPVipPopupCallback;

public class FPH5ViewImpl extends FPH5View {
    FPH5ViewImpl(Context context, String openUrl, FPVipPopupCallback callback) {
        super(context, openUrl, callback);
    }

    @Override
    protected void setWebViewLayoutParams(FunWebView webView) {

    }

    @Override
    protected void setWebViewBackground(FunWebView webView) {

    }

    @Override
    protected FunSizeAdapter initRealSize() {
        // Runs from the base class field initializer, so it uses only constants.
        return FunSizeAdapter.obtain(750, 1334);
    }

    @Override
    protected void onWebViewPageFinished(WebView view, String url) {
        // Makes the whole popup visible and relays it out once the page has loaded.
        setVisibility(View.VISIBLE);
        requestLayout();
    }

    @Override
    protected void setRootViewBackground(View rootView) {

    }
}
