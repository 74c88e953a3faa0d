/*
 * Shrinks a TextView's font until given text fits a width and height budget, then sets that text
 * on the view. The single-line methods reduce the view's own TextPaint size in place: first until
 * measureText fits the width, then until the glyph bounds fit the height. The multi-line methods
 * rebuild a StaticLayout at each smaller size until its wrapped height fits, and return the final
 * line count. The budget is the given size minus the view's padding and, except in the NoPadding
 * variants, the TEXT_SPACE margin. When the budget is not positive or the text is empty, the font
 * is left alone.
 */
package com.lorlabex.tools;

import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class TvUtil {

    /**
     * Extra pixels taken off each axis on top of padding, so fitted text keeps a small gap from
     * the edges.
     */
    public static final int TEXT_SPACE = 10;

    /**
     * Single-line fit. Width is handled before height because shrinking for width can already make
     * the text short enough.
     */
    public static void autoFitText(TextView v, String content, float maxWidth, float maxHeight) {
        // Example: maxWidth 200 with 8px padding on each side gives 200 - 8 - 8 - 10 = 174 usable
        // pixels.
        float availableWidth = maxWidth - v.getPaddingLeft() - v.getPaddingRight() - TEXT_SPACE;
        float availableHeight = maxHeight - v.getPaddingTop() - v.getPaddingBottom() - TEXT_SPACE;

        // A budget of zero or less, or null or empty text, skips fitting, but the text is still
        // set below.
        if (availableWidth > 0 && availableHeight > 0 && !TextUtils.isEmpty(content)) {
            // This is the view's own paint, so setTextSize on it changes the view's drawn size
            // directly without going through TextView.setTextSize.
            TextPaint paint = v.getPaint();
            float oldSize = v.getTextSize();
            float size = oldSize;

            float scaledDensity = v.getResources().getDisplayMetrics().scaledDensity;
            // Each pass removes one scaledDensity worth of pixels, i.e. 1sp. At scaledDensity 2.0,
            // a 30px font goes 28, 26, and so on until the measured advance fits.
            while (paint.measureText(content) > availableWidth) {
                size -= scaledDensity;
                paint.setTextSize(size);
            }

            // getTextBounds gives the tight ink box of the glyphs, not the line height, so this
            // checks how tall the drawn characters are.
            Rect rect = new Rect();
            paint.getTextBounds(content, 0, content.length(), rect);

            // Bounds are measured again after every shrink, because the height test depends on the
            // new size.
            while (rect.height() > availableHeight) {
                size -= scaledDensity;
                paint.setTextSize(size);
                paint.getTextBounds(content, 0, content.length(), rect);
            }

            KGLog.v_F("[sdk-log]", "[TvUtil|autoFitText]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                    content, oldSize, size, maxWidth, maxHeight);
        }
        // Text is set whether or not fitting ran, so callers can always use this in place of
        // setText.
        v.setText(content);
    }

    /**
     * Same algorithm as autoFitText, but only padding is subtracted, with no TEXT_SPACE margin.
     */
    public static void autoFitTextWithNoPadding(TextView v, String content, float maxWidth, float maxHeight) {
        float availableWidth = maxWidth - v.getPaddingLeft() - v.getPaddingRight();
        float availableHeight = maxHeight - v.getPaddingTop() - v.getPaddingBottom();

        if (availableWidth > 0 && availableHeight > 0 && !TextUtils.isEmpty(content)) {
            TextPaint paint = v.getPaint();
            float oldSize = v.getTextSize();
            float size = oldSize;

            float scaledDensity = v.getResources().getDisplayMetrics().scaledDensity;
            while (paint.measureText(content) > availableWidth) {
                size -= scaledDensity;
                paint.setTextSize(size);
            }

            Rect rect = new Rect();
            paint.getTextBounds(content, 0, content.length(), rect);

            while (rect.height() > availableHeight) {
                size -= scaledDensity;
                paint.setTextSize(size);
                paint.getTextBounds(content, 0, content.length(), rect);
            }

            KGLog.v_F("[sdk-log]", "[TvUtil|autoFitText]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                    content, oldSize, size, maxWidth, maxHeight);
        }
        v.setText(content);
    }

    /**
     * Measures the plain characters of the styled text, so spans such as bold or size changes do
     * not affect the fit. The styled text is what gets displayed.
     */
    public static void autoFitHtml(TextView v, CharSequence rHtml, float maxWidth, float maxHeight) {
        float availableWidth = maxWidth - v.getPaddingLeft() - v.getPaddingRight() - TEXT_SPACE;
        float availableHeight = maxHeight - v.getPaddingTop() - v.getPaddingBottom() - TEXT_SPACE;

        if (availableWidth > 0 && availableHeight > 0 && !TextUtils.isEmpty(rHtml)) {
            // toString drops the spans and keeps only the characters for measurement.
            String content = rHtml.toString();

            TextPaint paint = v.getPaint();
            float scaledDensity = v.getResources().getDisplayMetrics().scaledDensity;

            float oldSize = v.getTextSize();
            float size = oldSize;
            while (paint.measureText(content) > availableWidth) {
                size -= scaledDensity;
                paint.setTextSize(size);
            }

            Rect rect = new Rect();
            paint.getTextBounds(content, 0, content.length(), rect);

            while (rect.height() > availableHeight) {
                size -= scaledDensity;
                paint.setTextSize(size);
                paint.getTextBounds(content, 0, content.length(), rect);
            }

            KGLog.v_F("[sdk-log]", "[TvUtil|autoFitHtml]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                    content, oldSize, size, maxWidth, maxHeight);
        }
        v.setText(rHtml);
    }

    /**
     * Overload for Spanned. Java picks it at compile time over the CharSequence version when the
     * argument's static type is Spanned. The fitting steps are the same.
     */
    public static void autoFitHtml(TextView v, Spanned spHtml, float maxWidth, float maxHeight) {
        float availableWidth = maxWidth - v.getPaddingLeft() - v.getPaddingRight() - TEXT_SPACE;
        float availableHeight = maxHeight - v.getPaddingTop() - v.getPaddingBottom() - TEXT_SPACE;

        if (availableWidth > 0 && availableHeight > 0 && !TextUtils.isEmpty(spHtml)) {
            String content = spHtml.toString();

            TextPaint paint = v.getPaint();
            float scaledDensity = v.getResources().getDisplayMetrics().scaledDensity;

            float oldSize = v.getTextSize();
            float size = oldSize;
            while (paint.measureText(content) > availableWidth) {
                size -= scaledDensity;
                paint.setTextSize(size);
            }

            Rect rect = new Rect();
            paint.getTextBounds(content, 0, content.length(), rect);

            while (rect.height() > availableHeight) {
                size -= scaledDensity;
                paint.setTextSize(size);
                paint.getTextBounds(content, 0, content.length(), rect);
            }

            KGLog.v_F("[sdk-log]", "[TvUtil|autoFitHtml]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                    content, oldSize, size, maxWidth, maxHeight);
        }
        v.setText(spHtml);
    }

    /**
     * Multi-line fit driven by the view's own layout. Sizes can only be known once the view is
     * laid out, so the check runs in a pre-draw callback.
     */
    @Deprecated
    public static void moreLineAutoFitText(final TextView v, final CharSequence text, final float maxWidth, final float maxHeight) {
        float availableWidth = maxWidth - v.getPaddingLeft() - v.getPaddingRight() - TEXT_SPACE;
        final float availableHeight = maxHeight - v.getPaddingTop() - v.getPaddingBottom() - TEXT_SPACE;
        if (availableWidth > 0 && availableHeight > 0 && !TextUtils.isEmpty(text)) {
            final float scaledDensity = v.getContext().getResources().getDisplayMetrics().scaledDensity;
            final float oldSize = v.getTextSize();
            // The listener is added before setText. It fires on the next pre-draw, after the new
            // text has been laid out.
            v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    final int lineCount = v.getLineCount();
                    final int textHeight = lineCount * v.getLineHeight();
                    // Wrapped height is estimated as line count times line height, and compared
                    // with the padded budget.
                    if (textHeight > availableHeight) {
                        // Returning false cancels this frame. The smaller size triggers a new
                        // layout and another onPreDraw, so the loop runs one step per frame until
                        // the text fits.
                        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.getTextSize() - scaledDensity);
                        return false;
                    } else {
                        // The listener removes itself once the text fits, so later draws are not
                        // held back or resized.
                        v.getViewTreeObserver().removeOnPreDrawListener(this);
                        KGLog.v_F("[sdk-log]", "[TvUtil|moreLineAutoFitText]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                                text, oldSize, v.getTextSize(), maxWidth, maxHeight);
                    }
                    return true;
                }
            });
        }
        v.setText(text);
    }

    /**
     * Multi-line fit for styled text. Returns how many lines the plain text wraps to at the final
     * size, or 1 if fitting was skipped.
     */
    public static int autoFitMoreLineHtml(TextView v, Spannable spHtml, float maxWidth, float maxHeight) {
        int lineCount = 1;

        // toString runs before the emptiness check, so spHtml must not be null.
        String content = spHtml.toString();
        float availableWidth = maxWidth - v.getPaddingLeft() - v.getPaddingRight() - TEXT_SPACE;
        float availableHeight = maxHeight - v.getPaddingTop() - v.getPaddingBottom() - TEXT_SPACE;

        if (availableWidth > 0 && availableHeight > 0 && !TextUtils.isEmpty(content)) {
            TextPaint paint = v.getPaint();

            float scaledDensity = v.getContext().getResources().getDisplayMetrics().scaledDensity;
            final float oldSize = v.getTextSize();
            // The step is capped at 1.5px for finer changes. At scaledDensity 3.0 the step is 1.5;
            // at 1.0 it stays 1.0.
            final float step = Math.min(scaledDensity, 1.5F);

            float size = oldSize;

            // The layout copies the view's line spacing and font padding, so its height matches
            // how the TextView would wrap the text at the truncated integer width.
            StaticLayout staticLayout = new StaticLayout(content, paint, (int) availableWidth,
                    Layout.Alignment.ALIGN_NORMAL, v.getLineSpacingMultiplier(), v.getLineSpacingExtra(), v.getIncludeFontPadding());
            // The second condition stops before the size would reach zero or below. If text still
            // does not fit at the smallest allowed size, it is left overflowing.
            while (staticLayout.getHeight() > availableHeight && size - step > 0) {
                size -= step;
                paint.setTextSize(size);
                staticLayout = new StaticLayout(content, paint, (int) availableWidth,
                        Layout.Alignment.ALIGN_NORMAL, v.getLineSpacingMultiplier(), v.getLineSpacingExtra(), v.getIncludeFontPadding());
            }
            // Line count comes from the last layout built, which is the one at the final size.
            lineCount = staticLayout.getLineCount();
            KGLog.v_F("[sdk-log]", "[TvUtil|autoFitMoreLineHtml]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                    content, oldSize, size, maxWidth, maxHeight);
        }
        // The styled Spannable is set, even though only its plain characters were measured.
        v.setText(spHtml);
        return lineCount;
    }

    /**
     * Multi-line fit for a plain String, with the same StaticLayout shrink loop and return value
     * as autoFitMoreLineHtml.
     */
    public static int autoFitMoreLine(TextView v, String content, float maxWidth, float maxHeight) {
        int lineCount = 1;

        float availableWidth = maxWidth - v.getPaddingLeft() - v.getPaddingRight() - TEXT_SPACE;
        float availableHeight = maxHeight - v.getPaddingTop() - v.getPaddingBottom() - TEXT_SPACE;

        if (availableWidth > 0 && availableHeight > 0 && !TextUtils.isEmpty(content)) {
            TextPaint paint = v.getPaint();

            float scaledDensity = v.getContext().getResources().getDisplayMetrics().scaledDensity;
            final float oldSize = v.getTextSize();
            final float step = Math.min(scaledDensity, 1.5F);

            float size = oldSize;

            StaticLayout staticLayout = new StaticLayout(content, paint, (int) availableWidth,
                    Layout.Alignment.ALIGN_NORMAL, v.getLineSpacingMultiplier(), v.getLineSpacingExtra(), v.getIncludeFontPadding());
            while (staticLayout.getHeight() > availableHeight && size - step > 0) {
                size -= step;
                paint.setTextSize(size);
                staticLayout = new StaticLayout(content, paint, (int) availableWidth,
                        Layout.Alignment.ALIGN_NORMAL, v.getLineSpacingMultiplier(), v.getLineSpacingExtra(), v.getIncludeFontPadding());
            }
            lineCount = staticLayout.getLineCount();
            KGLog.v_F("[sdk-log]", "[TvUtil|autoFitMoreLine]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                    content, oldSize, size, maxWidth, maxHeight);
        }
        v.setText(content);
        return lineCount;
    }

    /**
     * Multi-line fit that subtracts only padding, not TEXT_SPACE. Its log line uses the
     * autoFitMoreLine tag.
     */
    public static int autoFitMoreLineWithNoPadding(TextView v, String content, float maxWidth, float maxHeight) {
        int lineCount = 1;

        float availableWidth = maxWidth - v.getPaddingLeft() - v.getPaddingRight();
        float availableHeight = maxHeight - v.getPaddingTop() - v.getPaddingBottom();

        if (availableWidth > 0 && availableHeight > 0 && !TextUtils.isEmpty(content)) {
            TextPaint paint = v.getPaint();

            float scaledDensity = v.getContext().getResources().getDisplayMetrics().scaledDensity;
            final float oldSize = v.getTextSize();
            final float step = Math.min(scaledDensity, 1.5F);

            float size = oldSize;

            StaticLayout staticLayout = new StaticLayout(content, paint, (int) availableWidth,
                    Layout.Alignment.ALIGN_NORMAL, v.getLineSpacingMultiplier(), v.getLineSpacingExtra(), v.getIncludeFontPadding());
            while (staticLayout.getHeight() > availableHeight && size - step > 0) {
                size -= step;
                paint.setTextSize(size);
                staticLayout = new StaticLayout(content, paint, (int) availableWidth,
                        Layout.Alignment.ALIGN_NORMAL, v.getLineSpacingMultiplier(), v.getLineSpacingExtra(), v.getIncludeFontPadding());
            }
            lineCount = staticLayout.getLineCount();
            KGLog.v_F("[sdk-log]", "[TvUtil|autoFitMoreLine]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                    content, oldSize, size, maxWidth, maxHeight);
        }
        v.setText(content);
        return lineCount;
    }

    /**
     * Runs the single-line width and height shrink on the view's paint but never calls setText, so
     * the caller must set the text.
     */
    public static void autoFitTextSize(TextView v, String content, float maxWidth, float maxHeight) {
        maxWidth = maxWidth - v.getPaddingLeft() - v.getPaddingRight() - TEXT_SPACE;
        maxHeight = maxHeight - v.getPaddingTop() - v.getPaddingBottom() - TEXT_SPACE;

        if (maxWidth > 0 && maxHeight > 0 && !TextUtils.isEmpty(content)) {
            TextPaint paint = v.getPaint();

            float scaledDensity = v.getResources().getDisplayMetrics().scaledDensity;
            // Starts from the paint's current size, so calling this again keeps shrinking from
            // where the last fit left off.
            float titleTextSize = paint.getTextSize();
            while (paint.measureText(content) > maxWidth) {
                titleTextSize -= scaledDensity;
                paint.setTextSize(titleTextSize);
            }
            Rect rect = new Rect();
            paint.getTextBounds(content, 0, content.length(), rect);
            while (rect.height() > maxHeight) {
                titleTextSize -= scaledDensity;
                paint.setTextSize(titleTextSize);
                paint.getTextBounds(content, 0, content.length(), rect);
            }
        }
    }

    /**
     * Fits width only. Height is not constrained, and the text is set at the end.
     */
    public static void autoWidthFitTextSize(TextView v, String content, float maxWidth) {
        maxWidth = maxWidth - v.getPaddingLeft() - v.getPaddingRight() - TEXT_SPACE;

        if (maxWidth > 0 && !TextUtils.isEmpty(content)) {
            TextPaint paint = v.getPaint();

            float scaledDensity = v.getResources().getDisplayMetrics().scaledDensity;
            float titleTextSize = paint.getTextSize();
            while (paint.measureText(content) > maxWidth) {
                titleTextSize -= scaledDensity;
                paint.setTextSize(titleTextSize);
            }
            Rect rect = new Rect();
            paint.getTextBounds(content, 0, content.length(), rect);

        }
        v.setText(content);
    }
}
