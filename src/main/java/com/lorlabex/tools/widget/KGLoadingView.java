/*
 * Like KGLoading2View, but it adds a translucent background colour behind the centred KGLoading2
 * spinner (rule 13 is CENTER_IN_PARENT) and calls setCancelable(false).
 */
package com.lorlabex.tools.widget;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.lorlabex.tools.R;

@Deprecated
public class KGLoadingView extends KGViewGroup {

    public KGLoadingView(Activity activity) {
        super(activity);

        setBackgroundColor(getResources().getColor(R.color.kg_tools__translucent));
        KGLoading2 kgLoading = new KGLoading2(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(13);
        addView(kgLoading, params);
        setCancelable(false);
    }
}
