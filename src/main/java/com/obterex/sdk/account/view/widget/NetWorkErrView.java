/*
 * Builds a centred network-error view with an image, a message and a reload button. The reload tap
 * runs the Runnable stored in run. run is set by setRun or by the showNetWorkErr factories, which
 * also set the layout params but do not attach the view to a parent.
 */
package com.obterex.sdk.account.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunTvUtil;
import com.obterex.sdk.img_loader.ImgLoader;

public class NetWorkErrView extends LinearLayout implements View.OnClickListener {

    private FunSizeAdapter sizeAdapter;
    /**
     * The retry action for the reload button. It may be null, in which case a tap does nothing.
     */
    private Runnable run;

    public NetWorkErrView(Context context, FunSizeAdapter sizeAdapter) {
        super(context);
        this.sizeAdapter = sizeAdapter;
        initView();
    }

    private void initView() {
        Context context = getContext();

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView ivErr = new ImageView(context);
        LayoutParams lpErr =
                new LayoutParams(sizeAdapter.realSize(395f), sizeAdapter.realSize(285f));
        addView(ivErr, lpErr);

        ImgLoader.load("android_asset://fp_res/fp__network_err.png").asDrawable().into(ivErr);

        TextView tvMsg = new TextView(context);
        tvMsg.setText(FunResUtil.getString("fp_account_ui__network_err"));
        tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
        tvMsg.setTextColor(Color.parseColor("#FF999999"));
        tvMsg.setGravity(Gravity.CENTER);
        LayoutParams lpMsg = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Scaled margins keep the message 30 units off each side, 52 below the image and 50 above
        // the button.
        lpMsg.setMargins(sizeAdapter.realSize(30f), sizeAdapter.realSize(52f), sizeAdapter.realSize(30f),
                sizeAdapter.realSize(50f));
        addView(tvMsg, lpMsg);

        TextView tvBtn = new TextView(context);
        tvBtn.setText(FunResUtil.getString("fp_account_ui__reload"));
        tvBtn.setGravity(Gravity.CENTER);
        // Raw pixel size, not scaled, like the message text.
        tvBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        tvBtn.setTextColor(Color.parseColor("#FFFE6917"));
        tvBtn.setBackgroundResource(FunResUtil.getDrawable("fp_user_center__card_selected"));
        // Only the reload button is wired to onClick. Taps elsewhere on the view run nothing.
        tvBtn.setOnClickListener(this);
        LayoutParams lpBtn = new LayoutParams(sizeAdapter.realSize(200f), sizeAdapter.realSize(70f));
        addView(tvBtn, lpBtn);
        // Both bounds passed to the fitter are the button's scaled width of 200, while the button
        // itself is 70 high.
        FunTvUtil.autoFitMoreLine(
                tvBtn,
                FunResUtil.getString("fp_account_ui__reload"),
                sizeAdapter.realSize(200f),
                sizeAdapter.realSize(200f)
        );
    }


    @Override
    public void onClick(View v) {
        if (run != null) {
            run.run();
        }
    }

    public Runnable getRun() {
        return run;
    }

    public void setRun(Runnable run) {
        this.run = run;
    }

    /**
     * Uses WRAP_CONTENT in both directions when the caller gives no layout params.
     */
    public static NetWorkErrView showNetWorkErr(Context context, FunSizeAdapter sizeAdapter, Runnable run) {
        return showNetWorkErr(context, sizeAdapter, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), run);
    }

    public static NetWorkErrView showNetWorkErr(Context context, FunSizeAdapter sizeAdapter,
                                                ViewGroup.LayoutParams lp,
                                                Runnable run) {
        NetWorkErrView err = new NetWorkErrView(context, sizeAdapter);
        err.setLayoutParams(lp);
        // Sets the field directly, which has the same effect as setRun.
        err.run = run;
        return err;
    }

}
