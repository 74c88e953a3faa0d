/*
 * Declares a RelativeLayout base for loading indicators whose sizes scale by a factor fixed in the
 * constructor. A caller-supplied nonzero scale is used as is, while zero falls back to the
 * subclass's calculateScale. initView runs only after the scale is known, so realSize is valid
 * while building children.
 */
package com.lorlabex.common.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.impl.KGLoadingImpl;
import com.lorlabex.tools.ICalRealScale;

public abstract class KGLoading extends RelativeLayout implements ICalRealScale {

    private float     SCALE;

    public static KGLoading create(float scale) { return new KGLoadingImpl(scale); }

    public KGLoading(Context context) {
        super(context);

        SCALE = calculateScale();
        initView();
    }

    public KGLoading(Context context, float scale) {
        super(context);

        // Zero means "not given", e.g. create(0) scales from calculateScale, while create(1.2f)
        // uses 1.2 directly.
        if (scale == 0) {
            SCALE = calculateScale();
        } else {
            SCALE = scale;
        }

        initView();
    }

    protected abstract void initView();

    @Override
    public float currentScale() { return SCALE; }

    @Override
    public int realSize(float defaultSize) { return (int) (SCALE * defaultSize); }

    @Override
    public float realSizeF(float defaultSize) { return SCALE * defaultSize; }

}
