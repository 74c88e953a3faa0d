/*
 * Wraps a KGLoading2 spinner in a KGViewGroup, sized to its content and centred, since rule 13 is
 * CENTER_IN_PARENT.
 */
package com.lorlabex.tools.widget;

import android.app.Activity;
import android.widget.RelativeLayout;

@Deprecated
public class KGLoading2View extends KGViewGroup {

    public KGLoading2View(Activity activity) {
        super(activity);

        KGLoading2 kg_loading = new KGLoading2(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(13);
        this.addView(kg_loading, params);
    }
}
