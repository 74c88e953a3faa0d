/*
 * Shrinks a TextView's font so its text fits a given box, then sets the text. The single-line
 * methods lower the size in fixed steps until the measured width fits and then until the
 * glyph-bound height fits. The multi-line methods wrap the text with StaticLayout, shrink it until
 * the wrapped height fits, and return the line count. Sizes are changed on the view's own
 * TextPaint rather than through setTextSize.
 */
package com.milavia.sdk.base.utils;

import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * 用于快速动态修改文字大小，使其刚好占满指定区域而不导致view变大的快捷方法
 */
public class FunTvUtil {

    /**
     * @param tv       文本View
     * @param text     需要显示的内容
     * @param width    按此控件宽度作为最大宽度计算
     * @param height   按此控件高度作为最大高度计算
     */
    public static void autoFitText(TextView tv, String text, float width, float height) {
        // Padding is removed first so the box describes the content area. If nothing positive is
        // left, or the text is empty, the size is left alone and only the text is set.
        width -= tv.getPaddingLeft() + tv.getPaddingRight();
        height -= tv.getPaddingTop() + tv.getPaddingBottom();
        if (width > 0 && height > 0 && !TextUtils.isEmpty(text)) {
            final TextPaint paint = tv.getPaint();
            float maxTextSize = tv.getTextSize();
            float textSize = maxTextSize;
            // The step is the scaled density capped at 1.5: a scaledDensity of 1.0 steps by 1px,
            // and 3.0 steps by 1.5px.
            final float step = Math.min(tv.getResources().getDisplayMetrics().scaledDensity, 1.5f);
            // Width is fitted first, and height is then checked at the size the width loop
            // produced, so the final size satisfies both.
            while (paint.measureText(text) > width) {
                textSize -= step;
                paint.setTextSize(textSize);
            }
            final Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            // getTextBounds gives the tight glyph bounds of this particular text, not the full
            // line height with ascent and descent.
            while (bounds.height() > height) {
                textSize -= step;
                paint.setTextSize(textSize);
                paint.getTextBounds(text, 0, text.length(), bounds);
            }
        }
        tv.setText(text);
    }

    /**
     * @param tv       Html文本View
     * @param spanned  需要显示的内容
     * @param width    按此控件宽度作为最大宽度计算
     * @param height   按此控件高度作为最大高度计算
     */
    public static void autoFitHtml(TextView tv, Spanned spanned, float width, float height) {
        width -= tv.getPaddingLeft() + tv.getPaddingRight();
        height -= tv.getPaddingTop() + tv.getPaddingBottom();
        if (width > 0 && height > 0 && !TextUtils.isEmpty(spanned)) {
            // The text is measured as plain characters, so spans that change size or style are not
            // taken into account in the fit.
            final String text = spanned.toString();
            final TextPaint paint = tv.getPaint();
            float maxTextSize = tv.getTextSize();
            float textSize = maxTextSize;
            final float step = Math.min(tv.getResources().getDisplayMetrics().scaledDensity, 1.5f);
            while (paint.measureText(text) > width) {
                textSize -= step;
                paint.setTextSize(textSize);
            }
            final Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            while (bounds.height() > height) {
                textSize -= step;
                paint.setTextSize(textSize);
                paint.getTextBounds(text, 0, text.length(), bounds);
            }
        }
        tv.setText(spanned);
    }

