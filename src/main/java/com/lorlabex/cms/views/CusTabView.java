/*
 * Draws a single tab as layers inside a FrameLayout: an edge piece, a rectangle piece, a centred
 * label and a red-dot marker, each placed by margins. The position argument picks left-shaped or
 * right-shaped artwork and a mirrored layout. The label text depends on the position and the game
 * name, while the TabInfo only decides the red dot. Selection swaps between the on and off
 * drawables and the two text colours stored at construction. Sizes scale against an 1136x640
 * reference through ICalRealScale, and the scale factor is computed once in the constructor.
 */
package com.lorlabex.cms.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.R;
import com.lorlabex.cms.TabInfo;
import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;

public class CusTabView extends FrameLayout implements ICalRealScale {

    /**
     * Callers must pass one of these two values, since only they build the child views that
     * setHasRedDot and updateSelected use.
     */
    public static final int POSITION_LEFT = -1;
    public static final int POSITION_RIGHT = 1;

    private View viewEdge;
    private View viewRect;
    private TextView textView;
    private View viewRedDot;

    private boolean mIsSelected;

    private Drawable drawableEdgeOn, drawableEdgeOff;
    private Drawable drawableRectOn, drawableRectOff;
    private int selectColor, noSelectColor;

    /**
     * Set once in the constructor; realSize and realSizeF multiply by it.
     */
    private float SCALE;


    CusTabView(Context context, TabInfo info, int tabWidth, int tabHeight, boolean selected, int position) {
        super(context);
        mIsSelected = selected;
        selectColor = UIUtil.getColor(context, "kg_cms__tab_text_selected");
        noSelectColor = UIUtil.getColor(context, "kg_cms__tab_text_no_selected");

        // Must come before the first realSizeF call below, because SCALE is still 0 until this
        // line runs, and a 0 scale would give a 0 text size.
        SCALE = calculateScale();

        if (position == POSITION_LEFT) {
            drawableEdgeOn = UIUtil.getDrawable(context, "kg_cms__tab_on_2_left");
            drawableEdgeOff = UIUtil.getDrawable(context, "kg_cms__tab_off_2_left");
            Drawable drawableEdge = selected ? drawableEdgeOn : drawableEdgeOff;
            viewEdge = new View(context);
            // The edge keeps its drawable's aspect ratio at full tab height; this width then
            // shapes the rectangle and the text margin.
            int widthEdge = UIUtil.getRatioWidth(drawableEdge, tabHeight);
            FrameLayout.LayoutParams params_edge = new FrameLayout.LayoutParams(widthEdge, tabHeight);
            params_edge.leftMargin = 0;
            addView(viewEdge, params_edge);
            viewEdge.setBackground(drawableEdge);

            drawableRectOn = UIUtil.getDrawable(context, "kg_cms__tab_on_1_left");
            drawableRectOff = UIUtil.getDrawable(context, "kg_cms__tab_off_1_left");
            Drawable drawableRect = selected ? drawableRectOn : drawableRectOff;
            viewRect = new View(context);
            // The rectangle fills the rest of the tab after the edge, e.g. tabWidth 270 and
            // widthEdge 60 give a 210 px rectangle starting at x 60.
            FrameLayout.LayoutParams params_rect = new FrameLayout.LayoutParams(tabWidth - widthEdge, tabHeight);
            params_rect.leftMargin = widthEdge;
            addView(viewRect, params_rect);
            viewRect.setBackground(drawableRect);

            textView = new TextView(context);
            textView.setSingleLine();
            // 28 is a size in the reference design, scaled to this screen by SCALE.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(selected ? selectColor : noSelectColor);
            textView.setBackground(null);
            textView.setIncludeFontPadding(false);


            // The text starts two thirds of the way across the edge, so it overlaps the edge
            // piece, e.g. widthEdge 60 gives margin 40 and a text width of 230.
            int marginLeft = widthEdge * 2 / 3;
            FrameLayout.LayoutParams params_text = new FrameLayout.LayoutParams(tabWidth - marginLeft, tabHeight);
            params_text.leftMargin = marginLeft;
            addView(textView, params_text);
            String str;
            if ("as".equals(KGCMS.GAME_NAME))
                str = UIUtil.getString(context, R.string.kg_as_cms__recommend);
            else
                str = UIUtil.getString(context, R.string.kg_cms__news);
            // Fits the label into the same box the text view was given.
            TvUtil.autoFitText(textView, str, tabWidth - marginLeft, tabHeight);

            viewRedDot = new View(context);
            // The dot's side is two fifths of the tab height, e.g. 124 * 2 / 5 = 49.
            int redDotWidth = tabHeight * 2 / 5;
            FrameLayout.LayoutParams params_dot = new FrameLayout.LayoutParams(redDotWidth, redDotWidth);
            // With lang "ar" the dot is anchored to the right; otherwise it sits 2 px inside the
            // tab's right end, e.g. 270 - 49 - 2 = 219.
            if ("ar".equals(KGTools.getProperties("lang"))) {
                params_dot.gravity = Gravity.RIGHT;
                params_dot.rightMargin = tabWidth - widthEdge + redDotWidth / 2;
            } else {
                params_dot.leftMargin = tabWidth - redDotWidth - 2;
            }
            addView(viewRedDot, params_dot);
            viewRedDot.setBackgroundResource(UIUtil.getDrawableId(context, "kg_cms__red_point"));

        } else if (position == POSITION_RIGHT) {
            drawableEdgeOn = UIUtil.getDrawable(context, "kg_cms__tab_on_2_right");
            drawableEdgeOff = UIUtil.getDrawable(context, "kg_cms__tab_off_2_right");
            Drawable drawableEdge = selected ? drawableEdgeOn : drawableEdgeOff;
            viewEdge = new View(context);
            int widthEdge = UIUtil.getRatioWidth(drawableEdge, tabHeight);
            FrameLayout.LayoutParams params_edge = new FrameLayout.LayoutParams(widthEdge, tabHeight);
            // The mirror of the left tab: the edge sits at the far right and the rectangle starts
            // at x 0.
            params_edge.leftMargin = tabWidth - widthEdge;
            addView(viewEdge, params_edge);
            viewEdge.setBackground(drawableEdge);

            drawableRectOn = UIUtil.getDrawable(context, "kg_cms__tab_on_1_right");
            drawableRectOff = UIUtil.getDrawable(context, "kg_cms__tab_off_1_right");
            Drawable drawableRect = selected ? drawableRectOn : drawableRectOff;
            viewRect = new View(context);
            FrameLayout.LayoutParams params_rect = new FrameLayout.LayoutParams(tabWidth - widthEdge, tabHeight);
            addView(viewRect, params_rect);
            viewRect.setBackground(drawableRect);

            textView = new TextView(context);
            textView.setSingleLine();
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(selected ? selectColor : noSelectColor);
            textView.setBackground(null);
            textView.setIncludeFontPadding(false);
            // Here the margin only shortens the text box, which starts at x 0 and ends one third
            // of the edge width into the edge piece.
            int marginLeft = widthEdge * 2 / 3;
            FrameLayout.LayoutParams params_text = new FrameLayout.LayoutParams(tabWidth - marginLeft, tabHeight);
            addView(textView, params_text);
            String str;
            if ("as".equals(KGCMS.GAME_NAME))
                str = UIUtil.getString(context, R.string.kg_as_cms__news);
            else
                str = UIUtil.getString(context, R.string.kg_cms__recommend);
            TvUtil.autoFitText(textView, str, tabWidth - marginLeft, tabHeight);

            viewRedDot = new View(context);
            int redDotWidth = tabHeight * 2 / 5;
            FrameLayout.LayoutParams params_dot = new FrameLayout.LayoutParams(redDotWidth, redDotWidth);
            // The dot's offset depends on the game name; for any game name not listed, it gets no
            // margin and stays at the frame's default top-left corner.
            if ("koa".equals(KGCMS.GAME_NAME))
                params_dot.leftMargin = tabWidth - widthEdge + redDotWidth / 2;
            else if ("gog".equals(KGCMS.GAME_NAME))
                params_dot.leftMargin = tabWidth - widthEdge + redDotWidth / 4;
            else if ("ss".equals(KGCMS.GAME_NAME))
                params_dot.leftMargin = tabWidth - widthEdge / 2;
            else if ("as".equals(KGCMS.GAME_NAME)) {
                if ("ar".equals(KGTools.getProperties("lang"))) {
                    params_dot.gravity = Gravity.RIGHT;
                    params_dot.rightMargin = tabWidth - redDotWidth - 2;
                } else {
                    params_dot.leftMargin = tabWidth - widthEdge + redDotWidth / 2;
                }
            }
            addView(viewRedDot, params_dot);
            viewRedDot.setBackgroundResource(UIUtil.getDrawableId(context, "kg_cms__red_point"));
        }
        // The left tab also shows a dot when the config's hasShareRedDot flag is set.
        boolean hasRedDot = info.isHasRedDot();
        if (position == POSITION_LEFT)
            hasRedDot |= KGCMS.getInstance().getConfig().hasShareRedDot;
        setHasRedDot(hasRedDot);
    }

