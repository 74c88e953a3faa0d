/*
 * A RelativeLayout that paints a shadowed rectangle behind its children on every dispatchDraw,
 * then draws the children over it. The five shadow values are fixed at construction.
 */
package com.obterex.sdk.account.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.RelativeLayout;

public class ShadowViewCard extends RelativeLayout {

    private final int shadowColor;
    private final float padding;
    private final float shadowRadius;
    private final float shadowOffsetX;
    private final float shadowOffsetY;

    public ShadowViewCard(Context context, float shadowRadius, float shadowOffsetX, float shadowOffsetY, int shadowColor) {
        this(context, shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor, 0);
    }

    public ShadowViewCard(Context context, float shadowRadius, float shadowOffsetX, float shadowOffsetY,
                          int shadowColor, int padding) {
        super(context);
        this.shadowRadius = shadowRadius;
        this.shadowOffsetX = shadowOffsetX;
        this.shadowOffsetY = shadowOffsetY;
        this.shadowColor = shadowColor;
        this.padding = padding;
        initView();
    }

    private void initView() {
        // The left padding is the X offset and the right padding is the Y offset, and there is no
        // vertical padding.
        setPadding((int)shadowOffsetX,0,(int)shadowOffsetY,0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        Paint mPaint = new Paint();
        // The fill has zero alpha, so the fill colour adds nothing of its own. The look comes from
        // the shadow layer set below.
        mPaint.setColor(Color.parseColor("#00FFFFFF"));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        float left = shadowOffsetX;
        float top = 0;
        float right = getWidth();
        float bottom = getHeight();


        mPaint.setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, shadowColor);
        float r = 0;
        // The bottom is pulled up by the Y offset so the shifted shadow ends at the view's edge.
        // For example, with a height of 200 and shadowOffsetY of 8, the rect ends at 192 and its
        // shadow reaches 200.
        RectF rectF = new RectF(left, top, right, bottom - shadowOffsetY);
        canvas.drawRoundRect(rectF, r, r, mPaint);

        canvas.save();
        // Children are drawn last, on top of the shadow.
        super.dispatchDraw(canvas);
    }


}
