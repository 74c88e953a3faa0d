/*
 * Declares a KGViewGroup base for a loading overlay built on the activity from
 * KGTools.getActivity(). Every instance gets the class name as its window identifier.
 */
package com.lorlabex.common.view;

import com.lorlabex.common.view.impl.KGLoadingViewImpl;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;

public abstract class KGLoadingView extends KGViewGroup {

    public static KGLoadingView create(float scale) { return new KGLoadingViewImpl(scale); }

    protected KGLoadingView(float scale) {
        super(KGTools.getActivity());
        setWindowIdentifier(KGLoadingView.class.getName());
        // The scale travels as an argument because subclass fields are not yet initialized during
        // this constructor.
        initView(scale);
    }

    protected abstract void initView(float scale);

}
