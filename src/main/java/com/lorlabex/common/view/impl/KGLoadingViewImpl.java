/*
 * Builds the loading overlay by wrapping a KGLoading spinner, centered at its own wrap-content
 * size, inside the KGViewGroup base.
 */
package com.lorlabex.common.view.impl;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGLoading;
import com.lorlabex.common.view.KGLoadingView;

public final class KGLoadingViewImpl extends KGLoadingView {

    public KGLoadingViewImpl(float scale) {
        super(scale);
    }

    @Override
    protected void initView(float scale) {
        // The same scale is passed through, so zero lets the spinner compute its own scale from
        // 1280×720.
        KGLoading loading = KGLoading.create(scale);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(loading, params);
    }

}