    /**
     * Returns early when nothing changes, because the layout calls this on every tab for each
     * click.
     */
    void updateSelected(boolean selected) {
        if (mIsSelected == selected) {
            return;
        }
        mIsSelected = selected;
        Drawable drawableEdge = selected ? drawableEdgeOn : drawableEdgeOff;
        Drawable drawableRect = selected ? drawableRectOn : drawableRectOff;
        viewEdge.setBackground(drawableEdge);
        viewRect.setBackground(drawableRect);
        textView.setTextColor(selected ? selectColor : noSelectColor);
    }

    /**
     * INVISIBLE rather than GONE keeps the dot's space in the layout; the visibility checks skip
     * calls that would change nothing.
     */
    void setHasRedDot(boolean hasRedDot) {
        if (hasRedDot) {
            if (viewRedDot.getVisibility() != View.VISIBLE) {
                viewRedDot.setVisibility(View.VISIBLE);
            }
        } else {
            if (viewRedDot.getVisibility() == View.VISIBLE) {
                viewRedDot.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public float calculateScale() {
        // The 1136x640 reference dimensions are passed to UIUtil, which computes the factor.
        return UIUtil.calculateScale(new int[]{1136, 640});
    }

    @Override
    public float currentScale() {
        return SCALE;
    }

    @Override
    public int realSize(float size) {
        // Truncates toward zero, e.g. SCALE 1.5 and size 28.5 give 42.
        return (int) (size * SCALE);
    }

    @Override
    public float realSizeF(float size) {
        return size * SCALE;
    }
}
