/*
 * Implements the hint dialog on a 1280×720 design grid, scaled by realSize. initView stacks a
 * centered 684×416 background, a title strip, a message area, a time line, a divider and an empty
 * button row. The message height is derived from the other pieces. createCloseButton and
 * createBtnView build views on request from the base setters. layoutViews fills the button row
 * once, just before showing.
 */
package com.lorlabex.common.view.impl;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;

public final class KGHintViewImpl extends KGHintView {

    public KGHintViewImpl() {
        super(KGTools.getActivity());

        // The hint starts non-cancelable, so it stays open until a button or code closes it.
        setCancelable(false);
    }

    @Override
    public float calculateScale() { return UIUtil.calculateScale(new int[]{1280, 720}); }

    @Override
    protected void initView() {
        ImageView iv_window = new ImageView(getContext());
        iv_window.setId(VTools.getId());
        iv_window.setScaleType(ImageView.ScaleType.FIT_XY);

        // Every layout rule below anchors to the background's id, so the background is added
        // first.
        RelativeLayout.LayoutParams lp_window = new RelativeLayout.LayoutParams(realSize(684), realSize(416));
        lp_window.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(iv_window, lp_window);

        ImgLoader.load("android_asset://kg-common-view/sdk__pop_window_bg.png").skipMemoryCache().size(lp_window.width, lp_window.height).into(iv_window);

        // title
        int ti = realSize(6);
        int li = realSize(10);
        int bi = realSize(10);
        // At scale 1, the title strip is 52 high and sits 6 below the background top.
        int tpi = realSize(52);

        tv_title = new TextView(getContext());
        tv_title.setId(VTools.getId());
        tv_title.setSingleLine();
        tv_title.setTextColor(Color.rgb(230, 216, 188));
        tv_title.setGravity(Gravity.CENTER_VERTICAL);
        tv_title.setPadding(tpi, 0, tpi, 0);

        RelativeLayout.LayoutParams lp_title = new RelativeLayout.LayoutParams(lp_window.width, tpi);
        lp_title.addRule(RelativeLayout.ALIGN_LEFT, iv_window.getId());
        lp_title.addRule(RelativeLayout.ALIGN_TOP, iv_window.getId());
        lp_title.topMargin = ti;

        addView(tv_title, lp_title);

        // button
        rl_btns = new RelativeLayout(getContext());
        rl_btns.setId(VTools.getId());

        RelativeLayout.LayoutParams lp_btns = new RelativeLayout.LayoutParams(lp_window.width, realSize(72));
        lp_btns.addRule(RelativeLayout.ALIGN_BOTTOM, iv_window.getId());
        lp_btns.addRule(RelativeLayout.ALIGN_LEFT, iv_window.getId());
        // At scale 1 the button row is 72 high, lifted 25 + 10 = 35 above the background bottom.
        lp_btns.bottomMargin = realSize(25) + bi;

        addView(rl_btns, lp_btns);

        View v_divider = new View(getContext());
        v_divider.setId(VTools.getId());

        // The divider is inset by 4 × 10 = 40, so it is 644 wide at scale 1, and it sits directly
        // above the button row.
        RelativeLayout.LayoutParams lp_divider = new RelativeLayout.LayoutParams(lp_window.width - li * 4, realSize(54));
        lp_divider.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_divider.addRule(RelativeLayout.ABOVE, rl_btns.getId());
        addView(v_divider, lp_divider);

        ImgLoader.load("android_asset://kg-common-view/sdk__line_hor.png").skipMemoryCache().asDrawable().size(lp_divider.width, lp_divider.height).into(v_divider);

        // time
        tv_time = new TextView(getContext());
        tv_time.setSingleLine();
        tv_time.setGravity(Gravity.CENTER);
        tv_time.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams lp_time = new RelativeLayout.LayoutParams(lp_window.width - li * 4, realSize(40));
        // The time line overlaps the divider's bottom, raised 20 from it, rather than taking its
        // own row.
        lp_time.addRule(RelativeLayout.ALIGN_BOTTOM, v_divider.getId());
        lp_time.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_time.bottomMargin = realSize(20);
        addView(tv_time, lp_time);

        // message
        tv_message = new TextView(getContext());
        tv_message.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tv_message.setTextColor(Color.rgb(173, 164, 147));

        int mpi = realSize(50);
        tv_message.setPadding(mpi, 0, mpi, 0);

        // At scale 1 the message height works out as 416 − 6 − 10 = 400, then 400 − 52 − 6 = 342,
        // then 342 − 72 − 35 = 235, then 235 − 54 = 181. setMessage fits text to this height and
        // to the width of 684 − 20 = 664.
        int height_msg = lp_window.height - ti - bi;
        height_msg = height_msg - lp_title.height - lp_title.topMargin - lp_title.bottomMargin;
        height_msg = height_msg - lp_btns.height - lp_btns.topMargin - lp_btns.bottomMargin;
        height_msg = height_msg - lp_divider.height - lp_divider.topMargin - lp_divider.bottomMargin;

        RelativeLayout.LayoutParams lp_message = new RelativeLayout.LayoutParams(lp_window.width - li * 2, height_msg);
        lp_message.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_message.addRule(RelativeLayout.BELOW, tv_title.getId());
        lp_message.addRule(RelativeLayout.ABOVE, v_divider.getId());

        addView(tv_message, lp_message);

    }

