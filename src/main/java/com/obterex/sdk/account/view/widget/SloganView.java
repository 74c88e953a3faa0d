/*
 * Builds the slogan area as a full-size RelativeLayout. The SDK's configured game area decides
 * whether a centred logo goes inside.
 */
package com.obterex.sdk.account.view.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.FPAccountAreaEnum;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.img_loader.ImgLoader;

public class SloganView {


    /**
     * A new container is returned on every call. For any area other than CN, it is empty.
     */
    public View create(Context context, FunSizeAdapter sizeAdapter) {
        RelativeLayout groupView = new RelativeLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        groupView.setLayoutParams(lp);
        // The logo is only shown for the CN game area
        if (FPAccountSDK.getInstance().getFpInfo().gameArea == FPAccountAreaEnum.CN) {

            ImageView logoImage = new ImageView(context);
            // FIT_XY stretches the logo to the scaled 580 by 106 box whatever the image's own
            // proportions are.
            logoImage.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(
                    sizeAdapter.realSize(580f), sizeAdapter.realSize(106f)
            );
            lpIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
            ImgLoader.load("android_asset://fp_res/fp__logo_cn.png").into(logoImage);
            groupView.addView(logoImage, lpIcon);
        }

        return groupView;
    }
}
