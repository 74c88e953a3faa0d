/*
 * Attaches a span to the first occurrence of a keyword in a Spannable. It does nothing for a null
 * spannable, an empty keyword or a keyword that is not found.
 */
package com.lorlabex.privacy.util;

import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;

public class SpanUtil {

    public static void appendSpan(final Spannable spannable, String keyword, Object span) {
        if (spannable == null || TextUtils.isEmpty(keyword)) return;
        String allString = spannable.toString();
        int start = allString.indexOf(keyword);
        if (start <= -1) return;
        // The end is exclusive. For example, "Policy" found at index 10 covers 10 to 16.
        spannable.setSpan(span, start, start + keyword.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

}
