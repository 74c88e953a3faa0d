/*
 * Builds a horizontal row of icon cells: createView makes and stores the root row and the context,
 * then each addThird appends one cell holding an image loaded from a URL with its click listener.
 * createView must be called first, since addThird uses the stored context and root.
 */
package com.obterex.sdk.account.view.login;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.img_loader.ImgLoader;

public class ThirdView {
    FunSizeAdapter funSizeAdapter = FunSizeAdapter.obtain(1332, 750);
    Context context;
    LinearLayout rootView;

    public LinearLayout createView(Context context) {
        this.context = context;
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.HORIZONTAL);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, funSizeAdapter.realSize(56)));

        return rootView;
    }

    /**
     * Each cell has weight 1, so three icons split the row into equal thirds; if createView was
     * never called the cell is built but not attached.
     */
    public void addThird(String url, int gravity, View.OnClickListener clickListener) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setGravity(gravity);
        LinearLayout.LayoutParams lpLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lpLayout.weight = 1;
        if (rootView != null) {
            rootView.addView(linearLayout, lpLayout);
        }
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(funSizeAdapter.realSize(56), funSizeAdapter.realSize(56));
        ImgLoader.load(url).into(imageView);
        linearLayout.addView(imageView, lpImage);

        imageView.setOnClickListener(clickListener);
    }
}
