/*
 * Re-wraps its text on every measure pass: onMeasure takes the width inside the padding, splits
 * the kept raw text to fit that width, and swaps the result in before the normal measure runs. The
 * splitting flag stops that internal setText from replacing the raw text.
 */
package com.lorlabex.privacy.view;

import android.content.Context;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * A TextView that breaks its text into lines itself, character by character, so each line fills
 * the width available inside the padding (a plain TextView breaks at words and leaves ragged gaps
 * in long words or text without spaces). The text given to setText is kept and split again when
 * the width changes.
 */
public class AutoSplitTextView extends TextView {

    private CharSequence rawText = "";
    private boolean splitting;

    public AutoSplitTextView(Context context) {
        super(context);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!splitting) {
            rawText = text == null ? "" : text;
        }
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // An UNSPECIFIED width gives no limit to wrap to, so in that case the text is left as it
        // is.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0) {
            String split = split(rawText.toString(), width);
            // Skipping an unchanged result stops setText, which asks for a new layout, from
            // causing measure to run again in a loop.
            if (!split.contentEquals(getText())) {
                splitting = true;
                setText(split);
                splitting = false;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Keeps the text's own line breaks and adds one before each character that would overflow. */
    private String split(String text, float width) {
        TextPaint paint = getPaint();
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps trailing empty pieces, so text ending in a newline keeps that blank
        // line.
        String[] lines = text.replace("\r", "").split("\n", -1);
        for (int n = 0; n < lines.length; n++) {
            if (n > 0) {
                out.append('\n');
            }
            String line = lines[n];
            float lineWidth = 0;
            for (int i = 0; i < line.length(); i++) {
                float charWidth = paint.measureText(line, i, i + 1);
                // The lineWidth > 0 test puts a character wider than the whole width alone on its
                // line instead of breaking first into an empty line; with width 100 and characters
                // 30 wide, "abcd" becomes "abc\nd".
                if (lineWidth > 0 && lineWidth + charWidth > width) {
                    out.append('\n');
                    lineWidth = 0;
                }
                out.append(line.charAt(i));
                lineWidth += charWidth;
            }
        }
        return out.toString();
    }
}