    /**
     * 根据字符串内容和一定的宽高显示TextView的全部文字内容
     *
     * @param contentTxt 内容
     * @param width      宽度
     * @param height     高度
     */
    public static int autoFitMoreLineHtml(TextView cTextView, Spannable contentTxt, float width, float height) {
        // Wraps the text at the content width using the view's line spacing and font padding, and
        // shrinks it until the wrapped height fits or the next step would reach zero. Returns the
        // line count at the final size, or 1 when fitting is skipped.
        final String txt = contentTxt.toString();
        width -= cTextView.getPaddingLeft() + cTextView.getPaddingRight();
        height -= cTextView.getPaddingTop() + cTextView.getPaddingBottom();
        int cSdimCount = 1;
        if (width > 0 && height > 0 && !TextUtils.isEmpty(txt)) {
            float maxTextSize = cTextView.getTextSize();
            float cSdimTextSize = maxTextSize;
            final float sdimStep = Math.min(cTextView.getContext().getResources().getDisplayMetrics().scaledDensity, 1.5f);

            final TextPaint cSdimTextPaint = cTextView.getPaint();
            // The wrap width is truncated to whole pixels (for example, 100.7 becomes 100), and
            // the view's line spacing and font-padding settings feed into the measured height.
            StaticLayout layout = new StaticLayout(txt, cSdimTextPaint, (int) width, Layout.Alignment.ALIGN_NORMAL,
                    cTextView.getLineSpacingMultiplier(), cTextView.getLineSpacingExtra(), cTextView.getIncludeFontPadding());
            // Example of the floor: at size 2.0 with step 1.5 the size shrinks to 0.5, and the
            // loop then stops because the next step would give -1.0, even if the text is still too
            // tall.
            while (layout.getHeight() > height && cSdimTextSize - sdimStep > 0) {
                cSdimTextSize -= sdimStep;
                cSdimTextPaint.setTextSize(cSdimTextSize);
                layout = new StaticLayout(txt, cSdimTextPaint, (int) width, Layout.Alignment.ALIGN_NORMAL,
                        cTextView.getLineSpacingMultiplier(), cTextView.getLineSpacingExtra(), cTextView.getIncludeFontPadding());
            }
            cSdimCount = layout.getLineCount();
        }
        cTextView.setText(contentTxt);
        return cSdimCount;
    }

    /**
     * 根据字符串内容和一定的宽高显示TextView的全部文字内容
     *
     * @param cTextView  文本View
     * @param contentTxt 内容
     * @param width      宽度
     * @param height     高度
     */
    public static int autoFitMoreLine(TextView cTextView, String contentTxt, float width, float height) {

        // Same fitting as autoFitMoreLineHtml but on a plain String, which returns 1 when fitting
        // is skipped because the padded box is not positive or the text is empty.
        width -= cTextView.getPaddingLeft() + cTextView.getPaddingRight();
        height -= cTextView.getPaddingTop() + cTextView.getPaddingBottom();
        int cSdimCount = 1;
        if (width > 0 && height > 0 && !TextUtils.isEmpty(contentTxt)) {
            float maxTextSize = cTextView.getTextSize();
            float cSdimTextSize = maxTextSize;
            final float sdimStep = Math.min(cTextView.getContext().getResources().getDisplayMetrics().scaledDensity, 1.5f);

            final TextPaint cSdimTextPaint = cTextView.getPaint();
            StaticLayout layout = new StaticLayout(contentTxt, cSdimTextPaint, (int) width, Layout.Alignment.ALIGN_NORMAL,
                    cTextView.getLineSpacingMultiplier(), cTextView.getLineSpacingExtra(), cTextView.getIncludeFontPadding());
            // The loop stops when the wrapped height fits or when one more step would make the
            // size zero or negative.
            while (layout.getHeight() > height && cSdimTextSize - sdimStep > 0) {
                cSdimTextSize -= sdimStep;
                cSdimTextPaint.setTextSize(cSdimTextSize);
                layout = new StaticLayout(contentTxt, cSdimTextPaint, (int) width, Layout.Alignment.ALIGN_NORMAL,
                        cTextView.getLineSpacingMultiplier(), cTextView.getLineSpacingExtra(), cTextView.getIncludeFontPadding());
            }
            // This is the line count of the last layout built, taken at the final size and the
            // truncated content width.
            cSdimCount = layout.getLineCount();
        }
        cTextView.setText(contentTxt);
        return cSdimCount;
    }
}