    @Override
    protected void createCloseButton() {
        iv_close = new ImageView(getContext());
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);

        int size_close = realSize(36);
        ViewGroup.LayoutParams lp_title = tv_title.getLayoutParams();
        // The close button is a square the size of the title height, padded so the icon draws at
        // 36. At scale 1 the padding is (52 − 36) / 2 = 8 on each side.
        int padding_close = (lp_title.height - size_close) / 2;
        iv_close.setPadding(padding_close, padding_close, padding_close, padding_close);

        RelativeLayout.LayoutParams lp_close = new RelativeLayout.LayoutParams(lp_title.height, lp_title.height);
        lp_close.addRule(RelativeLayout.ALIGN_TOP, tv_title.getId());
        lp_close.addRule(RelativeLayout.ALIGN_RIGHT, tv_title.getId());
        lp_close.rightMargin = realSize(10);

        addView(iv_close, lp_close);

        ImgLoader.load("android_asset://kg-common-view/sdk__pop_close.png").skipMemoryCache().size(lp_close.width, lp_close.height).into(iv_close);

    }

    @Override
    protected TextView createBtnView() {
        TextView tv_btn = new TextView(getContext());
        tv_btn.setId(VTools.getId());
        tv_btn.setSingleLine();
        tv_btn.setIncludeFontPadding(false);
        tv_btn.setTextColor(Color.rgb(235, 229, 217));
        tv_btn.setGravity(Gravity.CENTER);

        int pi = realSize(10);
        tv_btn.setPadding(pi, pi, pi, realSize(15));

        // The layout params are attached now so button setters can read the width and height
        // before the button is added to rl_btns.
        RelativeLayout.LayoutParams lp_btn = new RelativeLayout.LayoutParams(realSize(312), realSize(72));

        tv_btn.setLayoutParams(lp_btn);

        return tv_btn;
    }

    @Override
    protected void layoutViews() {
        if (tv_first != null && tv_second != null) {
            RelativeLayout.LayoutParams lp_first = (RelativeLayout.LayoutParams) tv_first.getLayoutParams();
            RelativeLayout.LayoutParams lp_second = (RelativeLayout.LayoutParams) tv_second.getLayoutParams();

            int width = rl_btns.getLayoutParams().width;
            int space = realSize(10);

            // With two buttons at scale 1, (684 − 10 − 312 − 312) / 2 = 25, giving 25 outer
            // margins and a 10 gap split as 5 and 5.
            int marginHor = (width - space - lp_first.width - lp_second.width) / 2;

            lp_first.leftMargin = marginHor;
            lp_first.rightMargin = space / 2;
            rl_btns.addView(tv_first, lp_first);

            lp_second.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp_second.leftMargin = space / 2;
            lp_second.rightMargin = marginHor;
            rl_btns.addView(tv_second, lp_second);
        } else {
            // A lone button is centered in the row. If no button was created, the row stays empty.
            if (tv_first != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_first.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                rl_btns.addView(tv_first, params);
            } else if (tv_second != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_second.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                rl_btns.addView(tv_second, params);
            }
        }
    }
}
