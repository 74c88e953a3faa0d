/*
 * A RelativeLayout that paints a blurred outline of a rounded rectangle behind its children on
 * every dispatchDraw. The rectangle is inset by padding, and the children are drawn over it.
 */
package com.obterex.sdk.account.view.widget;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.RelativeLayout;

public class ShadowViewCard2 extends RelativeLayout {

    private final int shadowColor;

    private final float shadowRadius;
    private final float shadowOffsetX;
    private final float shadowOffsetY;

    private final float padding;

    public ShadowViewCard2(Context context,
                           float shadowRadius,
                           float shadowOffsetX,
                           float shadowOffsetY,
                           int shadowColor,
                           int padding) {
        super(context);
        this.shadowRadius = shadowRadius;
        this.shadowOffsetX = shadowOffsetX;
        this.shadowOffsetY = shadowOffsetY;
        this.shadowColor = shadowColor;
        this.padding = padding;
        initView();
    }

    private void initView() {
        // The X offset becomes the left padding and the Y offset becomes the right padding.
        setPadding((int) shadowOffsetX, 0, (int) shadowOffsetY, 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        Paint mPaint = new Paint();
        mPaint.setColor(shadowColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        // The rectangle is inset by padding on all four sides. For example, a width of 300 with
        // padding 10 gives left 10 and right 290.
        float left = padding;
        float top = padding;
        float right = getWidth() - padding;
        float bottom = getHeight() - padding;


        // OUTER blur paints only outside the shape, so the rectangle reads as a glow in
        // shadowColor around its edge.
        mPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.OUTER));
        RectF rectF = new RectF(left, top, right, bottom);
        // The offsets are used here as the corner radii, X then Y.
        canvas.drawRoundRect(rectF, shadowOffsetX, shadowOffsetY, mPaint);

        canvas.save();

        super.dispatchDraw(canvas);
    }
}
